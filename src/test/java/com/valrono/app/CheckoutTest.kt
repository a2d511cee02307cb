/*
 * Robolectric tests of CheckoutActivity and OrderSuccessActivity, run against the shared
 * Shop.state. Checkout is reached either from a product page through BuyingKit or by building it
 * directly with the extras the product page sends. Either way, a test waits until the preview has
 * loaded before it reads anything. Price figures are checked as displayed strings. Effects such as
 * balance, points, orders and uploads are then read back from Shop.state. Each test starts from
 * fresh state with the default account signed in.
 */
package com.valrono.app

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.valrono.app.BuyingKit.app
import com.valrono.app.BuyingKit.click
import com.valrono.app.BuyingKit.latestDialog
import com.valrono.app.BuyingKit.next
import com.valrono.app.BuyingKit.product
import com.valrono.app.BuyingKit.row
import com.valrono.app.BuyingKit.text
import com.valrono.app.CheckoutActivity.Companion.EXTRA_MODULE_JSON
import com.valrono.app.CheckoutActivity.Companion.EXTRA_PREORDER
import com.valrono.app.CheckoutActivity.Companion.EXTRA_PRODUCT_ID
import com.valrono.app.CheckoutActivity.Companion.EXTRA_SLUG_ID
import com.valrono.app.CheckoutActivity.Companion.EXTRA_VARIANT_ID
import com.valrono.app.ui.AddMoneyBottomSheet
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream

/** Jobs 23-24: checkout and the order success screen. */
@RunWith(RobolectricTestRunner::class)
class CheckoutTest {
    @Before fun setUp() { Shop.fresh(); Shop.signIn() }

    /** Checkout opened with the extras the product page sends. */
    private fun checkout(slug: Int, product: Int, variant: Int, module: String = "{}") =
        Robolectric.buildActivity(CheckoutActivity::class.java, Intent(app, CheckoutActivity::class.java)
            .putExtra(EXTRA_SLUG_ID, slug).putExtra(EXTRA_PRODUCT_ID, product).putExtra(EXTRA_VARIANT_ID, variant)
            .putExtra(EXTRA_MODULE_JSON, module)).setup().get().also { it.ready() }

    /**
     * Ready means the loading overlay is gone and the confirm button is enabled. The button is
     * enabled even when it reads as an add-money prompt.
     */
    private fun CheckoutActivity.ready() =
        Shop.until("preview") { findViewById<View>(R.id.loadingOverlay).visibility == View.GONE && findViewById<View>(R.id.btnConfirmOrder).isEnabled }

    /**
     * Order matters: subtotal, discount, total, balance, remaining label, remaining, matching the
     * lists asserted below.
     */
    private fun CheckoutActivity.figures() =
        listOf(R.id.tvSubtotal, R.id.tvDiscount, R.id.tvTotal, R.id.tvBalance, R.id.tvRemainingLabel, R.id.tvRemaining).map { text(it) }

    /**
     * peekNextStartedActivity waits without consuming the intent. next() then consumes it and
     * fails unless it targets OrderSuccessActivity.
     */
    private fun CheckoutActivity.confirm(): OrderSuccessActivity {
        click(R.id.btnConfirmOrder)
        Shop.until("order placed") { shadowOf(this).peekNextStartedActivity() != null }
        return next(this, OrderSuccessActivity::class.java)
    }

    /**
     * Clicks package row i of the product page.
     */
    private fun ProductDetailsActivity.pick(i: Int) = findViewById<RecyclerView>(R.id.rvPackages).row(i).performClick()

    @Test
    fun checkoutPreviewsTheOrderAndConfirmsIt() {
        val p = product("pixel-royale-coins")
        p.pick(0)
        p.click(R.id.btnBuyNow)
        assertEquals("{}", shadowOf(p).peekNextStartedActivity().getStringExtra(EXTRA_MODULE_JSON)) // no form
        val co = next(p, CheckoutActivity::class.java).also { it.ready() }
        assertEquals(listOf("Pixel Royale Coins", "60 Coins", "Qty 1"), listOf(R.id.tvProductName, R.id.tvVariant, R.id.tvQty).map { co.text(it) })
        // Worked figures: 85.00 less a 0.85 discount gives 84.15, and a 2500.00 balance minus
        // 84.15 leaves 2415.85.
        assertEquals(listOf("BDT 85.00", "BDT 0.85", "BDT 84.15", "BDT 2500.00", "Left after this order", "BDT 2415.85"), co.figures())
        assertEquals("Confirm order", co.text(R.id.btnConfirmOrder))

        val ok = co.confirm()
        val order = Shop.state.orders.last()
        val rina = Shop.state.accountByEmail("rina@example.com")!!
        // The balance really dropped by the order total, not just on screen.
        assertEquals(2415.85, rina.balance, 0.001)
        assertEquals(listOf("#${order.id}", "Pixel Royale Coins", "60 Coins", "BDT 84.15", "+168"),
            listOf(R.id.tvOrderId, R.id.tvProductName, R.id.tvVariantInfo, R.id.tvTotalPaid, R.id.tvBnPoints).map { ok.text(it) })
        assertEquals(120 + 168, rina.points) // the points the success screen shows are the ones credited
        // The status loads after the screen opens, so it is polled.
        Shop.until("status") { ok.text(R.id.tvOrderStatus) == "COMPLETED" }
    }

    @Test
    fun orderSuccessShowsTheDeliveredCodesAndHelp() {
        // A seeded order of account 1 for variant 2011, which has exactly one delivered code.
        val order = Shop.state.orders.first { it.accountId == 1 && it.variant.id == 2011 }
        // The success screen is fed with plain string keys. QTY 2 shows as "× 2" after the variant
        // name.
        val ok = Robolectric.buildActivity(OrderSuccessActivity::class.java, Intent(app, OrderSuccessActivity::class.java)
            .putExtra("ORDER_ID", order.id).putExtra("PROD_NAME", "Pixel Royale Coins").putExtra("VAR_NAME", "60 Coins")
            .putExtra("QTY", 2).putExtra("TOTAL_PRICE", 12.75)).setup().get()
        assertEquals(listOf("60 Coins × 2", "BDT 12.75", "+25"), listOf(R.id.tvVariantInfo, R.id.tvTotalPaid, R.id.tvBnPoints).map { ok.text(it) })
        // The view-code button appears only after the order's codes have loaded.
        Shop.until("codes") { ok.findViewById<View>(R.id.btnViewCode).visibility == View.VISIBLE }
        assertEquals("COMPLETED", ok.text(R.id.tvOrderStatus))

        ok.click(R.id.btnViewCode)
        val codes = latestDialog()!!
        // Each code is listed under the variant name and its number.
        assertEquals("60 Coins #1\nCode: ${order.codes.single()}", codes.text(R.id.dialogContent))
        codes.findViewById<View>(R.id.btnCopyDialog).performClick()
        // Copy puts text containing the code on the system clipboard.
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertTrue(clip.getItemAt(0).text.contains(order.codes.single()))

        ok.click(R.id.btnSupport)
        // The support dialog lists at least three help rows.
        assertTrue(latestDialog()!!.findViewById<LinearLayout>(R.id.helpRows).childCount >= 3)
        latestDialog()!!.dismiss()
        ok.click(R.id.btnHome)
        assertEquals(MainActivity::class.java.name, shadowOf(ok).nextStartedActivity.component!!.className)
    }

    @Test
    fun checkoutClosesWhenAnIdIsMissing() {
        // Without EXTRA_VARIANT_ID, checkout shows a toast and finishes right away.
        val co = Robolectric.buildActivity(CheckoutActivity::class.java, Intent(app, CheckoutActivity::class.java)
            .putExtra(EXTRA_SLUG_ID, 2).putExtra(EXTRA_PRODUCT_ID, 201)).setup().get()
        assertTrue(co.isFinishing)
        assertEquals("Invalid Data", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun couponAppliesIsRefusedAndComesOff() {
        val co = checkout(2, 201, 2013) // 799, 1% level discount
        co.click(R.id.layoutCouponHeader)
        val code = co.findViewById<EditText>(R.id.etCouponCode)
        // Each apply types the code, taps apply, waits for the new preview, then settles 200 ms.
        fun apply(c: String) { code.setText(c); co.click(R.id.btnApplyCoupon); co.ready(); Shop.settle(200) }

        apply("FLAT50")
        assertEquals("Coupon applied successfully!", co.text(R.id.tvCouponMessage))
        // Worked: the 1% level discount on 799 is 7.99, and FLAT50 adds 50 for 57.99, so 799 −
        // 57.99 = 741.01. Each discount gets its own row.
        assertEquals(listOf("BDT 57.99", "BDT 741.01"), listOf(co.text(R.id.tvDiscount), co.text(R.id.tvTotal)))
        assertEquals(2, co.findViewById<LinearLayout>(R.id.layoutDiscounts).childCount)

        // Applying an empty code removes the coupon and its message, leaving only the 7.99 level
        // discount.
        apply("")
        assertEquals(View.GONE, co.findViewById<View>(R.id.tvCouponMessage).visibility)
        assertEquals(listOf("BDT 7.99", "BDT 791.01"), listOf(co.text(R.id.tvDiscount), co.text(R.id.tvTotal)))

        // An expired coupon is refused and the total stays at the no-coupon price.
        apply("OLDSALE")
        assertEquals("This coupon has expired.", co.text(R.id.tvCouponMessage))
        assertEquals("BDT 791.01", co.text(R.id.tvTotal))

        // The coupon that made the order affordable is refused for another: the price without it asks for money.
        synchronized(Shop.state) { Shop.state.accountByEmail("rina@example.com")!!.balance = 760.0 }
        // FLAT50 brings the total to 741.01, which a balance of 760 covers. OLDSALE then replaces
        // it and is refused.
        apply("FLAT50")
        apply("OLDSALE")
        // Worked: the fallback total 791.01 minus the 760 balance leaves 31.01 to add.
        Shop.until("the price without a coupon") { co.text(R.id.btnConfirmOrder) == "Add Money (BDT 31.01)" }
        co.click(R.id.btnConfirmOrder); Shop.settle(200)
        // The confirm button now opens the add-money sheet instead of placing the order.
        assertTrue(co.supportFragmentManager.findFragmentByTag("AddMoneySheetCheckout") is AddMoneyBottomSheet)
    }

    @Test
    fun shortBalanceShowsTheLowBalanceDialogThatOpensAddMoney() {
        Shop.signIn("omar@example.com")
        // Writes the cached currency code, so prices show in USD for this account.
        app.getSharedPreferences("BinzoUICache", 0).edit().putString("cached_currency_code", "USD").commit()
        val co = checkout(2, 201, 2013) // USD 6.66 against a balance of 3.50
        // Worked: USD 6.66 minus the 3.50 balance leaves 3.16 to add.
        assertEquals(listOf("USD 6.66", "USD 3.50", "You need to add", "USD 3.16"),
            listOf(R.id.tvTotal, R.id.tvBalance, R.id.tvRemainingLabel, R.id.tvRemaining).map { co.text(it) })
        assertEquals("Add USD 3.16 to continue", co.text(R.id.btnConfirmOrder))
        // The low-balance dialog appears on its own once the preview loads.
        val low = latestDialog()!!
        assertEquals("USD 3.16", low.text(R.id.tvNeededAmount))
        // Its button opens the same add-money sheet, under the same tag, as the checkout button.
        low.findViewById<View>(R.id.btnAddMoney).performClick(); Shop.settle(200)
        assertTrue(co.supportFragmentManager.findFragmentByTag("AddMoneySheetCheckout") is AddMoneyBottomSheet)
    }

    @Test
    fun formFilesUploadBeforeThePreview() {
        // The content URI is registered so the content resolver returns these three bytes.
        val file = Uri.parse("content://com.valrono.test/proof.png")
        shadowOf(app.contentResolver).registerInputStream(file, ByteArrayInputStream(byteArrayOf(7, 8, 9)))
        // The "proof" field carries the URI; the file is uploaded while the preview loads.
        val co = checkout(1, 101, 1011, """{"server":"global","player_id":"51234567","proof":"$file"}""")
        // single() also proves exactly one upload happened, before confirm.
        val upload = Shop.state.uploads.values.single()
        assertArrayEquals(byteArrayOf(7, 8, 9), upload.bytes)
        co.confirm()
        // The order's form data refers to the uploaded file's path, not the content URI.
        assertTrue(Shop.state.orders.last().moduleData.contains("/uploads/${upload.id}/"))
    }

    @Test
    fun preorderIsConfirmedWithItsAcceptIntoTheSuccessScreen() {
        val p = product("nova-arena-gems")
        val web = p.findViewById<WebView>(R.id.webViewForm)
        // The account-info form is a WebView that must be visible before the form bridge is used.
        Shop.until("account-info form") { web.visibility == View.VISIBLE }
        // Package 3 is a pre-order package, as the button label shows.
        p.pick(3)
        assertEquals("Pre-order", p.text(R.id.btnBuyNow))
        p.click(R.id.btnBuyNow)
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        (shadowOf(web).getJavascriptInterface("Android") as ProductDetailsActivity.FormBridge)
            .sendData("""{"server":"global","player_id":"51234567"}""")
        assertTrue(shadowOf(p).peekNextStartedActivity().getBooleanExtra(EXTRA_PREORDER, false))

        val ok = next(p, CheckoutActivity::class.java).also { it.ready() }.confirm()
        val order = Shop.state.orders.last()
        // The stored order is flagged as a pre-order, and its timeline records the acceptance.
        assertTrue(order.preorder && order.timeline.any { it.first == "Pre-order accepted" })
        Shop.until("status") { ok.text(R.id.tvOrderStatus) == "PROCESSING" }
        // Either title is accepted, so the test does not depend on which dialog the screen
        // chooses.
        assertTrue(latestDialog()!!.text(R.id.dialogTitle) in listOf("Office Closed 🌙", "Order Received! ✅"))
    }
}
