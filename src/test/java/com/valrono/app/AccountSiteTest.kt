package com.valrono.app

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.valrono.app.utils.Config
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Account page, My account screen, and the site-page screens. */
@RunWith(RobolectricTestRunner::class)
class AccountSiteTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        Shop.fresh()
        Shop.signIn()
    }

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.page(i: Int) = supportFragmentManager.findFragmentByTag("f$i")!!.requireView()
    private fun started(a: android.app.Activity) = shadowOf(a).nextStartedActivity

    @Test
    fun accountPageAndMyAccountSavesOnlyPhoneAndWhatsApp() {
        val main = main()
        val acc = main.page(3)
        assertEquals("RA", acc.findViewById<TextView>(R.id.accAvatar).text.toString())
        assertEquals("rina@example.com", acc.findViewById<TextView>(R.id.accEmail).text.toString())
        assertEquals(8, acc.findViewById<ViewGroup>(R.id.accMenu).childCount)
        for ((id, cls) in listOf(R.id.accBell to NotificationsActivity::class.java,
                R.id.accWallet to TransactionHistoryActivity::class.java, R.id.accPoints to BnPointsActivity::class.java)) {
            acc.findViewById<View>(id).performClick()
            assertEquals(cls.name, started(main).component!!.className)
        }
        acc.findViewById<View>(R.id.accProfile).performClick()
        val me = Robolectric.buildActivity(MyAccountActivity::class.java, started(main)).setup().get()
        val phone = me.findViewById<EditText>(R.id.etPhone)
        Shop.until("the profile") { phone.text.isNotEmpty() }
        assertEquals("Rina Akter", me.findViewById<EditText>(R.id.etFullName).text.toString())
        assertEquals("rina@example.com", me.findViewById<EditText>(R.id.etEmail).text.toString())
        assertEquals("1711000001", phone.text.toString())

        me.findViewById<EditText>(R.id.etFullName).setText("Someone Else")
        phone.setText("01899000000")
        me.findViewById<EditText>(R.id.etWhatsApp).setText("")
        me.findViewById<View>(R.id.btnSaveChanges).performClick()
        Shop.until("saved") { ShadowToast.getTextOfLatestToast() == "Saved" }
        val rina = Shop.state.accountByEmail("rina@example.com")!!
        assertEquals("01899000000", rina.phone)
        assertEquals(null, rina.whatsapp)
        assertEquals("Rina Akter", rina.name)

        // A number the server refuses shows its message.
        phone.setText("abc")
        me.findViewById<View>(R.id.btnSaveChanges).performClick()
        Shop.until("refused") { ShadowToast.getTextOfLatestToast() != "Saved" }
        assertEquals("01899000000", rina.phone)
    }

    @Test
    fun sitePagesOpenTheirAddressWithTheSession() {
        val main = main()
        val home = main.page(0)
        val ex = home.findViewById<ViewGroup>(R.id.homeExclusive)
        val clicks = listOf(home.findViewById<View>(R.id.homeOffers), ex.getChildAt(0), ex.getChildAt(1), ex.getChildAt(2))
        val expected = listOf(
            Triple(R.id.webViewCoupon, "/coupons", "Coupons & offers"), Triple(R.id.webView, "/reseller", "Reseller"),
            Triple(R.id.webView, "/bn-points", "BN Points"), Triple(R.id.webView, "/redeem-gift-card", "Redeem gift card"))
        for ((view, want) in clicks.zip(expected)) {
            view.performClick()
            val intent = started(main)
            val page = Robolectric.buildActivity(Class.forName(intent.component!!.className)
                .asSubclass(android.app.Activity::class.java), intent).setup().get()
            val web = shadowOf(page.findViewById<WebView>(want.first))
            assertEquals(Config.web(want.second), web.lastLoadedUrl)
            assertEquals("Bearer tok-rina-0001", web.lastAdditionalHttpHeaders["Authorization"])
            assertEquals(want.third, page.findViewById<TextView>(R.id.tvPageTitle).text.toString())
        }
    }
}
