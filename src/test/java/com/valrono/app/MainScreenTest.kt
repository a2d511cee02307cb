/*
 * Exercises the main screen against the stub server under Robolectric: the four-page pager with
 * its tabs and back handling, and the dashboard data spread over the drawer, the pages and a
 * preferences cache. It also covers the currency setup sheet, the drawer's buttons and menu rows,
 * the levels and help sheets, the theme switch and the first-run tour. Tests sign in and build
 * MainActivity through start or loaded, then wait on Shop.until for network results and advance
 * the main looper with idleFor for animations and delays. setUp resets the shared state and the
 * wallet popup flag, and tearDown sets the theme back to system so a night mode chosen in one test
 * does not carry into others.
 */
package com.valrono.app

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.valrono.app.ui.WalletSetupBottomSheet
import com.valrono.app.utils.ThemePrefs
import com.valrono.app.utils.Tour
import com.valrono.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Main screen: pages and back, dashboard and its cache, currency sheet, drawer, levels, menu, theme, tour. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        Shop.fresh()
        // A static flag on MainActivity outlives the activity, so without this reset a value left
        // by an earlier test would carry over.
        MainActivity.isWalletPopupShowing = false
    }

    /**
     * AppCompatDelegate's default night mode is process-wide, so the theme test's choice would
     * otherwise stay in force for later tests.
     */
    @After fun tearDown() { ThemePrefs.apply(ThemePrefs.SYSTEM) }

    /**
     * Writes the tour's done flag straight into its preferences; commit writes synchronously, so
     * the next screen that is built reads the new value.
     */
    private fun tourDone(done: Boolean) =
        app.getSharedPreferences("BinzoTour", Context.MODE_PRIVATE).edit().putBoolean("done_v3", done).commit()

    /**
     * Returns the controller rather than the activity, so tests can later pause, recreate or
     * destroy the screen.
     */
    private fun start(email: String = "rina@example.com"): ActivityController<MainActivity> {
        Shop.signIn(email)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * dash is set once the dashboard answer has been applied, so this waits for the first load
     * before returning.
     */
    private fun loaded(email: String = "rina@example.com"): MainActivity {
        val main = start(email).get()
        Shop.until("the dashboard") { main.dash != null }
        return main
    }

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * ViewPager2's FragmentStateAdapter tags its fragments "f" plus the item id, which with
     * default ids is the page position; the !! fails when the page has not been created yet.
     */
    private fun MainActivity.page(i: Int) = supportFragmentManager.findFragmentByTag("f$i")!!.requireView()
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun menuRow(menu: LinearLayout, title: String): View =
        (0 until menu.childCount).map { menu.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.menuTitle).text == title }

    /**
     * Tabs move the pager. Back first closes an open drawer, then returns to page 0 from any other
     * page, and only on page 0 finishes the screen.
     */
    @Test
    fun fourPagesWithTabsAndBackClosesDrawerThenGoesHomeThenLeaves() {
        val main = loaded()
        val pager = main.findViewById<ViewPager2>(R.id.mainPager)
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer)
        main.findViewById<View>(R.id.tab2).performClick(); idleFor(500)
        assertEquals(2, pager.currentItem)
        val orders = main.page(2).findViewById<RecyclerView>(R.id.ordersList)
        // The orders page loads over the network, so the wait makes sure the page has rows before
        // the test moves on.
        Shop.until("the orders") { (orders.adapter?.itemCount ?: 0) > 0 }
        main.findViewById<View>(R.id.tab3).performClick(); idleFor(500)
        assertEquals("Rina Akter", main.page(3).text(R.id.accName))

        // The drawer slides by computeScroll, which runs when a frame is drawn.
        fun slide() = repeat(40) { idleFor(16); drawer.computeScroll() }
        main.page(0).findViewById<View>(R.id.btnHomeMenu).performClick(); slide()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        // With the drawer open, back only closes it: the pager stays on page 3 and the screen does
        // not finish.
        main.onBackPressedDispatcher.onBackPressed(); slide()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertEquals(3, pager.currentItem)
        assertFalse(main.isFinishing)

        main.onBackPressedDispatcher.onBackPressed(); idleFor(500)
        assertEquals(0, pager.currentItem)
        assertFalse(main.isFinishing)

        // From page 0, back finishes the activity.
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
        // where the system only moved the task back, back closes the drawer again on return
        main.page(0).findViewById<View>(R.id.btnHomeMenu).performClick(); slide()
        main.onBackPressedDispatcher.onBackPressed(); slide()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
    }

    @Test
    fun dashboardFillsDrawerPagesAndCacheAndTheNextStartShowsTheCacheFirst() {
        val main = loaded()
        main.findViewById<View>(R.id.tab3).performClick(); idleFor(500)
        // The balance is shown with the currency sign and two decimals, and the level chip puts a
        // star before the level code.
        assertEquals("৳ 2500.00", main.text(R.id.drawerBalance))
        assertEquals("★ BR-F2", main.text(R.id.drawerLevel))
        val home = main.page(0)
        assertEquals("৳ 2500.00", home.text(R.id.homeBalance))
        assertEquals("120 BN Points", home.text(R.id.homePointsText))
        assertEquals("Wallet balance · BDT", home.text(R.id.homeWalletLabel))
        assertEquals("৳ 2500.00", main.page(3).text(R.id.accBalance))
        assertEquals("120", main.page(3).text(R.id.accPointsText))
        // The cache keeps the formatted balance string, the points as an int and the bare level
        // code without its star.
        val cache = app.getSharedPreferences("BinzoUICache", Context.MODE_PRIVATE)
        assertEquals("৳ 2500.00", cache.getString("cached_balance", null))
        assertEquals(120, cache.getInt("cached_points", 0))
        assertEquals("BR-F2", cache.getString("cached_level", null))

        // The next start shows the cached values until its own dashboard comes back.
        synchronized(Shop.state) { Shop.state.accountByEmail("rina@example.com")!!.balance = 10.0 }
        // Only create runs here, so the screen has not started its own load and the drawer can
        // only hold the cached value.
        val next = Robolectric.buildActivity(MainActivity::class.java).create()
        assertEquals("৳ 2500.00", next.get().text(R.id.drawerBalance))
        next.start().resume().visible()
        Shop.until("the new balance") { next.get().text(R.id.drawerBalance) == "৳ 10.00" }
    }

    /**
     * An account with no currency gets the setup sheet once; the chosen currency is saved on the
     * server and the dashboard reloads in it.
     */
    @Test
    fun needsCurrencySetupOpensTheSheetOnceAndTheChoiceIsSavedAndReloads() {
        val c = start("nadia@example.com")
        Shop.until("the currency sheet") { c.get().supportFragmentManager.findFragmentByTag("WalletSetupSheet") != null }
        // The system rebuilding the screen (rotation) leaves one working sheet.
        c.recreate(); Shop.settle(300)
        val main = c.get()
        val fm = main.supportFragmentManager
        Shop.until("the currency sheet") { fm.findFragmentByTag("WalletSetupSheet") != null }
        val sheet = fm.findFragmentByTag("WalletSetupSheet") as WalletSetupBottomSheet
        val grid = sheet.requireView().findViewById<RecyclerView>(R.id.rvOtherCurrencies)
        Shop.until("the currencies") { (grid.adapter?.itemCount ?: 0) > 0 }
        assertEquals("BDT", sheet.requireView().findViewById<TextView>(R.id.tvSuggestedCode).text.toString())
        // Back leaves the sheet up while the account has no currency.
        sheet.requireDialog().onBackPressed()
        Shop.settle()
        assertTrue(sheet.requireDialog().isShowing)
        // A second dashboard while the sheet is up opens no second sheet.
        c.pause().resume()
        Shop.settle()
        assertEquals(1, fm.fragments.count { it is WalletSetupBottomSheet })
        // No dashboard has been applied while the currency is still unset.
        assertNull(main.dash)

        // The grid has no window to size it in the test, so it is measured and laid out by hand
        // into a 1000 by 1000 box, which creates its child rows.
        grid.measure(0, 0); grid.layout(0, 0, 1000, 1000)
        val eur = (0 until grid.childCount).map { grid.getChildAt(it) }
            .first { it.findViewById<TextView>(android.R.id.text1).text == "EUR" }
        eur.performClick()
        // Reads Shop.state without the lock; Shop.until repeats the check, so a stale read only
        // delays the pass.
        Shop.until("the currency saved") { Shop.state.accountByEmail("nadia@example.com")!!.currency == "EUR" }
        Shop.until("the sheet gone") { fm.findFragmentByTag("WalletSetupSheet") == null }
        // Gives the sheet's exit and the reload after it 600 ms on the main looper before waiting
        // for the new dashboard.
        idleFor(600)
        Shop.until("the reload") { main.dash != null }
        assertEquals("EUR", main.dash!!.currencyCode)
        // With EUR chosen and a zero balance, the drawer shows the euro sign and 0.00.
        assertEquals("€ 0.00", main.text(R.id.drawerBalance))

        // Closed while its save is out, the sheet drops the answer (a refusal: the currency is set).
        WalletSetupBottomSheet().let { synchronized(Shop.state) { it.showNow(fm, "Lone"); it.saveCurrency("USD"); it.dismissNow() } }
        Shop.settle(300)
        // A currency list that can't load lets the sheet go instead of trapping the user.
        StubServer.stop()
        try { WalletSetupBottomSheet().show(fm, "Lone"); Shop.until("the sheet gone") { fm.findFragmentByTag("Lone") == null } }
        finally { StubServer.start() }
    }

    @Test
    fun drawerShowsTheUserAndItsButtonsOpenTheirScreens() {
        val main = loaded()
        // The avatar shows the initials of the account name.
        assertEquals("RA", main.text(R.id.drawerAvatar))
        assertEquals("Rina Akter", main.text(R.id.drawerName))
        assertEquals("rina@example.com", main.text(R.id.drawerEmail))
        assertEquals("Demo Store v3.2", main.text(R.id.drawerVersion))
        val menu = main.findViewById<LinearLayout>(R.id.drawerMenu)
        // The list checks both which rows the drawer builds and the order they come in.
        assertEquals(listOf("Reseller", "BN Points", "Telegram", "App lock", "Help", "Dashboard", "Recharge history", "Log out"),
            (0 until menu.childCount).map { menu.getChildAt(it).findViewById<TextView>(R.id.menuTitle).text.toString() })

        main.findViewById<View>(R.id.drawerWallet).performClick()
        assertEquals(TransactionHistoryActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // The add-money sheet is a fragment shown through a transaction, so the looper is run
        // briefly before it is looked up by its tag.
        main.findViewById<View>(R.id.drawerAddMoney).performClick(); idleFor(100)
        assertNotNull(main.supportFragmentManager.findFragmentByTag("AddMoneySheet"))
    }

    /**
     * Tapping the level chip opens a bottom sheet that loads four levels, names the current one
     * and hides its loading view once the rows are in.
     */
    @Test
    fun levelChipOpensTheLevelsSheet() {
        val main = loaded()
        main.page(0).findViewById<View>(R.id.homeLevel).performClick()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val rows = sheet.findViewById<LinearLayout>(R.id.levelsContainer)!!
        // The rows come from a network call, so the wait is on the row count.
        Shop.until("the levels") { rows.childCount == 4 }
        assertEquals("BR-F2", sheet.findViewById<TextView>(R.id.tvCurrentLevelBig)!!.text.toString())
        assertEquals(listOf("BR-F1", "BR-F2", "BR-F3", "BR-F4"),
            (0 until 4).map { rows.getChildAt(it).findViewById<TextView>(R.id.lvName).text.toString() })
        assertTrue(sheet.findViewById<TextView>(R.id.tvSpendMore)!!.text.startsWith("Spend BDT "))
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.levelLoading)!!.visibility)
    }

    /**
     * unreadCount counts from the cached notifications JSON, in both a paged wrapper and a flat
     * data list. In these cases false, 0, "0" and "false" count as unread, while true, 1 and a
     * missing field do not, so each list gives 2; text that is not JSON gives 0.
     */
    @Test
    fun unreadCountReadsBothCachedNotificationForms() {
        val main = loaded()
        val cache = app.getSharedPreferences("BinzoUICache", Context.MODE_PRIVATE)
        assertEquals(0, main.unreadCount())
        cache.edit().putString("cached_notifications_data",
            """{"status":true,"data":{"current_page":1,"data":[{"read":false},{"read":true},{"read":0},{}]}}""").commit()
        assertEquals(2, main.unreadCount())
        cache.edit().putString("cached_notifications_data", """{"data":[{"read":"0"},{"read":"false"},{"read":1}]}""").commit()
        assertEquals(2, main.unreadCount())
        cache.edit().putString("cached_notifications_data", "not json").commit()
        assertEquals(0, main.unreadCount())
    }

    /**
     * Each menu row must start its own screen; two rows also pass a mode extra, and Help opens a
     * sheet instead of a screen. Log out is covered in LauncherTest.
     */
    @Test
    fun menuRowsOpenTheirScreens() {
        val main = loaded()
        val menu = main.findViewById<LinearLayout>(R.id.drawerMenu)
        // linkedMapOf keeps the rows in insertion order, so the loop clicks them in the drawer's
        // order and stops at the first that fails.
        val expected = linkedMapOf("Reseller" to BnResellerActivity::class.java, "BN Points" to BnPointsActivity::class.java,
            "Telegram" to TelegramActivity::class.java, "App lock" to LockActivity::class.java,
            "Dashboard" to DashboardActivity::class.java, "Recharge history" to WalletRechargeActivity::class.java)
        for ((title, cls) in expected) {
            menuRow(menu, title).performClick()
            val next = shadowOf(main).nextStartedActivity
            // The title is the assertion message, so a failure names the row.
            assertEquals(title, cls.name, next.component!!.className)
            if (title == "Telegram") assertEquals(TelegramActivity.MODE_CONNECT, next.getStringExtra(TelegramActivity.EXTRA_MODE))
            if (title == "App lock") assertEquals(LockActivity.MODE_SETUP, next.getStringExtra(LockActivity.EXTRA_MODE))
        }
        menuRow(menu, "Help").performClick()
        assertNotNull((ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(R.id.helpRows))
    }

    /**
     * System is marked by default; tapping Dark or Light saves the choice in ThemePrefs, sets
     * AppCompat's default night mode to match and moves the mark.
     */
    @Test
    fun themeChoiceIsSavedAppliedAndMarked() {
        val main = loaded()
        val theme = main.findViewById<View>(R.id.drawerTheme)
        assertTrue(theme.findViewById<View>(R.id.themeSystem).isSelected)
        theme.findViewById<View>(R.id.themeDark).performClick()
        assertEquals(ThemePrefs.DARK, ThemePrefs.get(app))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertTrue(theme.findViewById<View>(R.id.themeDark).isSelected)
        assertFalse(theme.findViewById<View>(R.id.themeSystem).isSelected)
        theme.findViewById<View>(R.id.themeLight).performClick()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertEquals(ThemePrefs.LIGHT, ThemePrefs.get(app))
    }

    @Test
    fun tourRunsOnceAfterTheFirstDashboardAndSkipCountsAsDone() {
        // Marks the tour as not done, so the first loaded screen starts it.
        tourDone(false)
        val main = loaded()
        // The looper runs 400 ms before the check, giving the tour time to appear.
        idleFor(400)
        val root = main.window.decorView as ViewGroup
        val card = root
        assertTrue(Tour.running)
        assertEquals("Your wallet", card.findViewById<TextView>(R.id.tourTitle).text.toString())
        assertTrue(card.findViewById<TextView>(R.id.tourStep).text.startsWith("1 of "))
        card.findViewById<View>(R.id.tourNext).performClick()
        assertEquals("Find anything fast", card.findViewById<TextView>(R.id.tourTitle).text.toString())
        // Skip both ends the tour and marks it done, so it is not shown again.
        card.findViewById<View>(R.id.tourSkip).performClick(); idleFor(400)
        assertFalse(Tour.running)
        assertTrue(Tour.done(main))
        assertNull(root.findViewById<View>(R.id.tourTitle))

        // A second screen, with the tour done, must not start it.
        val again = loaded()
        idleFor(400)
        assertFalse(Tour.running)
        assertNull((again.window.decorView as ViewGroup).findViewById<View>(R.id.tourTitle))

        // A screen that goes with the tour up (rotation) leaves the tour free to show on the next.
        tourDone(false)
        // The controller is kept so that this screen can be destroyed while its tour is up.
        val gone = start()
        Shop.until("the dashboard") { gone.get().dash != null }; idleFor(400)
        assertTrue(Tour.running)
        gone.pause().stop().destroy()
        val next = loaded()
        idleFor(400)
        assertNotNull((next.window.decorView as ViewGroup).findViewById<View>(R.id.tourTitle))
        // Skipping at the end marks the tour done and leaves it not running for the tests that
        // follow.
        next.window.decorView.findViewById<View>(R.id.tourSkip).performClick(); idleFor(400)
    }
}
