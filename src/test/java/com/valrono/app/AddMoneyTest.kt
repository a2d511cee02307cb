package com.valrono.app

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.valrono.app.Mh.row
import com.valrono.app.Mh.untilValue
import com.valrono.app.ui.AddMoneyBottomSheet
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 26: add money from the main screen, the payment page, and the sheet's amounts. */
@RunWith(RobolectricTestRunner::class)
class AddMoneyTest {

    private val rina get() = Shop.state.accountByEmail("rina@example.com")!!

    @Before fun setUp() {
        Shop.fresh()
        Shop.signIn()
    }

    @After fun tearDown() { synchronized(Shop.state) { Shop.state.payAnswersPaid = false } }

    @Test fun addMoneyPaysOnThePaymentPageAndReloadsTheBalance() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val drawerBalance = main.findViewById<TextView>(R.id.drawerBalance)
        Shop.until("dashboard") { drawerBalance.text.toString() == "৳ 2500.00" }

        // Unpaid: the sheet reports the failed payment and the balance stays.
        pay(main, "510")
        assertEquals("Payment failed", ShadowToast.getTextOfLatestToast())
        assertEquals(2500.0, rina.balance, 0.001)
        assertEquals("Failed", Shop.state.recharges.last().status)

        // Paid: the wallet is credited (510 with a 2% fee gives 500) and the balance reloads.
        synchronized(Shop.state) { Shop.state.payAnswersPaid = true }
        pay(main, "510")
        assertEquals("Recharge Successful ✅", ShadowToast.getTextOfLatestToast())
        assertEquals(3000.0, rina.balance, 0.001)
        Shop.until("balance reload") { drawerBalance.text.toString() == "৳ 3000.00" }
    }

    /** Opens the sheet from the drawer, pays [amount] by the first method and hands the page's answer back. */
    private fun pay(main: MainActivity, amount: String) {
        main.findViewById<View>(R.id.drawerAddMoney).performClick()
        Shop.settle(100)
        val sheet = main.supportFragmentManager.findFragmentByTag("AddMoneySheet") as AddMoneyBottomSheet
        val v = sheet.requireView()
        val methods = v.findViewById<RecyclerView>(R.id.rvMethods)
        Shop.until("methods") { (methods.adapter?.itemCount ?: 0) == 3 }
        methods.row(0).performClick()
        v.findViewById<EditText>(R.id.etAmount).setText(amount)
        v.findViewById<View>(R.id.btnConfirm).performClick()
        val started = untilValue("payment page") { shadowOf(main).nextStartedActivityForResult }
        assertEquals(PaymentGatewayActivity::class.java.name, started.intent.component!!.className)
        val url = started.intent.getStringExtra("extra_url")!!
        assertEquals("${System.getProperty("valrono.site")}/pay/${Shop.state.recharges.last().id}", url)

        val gateway = Robolectric.buildActivity(PaymentGatewayActivity::class.java, started.intent).setup().get()
        assertEquals("Payment", gateway.findViewById<TextView>(R.id.tvPageTitle).text.toString())
        val web = gateway.findViewById<WebView>(R.id.webView)
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        // The page's pay button leads to /finish, whose redirect the WebView hands to the client.
        val back = Shop.redirectOf("$url/finish")
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, Shop.webRequest(back)))
        assertTrue(gateway.isFinishing)
        val result = shadowOf(gateway)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        shadowOf(main).receiveResult(started.intent, result.resultCode, result.resultIntent)
        Shop.settle(100)
        assertTrue(sheet.isRemoving || !sheet.isAdded)
    }

    @Test fun amountsFeeRateAndConfirmFollowTheAmountAndMethod() {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        c.get().openAddMoney()
        Shop.settle(100)
        c.recreate() // the system rebuilds the screen and its sheet (rotation)
        val main = c.get()
        Shop.settle(100)
        val sheet = main.supportFragmentManager.findFragmentByTag("AddMoneySheet") as AddMoneyBottomSheet
        val v = sheet.requireView()
        val methods = v.findViewById<RecyclerView>(R.id.rvMethods)
        val confirm = v.findViewById<MaterialButton>(R.id.btnConfirm)
        val amount = v.findViewById<EditText>(R.id.etAmount)
        fun t(id: Int) = v.findViewById<TextView>(id).text.toString()
        Shop.until("methods") { (methods.adapter?.itemCount ?: 0) == 3 }

        assertEquals("1 USD = 120 BDT", t(R.id.tvExchangeRate))
        assertEquals("BDT", t(R.id.tvCurrencyPrefix))
        assertEquals(listOf("Fee 2.0%", "Fee 3.5%", "Fee 1.0%"), (0..2).map { methods.row(it).findViewById<TextView>(R.id.tvFee).text.toString() })
        assertEquals(View.GONE, v.findViewById<View>(R.id.groupAmount).visibility)
        amount.setText("102")
        assertFalse("no method chosen", confirm.isEnabled)

        methods.row(0).performClick()
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.groupAmount).visibility)
        assertTrue(methods.row(0).isActivated)
        assertEquals(listOf("102.00", "BDT", "FEE (2%)", "- 2.00", "100.00", "BDT"),
            listOf(t(R.id.tvPayAmount), t(R.id.tvPayCurrency), t(R.id.tvFeeLabel), t(R.id.tvFeeAmount), t(R.id.tvGetAmount), t(R.id.tvGetCurrency)))
        assertTrue(confirm.isEnabled)

        // A USD method: the amount is paid in USD at the method's rate (1/120).
        methods.row(1).performClick()
        assertFalse(methods.row(0).isActivated)
        assertEquals(listOf("0.85", "USD", "FEE (3.5%)", "- 3.45", "98.55"),
            listOf(t(R.id.tvPayAmount), t(R.id.tvPayCurrency), t(R.id.tvFeeLabel), t(R.id.tvFeeAmount), t(R.id.tvGetAmount)))

        for (bad in listOf("", "0", "abc")) {
            amount.setText(bad)
            assertFalse("amount '$bad'", confirm.isEnabled)
            assertEquals(0.45f, confirm.alpha)
        }
        amount.setText("60")
        assertTrue(confirm.isEnabled)
        assertEquals(1f, confirm.alpha)

        // Closed while a request is out, the sheet drops its answer: the payment link, or a failed method list.
        confirm.performClick(); sheet.dismissNow(); Shop.settle(300)
        assertEquals(null, shadowOf(main).nextStartedActivityForResult)
        synchronized(Shop.state) { // the stub answers once the test lets go
            main.openAddMoney(); Shop.settle(200)
            (main.supportFragmentManager.findFragmentByTag("AddMoneySheet") as AddMoneyBottomSheet).dismissNow()
            rina.tokens.clear() // the method list is then refused
        }
        Shop.settle(500)
    }
}
