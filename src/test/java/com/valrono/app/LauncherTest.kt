/*
 * Drives the app's entry points under Robolectric: the launcher intro screen, the main screen's
 * two log-out paths, links opened through LinkActivity, the maintenance redirect, the update
 * dialog and the offline bar. Each test starts from Shop.fresh() in setUp and signs in through
 * Shop.signIn when it needs a session. It builds activities with Robolectric and reads the intents
 * they start from their shadows. Outcomes that depend on network answers are awaited with
 * Shop.until or Shop.settle, while timed ones are driven directly on the main looper.
 */
package com.valrono.app

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.valrono.app.utils.Auth
import com.valrono.app.utils.Config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import java.time.Duration

/** Jobs 1, 5, 6, 7, 8 and the offline bar of job 4: app start, log out, links, maintenance, update. */
@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    /**
     * A getter rather than a stored value, so each read returns the application of the test that
     * is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test, so no sign-in, flag or stored value set by one test is seen by the
     * next.
     */
    @Before fun setUp() { Shop.fresh() }

    /**
     * Built with a MAIN/LAUNCHER intent and taken through setup() (create, start, resume,
     * visible), so the intro screen gets the same intent a home-screen tap gives it.
     */
    private fun launch(): IntroActivity = Robolectric.buildActivity(IntroActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()

    /**
     * Starts the main screen with no intent extras; callers sign in first when the screen needs a
     * session.
     */
    private fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Finds a drawer menu row by the text of its menuTitle; first throws NoSuchElementException
     * when no row has that title, which fails the test.
     */
    private fun menuRow(main: MainActivity, title: String): View {
        val menu = main.findViewById<LinearLayout>(R.id.drawerMenu)
        return (0 until menu.childCount).map { menu.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.menuTitle).text == title }
    }

    /**
     * Picks the shown dialog that holds the update message view, or null; any other dialog shown
     * during the test is ignored.
     */
    private fun updateDialog() = ShadowDialog.getShownDialogs().firstOrNull { it.findViewById<View>(R.id.tvUpdateMessage) != null }

    /**
     * Signed out, the intro stays open with its sign-in button. Signed in, it finishes at once and
     * hands over to MainActivity, whose drawer then shows the account's name.
     */
    @Test
    fun launcherShowsLoginWhenSignedOutAndMainWhenSignedIn() {
        val intro = launch()
        assertEquals("Continue with Google", intro.findViewById<TextView>(R.id.btnGoogleLogin).text.toString())
        assertTrue(!intro.isFinishing)

        // A second launch in the same test sees the new session, so the intro must skip itself.
        Shop.signIn("rina@example.com")
        val again = launch()
        assertTrue(again.isFinishing)
        val next = shadowOf(again).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // The started intent is replayed into a new MainActivity, so the check covers what the
        // main screen actually receives.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals("Rina Akter", main.findViewById<TextView>(R.id.drawerName).text.toString())
    }

    @Test
    fun logOutFromTheMenuAndOnA401FromTheDashboard() {
        Shop.signIn("rina@example.com")
        val main = main()
        menuRow(main, "Log out").performClick()
        assertTrue(!SessionManager(app).isLoggedIn())
        val intro = shadowOf(main).nextStartedActivity
        assertEquals(IntroActivity::class.java.name, intro.component?.className)
        // A bitwise test, since other flags may be set alongside CLEAR_TASK, which keeps the
        // signed-in screen from staying beneath the intro.
        assertTrue(intro.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(main.isFinishing)

        // A session the server no longer knows: the dashboard answers 401 and the app logs out.
        Auth.saveLogin(app, "Ghost", "ghost@example.com", "expired-token")
        val stale = main()
        // The 401 comes back from a network round trip, so the test waits for the screen to finish
        // instead of checking at once.
        Shop.until("the 401 logout") { stale.isFinishing }
        assertTrue(!SessionManager(app).isLoggedIn())
        assertEquals(IntroActivity::class.java.name, shadowOf(stale).nextStartedActivity.component?.className)
    }

    /**
     * A product link opens only the product screen when signed out, and MainActivity beneath it
     * when signed in; other links fall back to the intro or to the main screen.
     */
    @Test
    fun productLinkOpensTheProductWithMainBeneathWhenSignedIn() {
        fun open(url: String): List<Intent> {
            val link = Robolectric.buildActivity(LinkActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get()
            assertTrue(link.isFinishing)
            // nextStartedActivity pops the most recent start first and returns null when none are
            // left, which ends the sequence; reversing gives MainActivity before
            // ProductDetailsActivity for a signed-in product link.
            return generateSequence { shadowOf(link).nextStartedActivity }.toList().reversed()   // in start order
        }
        fun names(list: List<Intent>) = list.map { it.component?.shortClassName }

        val alone = open("https://store.example/product/nova-arena-gems")
        assertEquals(listOf(".ProductDetailsActivity"), names(alone))
        assertEquals("nova-arena-gems", alone[0].getStringExtra(ProductDetailsActivity.EXTRA_SLUG))
        // A path that is not a product, opened while signed out, starts only the intro.
        assertEquals(listOf(".IntroActivity"), names(open("https://store.example/coupons")))

        Shop.signIn("rina@example.com")
        val stack = open("https://store.example/product/flixly-premium")
        assertEquals(listOf(".MainActivity", ".ProductDetailsActivity"), names(stack))
        assertEquals("flixly-premium", stack[1].getStringExtra(ProductDetailsActivity.EXTRA_SLUG))
        // The bare site root, opened while signed in, starts only the main screen.
        assertEquals(listOf(".MainActivity"), names(open("https://store.example/")))
    }

    @Test
    fun maintenanceScreenOpensWhenACallGets503() {
        // Changed while holding Shop.state's monitor, as every write to it in these tests is, so
        // anything reading the state under the same lock sees a whole change.
        synchronized(Shop.state) { Shop.state.maintenance.enabled = true }
        launch()
        Shop.until("the maintenance screen") {
            // peek leaves the intent queued, so the next step can still take it with
            // nextStartedActivity; the start is looked for on the application's shadow, not the
            // intro's.
            shadowOf(app).peekNextStartedActivity()?.component?.className == MaintenanceActivity::class.java.name
        }
        val screen = Robolectric.buildActivity(MaintenanceActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Both message fields must match the two maintenance messages held in Shop.state.
        assertEquals(Shop.state.maintenance.message, screen.findViewById<TextView>(R.id.tvMessageEn).text.toString())
        assertEquals(Shop.state.maintenance.messageBn, screen.findViewById<TextView>(R.id.tvMessageBn).text.toString())
        // The seeded end time lies ahead, so the countdown shows.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.layoutTimer).visibility)
    }

    /**
     * The dialog appears for the seeded version code, and its button opens the APK link in a
     * browser; once the seeded code is set to the app's own, no dialog shows.
     */
    @Test
    fun updateDialogOffersOnlyANewerVersion() {
        Shop.signIn("rina@example.com")
        val main = main()
        Shop.until("the update dialog") { updateDialog() != null }
        updateDialog()!!.findViewById<View>(R.id.btnUpdateNow).performClick()
        // The main screen may start other activities first, so the sequence is read until the
        // first VIEW intent.
        val browser = generateSequence { shadowOf(main).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals(Config.SITE + "/downloads/app-release.apk", browser.dataString)

        // Clears the record of shown dialogs, so the later null check cannot find the first
        // dialog.
        ShadowDialog.reset()
        synchronized(Shop.state) { Shop.state.appVersionCode = BuildConfig.VERSION_CODE }
        main()
        // Waits a fixed 1500 ms, because when the versions match nothing appears that a condition
        // could wait for.
        Shop.settle(1500)
        assertNull(updateDialog())
    }

    /**
     * The bar stays hidden while a network is up and shows only once a loss has lasted past a
     * delay, checked here at 200 ms and again at 1600 ms.
     */
    @Test
    fun offlineBarFollowsNetworkWatch() {
        Shop.signIn("rina@example.com")
        val main = main()
        val bar = main.findViewById<View>(R.id.offlineBar)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val network = ShadowNetwork.newInstance(7)
        // Calls every callback the main screen registered with ConnectivityManager, as the system
        // would when a network connects.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        Shop.settle(200)
        assertEquals(View.GONE, bar.visibility)

        shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }
        Shop.settle(200)
        assertEquals(View.GONE, bar.visibility)       // not before the loss has lasted 1.5 s
        // Advances the main looper's clock by 1600 ms, past the 1.5 s delay, running every posted
        // task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        assertEquals(View.VISIBLE, bar.visibility)
    }
}
