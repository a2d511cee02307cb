/*
 * Exercises ProductDetailsActivity and ReviewsActivity against the stub shop. It covers the
 * product chips and package rows, the description tab, related products, share and help, quantity
 * limits and totals, and the account-info WebView form that is handed to CheckoutActivity. It also
 * covers reviews with paging and a new review, and the stock alert behind Notify me. Every test
 * starts from a reseeded stub and a saved session, and several first edit Shop.state under its
 * lock so that the screen loads the changed catalogue. Waiting goes through Shop.until and
 * Shop.settle, which run the main looper while the app's calls to the stub come back.
 */
package com.valrono.app

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.valrono.app.BuyingKit.click
import com.valrono.app.BuyingKit.latestDialog
import com.valrono.app.BuyingKit.next
import com.valrono.app.BuyingKit.product
import com.valrono.app.BuyingKit.row
import com.valrono.app.BuyingKit.text
import com.valrono.app.utils.Config
import com.valrono.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 20-22: the product page, its reviews and the stock alert. */
@RunWith(RobolectricTestRunner::class)
class ProductPageTest {
    @Before fun setUp() { Shop.fresh(); Shop.signIn() }

    private val ProductDetailsActivity.packages get() = findViewById<RecyclerView>(R.id.rvPackages)
    /**
     * Each row yields its tag text, or an empty string when the tag is not VISIBLE. This keeps
     * positions in the list aligned with the rows, so a row without a tag still takes a slot.
     */
    private fun ProductDetailsActivity.tags() =
        (0 until packages.adapter!!.itemCount).map { packages.row(it).findViewById<View>(R.id.pkgTag).let { t ->
            if (t.visibility == View.VISIBLE) packages.row(it).text(R.id.pkgTag) else "" } }

    @Test
    fun productPageShowsItsCatalogueAndHandsTheFormToCheckout() {
        synchronized(Shop.state) { Shop.state.findVariant(1021)!!.second.module = null } // Weekly Pass: no form
        val a = product("nova-arena-gems")
        // The wallet balance at the top appears once the stub answers, and the test uses it as the
        // sign that the page has loaded.
        Shop.until("wallet on top") { a.text(R.id.tvWalletBalanceTop) == "৳ 2500.00" }
        assertEquals("Nova Arena Gems", a.text(R.id.tvProductName))
        assertEquals(View.GONE, a.findViewById<View>(R.id.brandScroll).visibility) // one brand only
        // A lambda re-reads the chip group on each call, instead of keeping Chip references taken
        // once before the clicks.
        val chips = { a.findViewById<ChipGroup>(R.id.chipProducts).children.map { it as Chip }.toList() }
        assertEquals(listOf("Gems Top-up", "Weekly Pass"), chips().map { it.text.toString() })
        // The first chip is selected on open, and it shows four packages.
        assertEquals(4, a.packages.adapter!!.itemCount)

        // description tab and its Bangla toggle
        assertTrue(a.text(R.id.tvTabContent).startsWith("Top up Nova Arena gems"))
        a.click(R.id.tabLangToggle)
        assertEquals("প্লেয়ার আইডি দিয়ে সরাসরি জেমস টপ-আপ করুন।", a.text(R.id.tvTabContent).trim())
        // A second toggle returns the tab to English, so the later English text checks hold.
        a.click(R.id.tabLangToggle)

        // another product of the brand brings its own packages and text
        chips()[1].performClick(); Shop.settle(100)
        // Weekly Pass has a single package.
        assertEquals(1, a.packages.adapter!!.itemCount)
        assertEquals("7 days of daily gems.", a.text(R.id.tvTabContent).trim())
        // the form reply for a product left behind is not drawn under the next one
        chips()[0].performClick(); chips()[1].performClick(); Shop.settle(300)
        // After the quick switch, the selected product is the one whose form was cleared at the
        // start. A visible form could therefore only come from the reply fetched for the product
        // left behind.
        assertEquals(View.GONE, a.findViewById<View>(R.id.webViewForm).visibility)
        // The test returns to the first product, whose packages and form the rest of the test
        // uses.
        chips()[0].performClick(); Shop.settle(100)

        // related products open their own page
        val related = a.findViewById<RecyclerView>(R.id.rvRelated)
        assertEquals("Pixel Royale Coins", related.row(0).text(R.id.tileName))
        related.row(0).performClick()
        // The related tile starts another ProductDetailsActivity and passes the product's slug in
        // EXTRA_SLUG.
        assertEquals("pixel-royale-coins", shadowOf(a).nextStartedActivity.getStringExtra(ProductDetailsActivity.EXTRA_SLUG))

        // share sends the product's own link; help opens the help sheet
        a.click(R.id.btnShare)
        // Share starts a chooser, and Intent.createChooser carries the actual share intent in
        // EXTRA_INTENT.
        val shared = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/product/nova-arena-gems"))
        a.click(R.id.btnWhatsAppMenu)
        assertTrue(latestDialog()!!.findViewById<LinearLayout>(R.id.helpRows).childCount >= 3)
        latestDialog()!!.dismiss()

        // package, quantity and total
        a.packages.row(1).performClick()
        // With package 1 selected, one tap raises the quantity to 2.
        a.click(R.id.btnQtyPlus)
        assertEquals("310 Gems × 2", a.text(R.id.tvSelectedValueBottom))
        // Package 1 costs BDT 275, so two of them total 275 × 2 = 550.
        assertEquals("BDT 550", a.text(R.id.tvPriceBottom))

        // the account-info form; its script hands the answers to the "Android" bridge
        val web = a.findViewById<WebView>(R.id.webViewForm)
        // The form appears only after its module has been fetched, so the test waits for it.
        Shop.until("account-info form") { web.visibility == View.VISIBLE }
        // The form's HTML is loaded as data, not as a URL. Robolectric's shadow keeps the last
        // string passed in.
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("Player ID"))
        // Buy Now is tapped first, and then the test calls the bridge as the page script would.
        // The answers arriving through the bridge start checkout.
        a.click(R.id.btnBuyNow)
        val json = """{"server":"global","player_id":"51234567"}"""
        (shadowOf(web).getJavascriptInterface("Android") as ProductDetailsActivity.FormBridge).sendData(json)
        val go = shadowOf(a).nextStartedActivity
        assertEquals(CheckoutActivity::class.java.name, go.component!!.className)
        assertEquals(json, go.getStringExtra(CheckoutActivity.EXTRA_MODULE_JSON))
        // These are the seeded ids of the brand (1), product (101) and variant (1012), plus the
        // quantity of 2 chosen above.
        assertEquals(listOf(1, 101, 1012, 2), listOf(CheckoutActivity.EXTRA_SLUG_ID, CheckoutActivity.EXTRA_PRODUCT_ID,
            CheckoutActivity.EXTRA_VARIANT_ID, CheckoutActivity.EXTRA_QTY).map { go.getIntExtra(it, 0) })

        // a form that could not be fetched, nor found cached, stops Buy with a word
        a.getSharedPreferences("BinzoUICache", 0).edit().remove("cached_module_101").commit()
        // With product 101's cached form removed and the stub stopped, the form can be found
        // neither on the network nor in the cache.
        StubServer.stop()
        // Leaving the product and coming back refetches its form, which fails while the stub is
        // down. The 2500 ms settle lets those failed calls finish.
        try { chips()[1].performClick(); chips()[0].performClick(); Shop.settle(2500) } finally { StubServer.start() }
        a.packages.row(1).performClick()
        a.click(R.id.btnBuyNow)
        assertEquals("The account form didn't load. Pull down to refresh and try again.", ShadowToast.getTextOfLatestToast())
        // Nothing is started, so checkout is not reached without a form.
        assertEquals(null, shadowOf(a).nextStartedActivity)
    }

    @Test
    fun reviewsShowTheFirstThreeThenAllPagesAndTakeANewOne() {
        val a = product("nova-arena-gems")
        // The title counts the product's approved reviews, which is 7 in the seed.
        assertEquals("Customer reviews (7)", a.text(R.id.tvReviewsTitle))
        // The newest approved review of brand 1 by createdAt is expected in the first row.
        val newest = Shop.state.reviews.filter { it.slugId == 1 && it.approved }.maxByOrNull { it.createdAt }!!
        val first3 = a.findViewById<RecyclerView>(R.id.rvQueries)
        // The product page shows only three reviews.
        assertEquals(3, first3.adapter!!.itemCount)
        assertEquals(newest.query, first3.row(0).text(R.id.tvQuery))

        a.click(R.id.btnAllReviews)
        val all = next(a, ReviewsActivity::class.java)
        assertEquals("Reviews · Nova Arena Gems", all.text(R.id.tvPageTitle))
        val list = all.findViewById<RecyclerView>(R.id.rvAllReviews)
        // ReviewsActivity loads five reviews per page. Scrolling down fetches the rest, which
        // brings the list to all seven.
        Shop.until("first page of reviews") { list.adapter!!.itemCount == 5 }
        list.scrollBy(0, 4000)
        Shop.until("second page of reviews") { list.adapter!!.itemCount == 7 }

        // write a review: under three letters is refused, a real one goes to the shop unapproved
        a.click(R.id.btnWriteReview)
        val sheet = latestDialog()!!
        val input = sheet.findViewById<EditText>(R.id.reviewInput)
        val count = Shop.state.reviews.size
        // After trimming, " ok " has two letters, which is under three. The input shows an error
        // and no review is added.
        input.setText(" ok ")
        sheet.findViewById<View>(R.id.reviewSend).performClick(); Shop.settle(300)
        assertNotNull(input.error)
        assertEquals(count, Shop.state.reviews.size)
        input.setText("Gems came in seconds")
        sheet.findViewById<View>(R.id.reviewSend).performClick()
        // The thanks dialog is an AlertDialog whose message starts with "Thanks!". The test waits
        // for it because sending goes to the stub first.
        Shop.until("thanks") { (latestDialog() as? AlertDialog)?.text(android.R.id.message)?.startsWith("Thanks!") == true }
        val saved = Shop.state.reviews.last()
        // The new review is the last one in the shop and is stored unapproved.
        assertEquals("Gems came in seconds" to false, saved.query to saved.approved)
    }

    @Test
    fun notifyMeSignsUpForAStockAlert() {
        val a = product("flixly-premium")
        a.packages.row(1).performClick()
        // For this out-of-stock package, the buy button reads "Notify me".
        assertEquals("Notify me", a.text(R.id.btnBuyNow))
        a.click(R.id.btnBuyNow)
        Shop.until("on the list") { (latestDialog() as? AlertDialog)?.text(androidx.appcompat.R.id.alertTitle) == "You're on the list" }
        // The alert is stored for account 1 and the selected variant, 3012.
        assertTrue(Shop.state.stockAlerts.any { it.accountId == 1 && it.variantId == 3012 })
    }

    @Test
    fun stockAlertThatNeedsTelegramOpensItsLink() {
        // For this account, the same tap opens the Telegram connect link instead of adding the
        // user to the list.
        Shop.signIn("omar@example.com")
        val a = product("flixly-premium")
        a.packages.row(1).performClick()
        a.click(R.id.btnBuyNow)
        Shop.until("telegram link") { shadowOf(a).peekNextStartedActivity() != null }
        val link = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        // Config.web builds the shop URL from a path. The link starts with the connect-mode start
        // page.
        assertTrue(link.dataString!!.startsWith(Config.web("/app-telegram/start?mode=connect")))
        // No alert is saved for account 2.
        assertTrue(Shop.state.stockAlerts.none { it.accountId == 2 })
    }

    @Test
    fun quantityStopsAtThePreorderCappedAndStockLimits() {
        val a = product("nova-arena-gems")
        // The helper selects package i and taps plus six times, one more than the largest limit of
        // 5. It returns the quantity shown and the last toast, which names the limit that stopped
        // it.
        fun limit(i: Int): Pair<String, String> {
            a.packages.row(i).performClick()
            repeat(6) { a.click(R.id.btnQtyPlus) }
            return a.text(R.id.tvQty) to ShadowToast.getTextOfLatestToast()
        }
        assertEquals("5" to "Up to 5 per order", limit(0))   // Auto Topup, 500 in stock
        assertEquals("2" to "Only 2 in stock", limit(2))     // plain stock of 2
        assertEquals("5" to "Up to 5 per order", limit(3))   // pre-order, none in stock
    }

    @Test
    fun packageTagsKeepTheirOrderAndPricesDropZeroDecimals() {
        synchronized(Shop.state) { Shop.state.findVariant(1011)!!.third.stock = 1 } // instant outranks low stock
        val a = product("nova-arena-gems")
        // Variant 1011's stock was set to 1 above, yet its row is still tagged "Instant", so the
        // instant tag wins over a low-stock tag.
        assertEquals(listOf("Instant", "Instant", "Only 2 left", "Pre-order"), a.tags())
        // Whole amounts drop their decimals, so prices show as "BDT 95" rather than 95.00. The
        // struck-out old price of row 1 is "290".
        assertEquals(listOf("BDT 95", "BDT 275", "290"),
            listOf(a.packages.row(0).text(R.id.pkgPrice), a.packages.row(1).text(R.id.pkgPrice), a.packages.row(1).text(R.id.pkgOld)))
        assertEquals(listOf("1-6 hours", "Out of stock"), product("flixly-premium").tags())

        Shop.signIn("omar@example.com")
        // Writing USD under cached_currency_code makes the next product page price its packages in
        // USD.
        BuyingKit.app.getSharedPreferences("BinzoUICache", 0).edit().putString("cached_currency_code", "USD").commit()
        val usd = product("pixel-royale-coins")
        // 3.50 keeps its decimals because they are not zero.
        assertEquals(listOf("USD 3.50", "USD 6.66", "6.92"),
            listOf(usd.packages.row(1).text(R.id.pkgPrice), usd.packages.row(2).text(R.id.pkgPrice), usd.packages.row(2).text(R.id.pkgOld)))
        usd.packages.row(1).performClick()
        usd.click(R.id.btnQtyPlus)
        // Two of the USD 3.50 package total 7.00, which is shown as "USD 7".
        assertEquals("USD 7", usd.text(R.id.tvPriceBottom))
    }
}
