/*
 * Hosts the signed-in main screen: a four-page ViewPager2 (Home, Shop, Orders, Account) driven by
 * a custom bottom tab bar with a sliding pill, a side drawer with wallet, level and menu entries,
 * and routing of intents that arrive from notifications. loadDash is the hub: its result is stored
 * in dash, cached in SharedPreferences, pushed into the drawer and to every attached fragment
 * implementing MainPage, and on first launch it starts the tour. Network recovery and onResume
 * both call loadDash again, so pages receive onDash many times. onCreate must run setupPager
 * before setupTabs, because the tab listeners and the posted pill placement read pager.
 */
package com.valrono.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.valrono.app.api.CommonResponse
import com.valrono.app.api.DashboardResponse
import com.valrono.app.api.LevelInfoResponse
import com.valrono.app.api.RetrofitClient
import com.valrono.app.ui.AccountFragment
import com.valrono.app.ui.AddMoneyBottomSheet
import com.valrono.app.ui.HomeFragment
import com.valrono.app.ui.MainPage
import com.valrono.app.ui.OrdersFragment
import com.valrono.app.ui.ShopFragment
import com.valrono.app.ui.WalletSetupBottomSheet
import com.valrono.app.utils.AppLock
import com.valrono.app.utils.AppMenu
import com.valrono.app.utils.AppUpdate
import com.valrono.app.utils.Auth
import com.valrono.app.utils.NetworkWatch
import com.valrono.app.utils.NotificationPermissionHelper
import com.valrono.app.utils.Tour
import com.valrono.app.utils.Ui
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {

    private lateinit var session: SessionManager
    private lateinit var pager: ViewPager2
    private lateinit var drawer: DrawerLayout
    private lateinit var pill: View
    private val tabs = mutableListOf<View>()
    private val tabIcons = mutableListOf<ImageView>()
    private val tabLabels = mutableListOf<TextView>()

    /**
     * Last dashboard body whose status was true; stays null until the first such load, and is not
     * replaced while the server asks for currency setup. Only loadDash writes it, and the drawer
     * and level sheet fall back to cached or session values while it is null.
     */
    var dash: DashboardResponse? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        Ui.edgeToEdge(this)
        super.onCreate(savedInstanceState)
        session = SessionManager(this)
        // Leaving here skips setContentView, so pager, drawer and pill stay uninitialised;
        // onResume and onDestroy must therefore not touch them, which is why they only use session
        // and netListener.
        if (!session.isLoggedIn()) {
            startActivity(Intent(this, IntroActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        drawer = findViewById(R.id.drawer)
        drawer.setScrimColor(ContextCompat.getColor(this, R.color.bz_scrim))
        // Size the status-bar scrim to the live status-bar height.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.statusScrim)) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()).top
            v.updateLayoutParams { height = top }
            insets
        }
        setupPager()
        setupTabs()
        setupDrawer()
        // Back closes the drawer first, then returns to Home, then leaves.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // In the last branch the callback disables itself before re-dispatching; otherwise
                // the dispatcher would call this same callback again instead of the default action
                // that leaves the activity. It is enabled again after, for when the system only
                // moves the task to the background and the user comes back.
                when {
                    drawer.isDrawerOpen(GravityCompat.START) -> drawer.closeDrawer(GravityCompat.START)
                    pager.currentItem != 0 -> pager.setCurrentItem(0, true)
                    else -> { isEnabled = false; onBackPressedDispatcher.onBackPressed(); isEnabled = true }
                }
            }
        })
        // Only the starting state comes from NetworkWatch.online; every later change reaches the
        // bar through netListener.
        findViewById<TextView>(R.id.offlineBar).also { Ui.padTop(it); Ui.iconSize(it, 16) }
        .visibility = if (NetworkWatch.online) View.GONE else View.VISIBLE
        // netListener is a property initialiser, so it already exists here even though it is
        // declared further down; it is removed again in onDestroy.
        NetworkWatch.listen(netListener)
        loadDash()
        AppUpdate.check(this)
        // Once the tour is done, ask for notification access here.
        if (Tour.done(this)) NotificationPermissionHelper.checkAndPromptForPermission(this, isHome = true)
        // Handles the launching intent; intents delivered to a running instance arrive through
        // onNewIntent instead.
        handleIntent(intent)
    }

    /** Runs the first-run tour; force replays it even if it was already done. */
    fun startTour(force: Boolean = false) {
        // Tour.running stops a second overlay when loadDash succeeds again while a tour is still
        // on screen.
        if (Tour.running) return
        if (!force && Tour.done(this)) return
        // No overlays while the lock is up or a dialog is showing.
        if (AppLock.locked) return
        if (supportFragmentManager.fragments.any { it is DialogFragment && it.isAdded }) return
        if (drawer.isDrawerOpen(GravityCompat.START)) drawer.closeDrawer(GravityCompat.START)
        // Jumping to Home without animation and scrolling to the top puts the first three step
        // targets on screen before the overlay looks for them.
        pager.setCurrentItem(0, false)
        findViewById<View>(R.id.homeScroll)?.scrollTo(0, 0)

        // The 350 ms delay lets the jump and scroll be laid out before the first target is looked
        // up; the activity may finish during the wait, hence the isFinishing check. Each Step
        // finds its view lazily through its lambda.
        pager.postDelayed({
            if (isFinishing) return@postDelayed
            Tour.start(this, listOf(
                Tour.Step({ findViewById(R.id.homeWallet) }, "Your wallet", "Add money with bKash, Nagad and more. Then pay for anything in one tap."),
                Tour.Step({ findViewById(R.id.homeSearch) }, "Find anything fast", "Search games, gift cards, top-ups and subscriptions."),
                Tour.Step({ findViewById(R.id.homeCats) }, "Shop by category", "Recharge, gift cards, games, streaming and more."),
                Tour.Step({ findViewById(R.id.tab1) }, "All products", "Every product in one place, with filters and sorting."),
                Tour.Step({ findViewById(R.id.tab2) }, "Your orders", "Track every order. Codes and delivery updates appear here."),
                Tour.Step({ findViewById(R.id.btnHomeMenu) }, "Your menu", "Reseller prices, BN Points, Telegram, App lock, dark mode and help.")
            )) {
                // Tour over — ask notification access now.
                if (!force) NotificationPermissionHelper.checkAndPromptForPermission(this, isHome = true)
            }
        }, 350)
    }

    /** Network comes back after being offline → reload the live data. */
    private val netListener: (Boolean) -> Unit = { online ->
        findViewById<View>(R.id.offlineBar)?.visibility = if (online) View.GONE else View.VISIBLE
        if (online) {
            // Each MainPage fragment gets onOnline after the dashboard request is queued, so pages
            // can reload their own data as well.
            loadDash()
            supportFragmentManager.fragments.forEach { (it as? MainPage)?.onOnline() }
        }
    }
    /**
     * Safe to call even when onCreate returned early for a logged-out user, since netListener
     * never depends on the views.
     */
    override fun onDestroy() { NetworkWatch.stop(netListener); super.onDestroy() }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent matters because createFragment and openShop read and write
        // EXTRA_CATEGORY on getIntent, not on the argument.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // The isInitialized check covers a resume that runs before session is assigned; the login
        // check skips all three network calls for a session that has ended.
        if (::session.isInitialized && session.isLoggedIn()) {
            loadDash()
            sendFcmToken()
            sendPing()
        }
    }

    private fun setupPager() {
        pager = findViewById(R.id.mainPager)
        pager.offscreenPageLimit = 3   // keep all four pages alive across tab switches
        // FragmentStateAdapter tags its fragments "f" plus the item id, which equals the position
        // here, so pages can be found as "f0" to "f3".
        pager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = 4
            override fun createFragment(position: Int): Fragment = when (position) {
                0 -> HomeFragment()
                // The category extra is read only when Shop is first created; after that, openShop
                // passes categories to the live fragment directly.
                1 -> ShopFragment.newInstance(intent.getStringExtra(EXTRA_CATEGORY))
                2 -> OrdersFragment.newInstance()
                else -> AccountFragment()
            }
        }
        // No overscroll glow on the live pager.
        pager.getChildAt(0).let { (it as? RecyclerView)?.overScrollMode = View.OVER_SCROLL_NEVER }
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // onPageScrolled reports the left page and the swipe fraction from 0 to 1, so the pill
            // follows the finger rather than jumping when the page settles.
            override fun onPageScrolled(position: Int, offset: Float, px: Int) = movePill(position, offset)
            override fun onPageSelected(position: Int) = markTab(position)
        })
    }

    private fun setupTabs() {
        val bar = findViewById<View>(R.id.tabBar); Ui.padBottom(bar)
        pill = bar.findViewById(R.id.tabPill)
        val ids = listOf(R.id.tab0, R.id.tab1, R.id.tab2, R.id.tab3)
        val iIds = listOf(R.id.tabIcon0, R.id.tabIcon1, R.id.tabIcon2, R.id.tabIcon3)
        val lIds = listOf(R.id.tabLabel0, R.id.tabLabel1, R.id.tabLabel2, R.id.tabLabel3)
        // Index i ties together tab view, icon and label; markTab relies on the three lists lining
        // up in this order.
        for (i in 0..3) {
            tabs.add(bar.findViewById(ids[i]))
            tabIcons.add(bar.findViewById(iIds[i]))
            tabLabels.add(bar.findViewById(lIds[i]))
            tabs[i].setOnClickListener {
                // Tapping the active tab scrolls that page to its top.
                if (pager.currentItem == i) scrollPageToTop(i) else pager.setCurrentItem(i, true)
            }
        }
        // Posting waits for the first layout; before it tabs[0].width is 0 and movePill does
        // nothing.
        bar.findViewById<View>(R.id.tabRow).post {
            movePill(pager.currentItem, 0f); markTab(pager.currentItem)
        }
    }

    private fun movePill(position: Int, offset: Float) {
        // All tabs are taken to share tab0's width, and the pill is centred inside each slot.
        if (tabs.isEmpty() || tabs[0].width == 0) return
        val w = tabs[0].width
        // Example: tab width 200 px, pill width 120 px, position 1, offset 0.5 gives 1.5 × 200 +
        // 40 = 340 px, halfway between the centres of tabs 1 and 2.
        pill.translationX = (position + offset) * w + (w - pill.width) / 2f
    }

    private fun markTab(sel: Int) {
        val accent = ContextCompat.getColor(this, R.color.bz_accent)
        val faint = ContextCompat.getColor(this, R.color.bz_faint)
        for (i in tabs.indices) {
            tabIcons[i].setColorFilter(if (i == sel) accent else faint)
            tabLabels[i].setTextColor(if (i == sel) ContextCompat.getColor(this, R.color.bz_text) else faint)
            // The selected icon scales to 1.08 and all others return to 1, so the previous tab
            // shrinks back as the new one grows.
            tabIcons[i].animate().scaleX(if (i == sel) 1.08f else 1f).scaleY(if (i == sel) 1.08f else 1f).setDuration(160).start()
        }
    }

    /** Tapping the active tab again → scroll that page to the top. */
    private fun scrollPageToTop(i: Int) {
        // Returns when the page has not been created yet or its view is gone, leaving nothing to
        // scroll.
        val frag = supportFragmentManager.findFragmentByTag("f$i") ?: return
        val v = frag.view ?: return
        // Each page holds only some of these ids; lookups that return null are skipped, so one
        // method serves all four pages.
        v.findViewById<NestedScrollView>(R.id.homeScroll)?.smoothScrollTo(0, 0)
        v.findViewById<RecyclerView>(R.id.shopGrid)?.smoothScrollToPosition(0)
        v.findViewById<RecyclerView>(R.id.ordersList)?.smoothScrollToPosition(0)
        v.findViewById<NestedScrollView>(R.id.accScroll)?.smoothScrollTo(0, 0)
    }

    /**
     * Lets pages switch tabs with the same animated move that a tab tap uses.
     */
    fun selectTab(i: Int) = pager.setCurrentItem(i, true)

    /** Jump to the Shop tab pre-filtered to a category. */
    fun openShop(category: String?) {
        val shop = supportFragmentManager.findFragmentByTag("f1") as? ShopFragment
        // Example: if Shop has not been built yet, the category is written into the activity
        // intent and createFragment passes it to newInstance once setCurrentItem brings the page
        // into being.
        if (shop != null) shop.selectCategory(category)
        else intent.putExtra(EXTRA_CATEGORY, category)   // picked up when the adapter creates it
        pager.setCurrentItem(1, true)
    }

    // ── Notifications / deep routing ────────────────────────────────────────

    private fun handleIntent(intent: Intent?) {
        intent ?: return
        if (intent.hasExtra(EXTRA_TAB)) {
            val tab = intent.getIntExtra(EXTRA_TAB, 0)
            // The extra is removed before the post runs, so a recreated activity reading the same
            // intent does not jump tabs again.
            intent.removeExtra(EXTRA_TAB)
            pager.post {
                // Tab 1 goes through openShop so that a category sent with the intent is applied
                // too; other tabs switch without animation.
                if (tab == 1) openShop(intent.getStringExtra(EXTRA_CATEGORY)) else pager.setCurrentItem(tab, false)
            }
        }
        val type = intent.getStringExtra("type")
        val orderId = intent.getStringExtra("order_id")
        when {
            // An order update with an id opens that order's details; without one it only switches
            // to the Orders tab, and types not listed here are ignored.
            type == "order_update" && !orderId.isNullOrEmpty() -> {
                startActivity(Intent(this, OrderDetailsActivity::class.java).putExtra("ORDER_ID", orderId))
            }
            type == "order_update" -> pager.post { pager.setCurrentItem(2, false) }
            type == "custom_notify" || type == "custom" ->
                startActivity(Intent(this, NotificationsActivity::class.java))
            type == "ticket_reply" -> startActivity(
                Intent(this, SupportActivity::class.java).putExtra("OPEN_HISTORY", true)
            )
        }
        // consume once
        if (type != null) { intent.removeExtra("type"); intent.removeExtra("order_id") }
    }

    // ── Side drawer ──────────────────────────────────────────────────────────

    fun openDrawer() = drawer.openDrawer(GravityCompat.START)

    private fun setupDrawer() {
        val d = findViewById<View>(R.id.drawerPanel)
        Ui.padTop(d.findViewById(R.id.drawerTop))
        Ui.padBottom(d.findViewById(R.id.drawerScroll))   // keep the last item clear of the gesture bar

        // Avatar, name and email are filled once from the session and are not refreshed later in
        // this activity.
        d.findViewById<TextView>(R.id.drawerAvatar).text = Ui.initials(session.userName)
        d.findViewById<TextView>(R.id.drawerName).text = session.userName
        d.findViewById<TextView>(R.id.drawerEmail).text = session.userEmail
        d.findViewById<View>(R.id.drawerClose).setOnClickListener { drawer.closeDrawer(GravityCompat.START) }
        d.findViewById<View>(R.id.drawerAddMoney).setOnClickListener { drawer.closeDrawer(GravityCompat.START); openAddMoney() }
        d.findViewById<View>(R.id.drawerWallet).setOnClickListener { drawer.closeDrawer(GravityCompat.START); startActivity(Intent(this, TransactionHistoryActivity::class.java)) }
        // Unlike the other entries, this one leaves the drawer open and shows the level sheet
        // above it.
        d.findViewById<TextView>(R.id.drawerLevel).setOnClickListener { showLevels() }
        d.findViewById<TextView>(R.id.drawerVersion).text = "Demo Store ${AppMenu.version(this)}"

        val theme = d.findViewById<View>(R.id.drawerTheme)
        AppMenu.bindThemeSwitch(this, theme)

        // Menu is refilled each time the drawer opens.
        val menu = d.findViewById<LinearLayout>(R.id.drawerMenu)
        // This first fill gives the menu content before the drawer has ever been opened.
        AppMenu.fill(this, menu) { drawer.closeDrawer(GravityCompat.START) }
        drawer.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerOpened(drawerView: View) {
                AppMenu.fill(this@MainActivity, menu) { drawer.closeDrawer(GravityCompat.START) }
            }
        })

        // Before any dashboard has loaded, this shows the values cached by the last successful
        // load.
        showWalletInDrawer()
    }

    private fun showWalletInDrawer() {
        // The local drawer here is the panel view, which hides the DrawerLayout field of the same
        // name.
        val drawer = findViewById<View>(R.id.drawerPanel) ?: return
        val cachePrefs = getSharedPreferences("BinzoUICache", Context.MODE_PRIVATE)

        // 1. Balance update
        val balText = drawer.findViewById<TextView>(R.id.drawerBalance)
        val cachedBal = cachePrefs.getString("cached_balance", "৳ 0.00")
        // Example: currency null and wallet "120.50" gives "৳ 120.50"; with dash null, the cached
        // string or its default is shown instead.
        val apiBal = dash?.let { "${it.currency ?: "৳"} ${it.wallet ?: "0.00"}" }
        balText.text = apiBal ?: cachedBal

        // 2. User Level update
        val lvlText = drawer.findViewById<TextView>(R.id.drawerLevel)
        // The level falls back from the live value to the cached one and then to the level stored
        // in the session.
        val cachedLevel = cachePrefs.getString("cached_level", null) ?: session.userLevel
        val apiLevel = dash?.userLevel
        lvlText.text = "★ ${apiLevel ?: cachedLevel}"
    }

    fun loadDash() {
        val token = session.getAuthToken() ?: return
        RetrofitClient.getInstance().getDashboardData("Bearer $token").enqueue(object : Callback<DashboardResponse> {
            override fun onResponse(c: Call<DashboardResponse>, r: Response<DashboardResponse>) {
                // Responses that arrive after the activity has begun finishing are dropped.
                if (isFinishing) return
                // A 401 logs the user out, and any other failure leaves the previous dash and
                // cached values in place.
                if (r.code() == 401) { Auth.logout(this@MainActivity); return }
                val body = r.body()
                if (body != null && body.status) {

                    // Currency pick (first-time user)
                    if (body.needsCurrencySetup == true) {
                        // Returning here leaves dash unchanged and sends no onDash, so pages keep
                        // their old data until a currency is chosen and the sheet's callback
                        // reloads.
                        askWalletCurrency()
                        return
                    }

                    dash = body
                    // Cache balance pairs with the currency code.
                    getSharedPreferences("BinzoUICache", Context.MODE_PRIVATE)
                        .edit()
                        .putString("cached_balance", "${body.currency ?: "৳"} ${body.wallet ?: "0.00"}")
                        .putString("cached_currency_code", body.currencyCode ?: "BDT")
                        .putInt("cached_points", body.bnPoints ?: 0)
                        .putString("cached_level", body.userLevel)
                        .apply()
                    showWalletInDrawer()
                    // Only fragments already attached get the body; a page created later reads
                    // dash or the cache itself.
                    supportFragmentManager.fragments.forEach { (it as? MainPage)?.onDash(body) }
                    // First launch: start the tour once the dashboard has loaded.
                    if (!Tour.done(this@MainActivity)) startTour()
                }
            }
            override fun onFailure(c: Call<DashboardResponse>, t: Throwable) {}
        })
    }

    // প্রথমবার কারেন্সি পিক আপ করার জন্য
    private fun askWalletCurrency() {
        if (isWalletPopupShowing) return // বটম শিট আগে থেকে খোলা থাকলে আর নতুন করে জেনারেট করবে না
        
        isWalletPopupShowing = true
        
        // Finishing the sheet calls loadDash again, which opens the sheet anew if the server still
        // reports that setup is needed.
        val sheet = WalletSetupBottomSheet { 
            // ইউজার যখন অপশন পিক করে ক্লোজ করবে তখন লক খুলে দিবে
            isWalletPopupShowing = false
            loadDash() // ডাটা রিফ্রেশ করবে
        }
        
        // বটম শিট যদি কোনোভাবে ব্যাকগ্রাউন্ড টাচ করে ক্লোজ হয়ে যায়, সেটা ধরার জন্য একটা লিজেনার
        sheet.setOnDismissListener {
            isWalletPopupShowing = false
        }
        
        sheet.show(supportFragmentManager, "WalletSetupSheet")
    }

    // Opens the add-money sheet; the dashboard reloads when it is done.
    fun openAddMoney() {
        // Every completion reloads the dashboard, so the balance in the drawer and pages reflects
        // the new deposit.
        AddMoneyBottomSheet { loadDash() }.show(supportFragmentManager, "AddMoneySheet")
    }

    /** Unread badge from the local notifications cache. */
    fun unreadCount(): Int = runCatching {
        // The inner return leaves unreadCount with 0 when nothing is cached yet.
        val raw = getSharedPreferences("BinzoUICache", Context.MODE_PRIVATE)
            .getString("cached_notifications_data", null) ?: return 0
        // Both the paged form data.data and a plain top-level data array are accepted.
        val arr = JSONObject(raw).optJSONObject("data")?.optJSONArray("data")
            ?: JSONObject(raw).optJSONArray("data") ?: return 0
        (0 until arr.length()).count { i ->
            val n = arr.optJSONObject(i) ?: return@count false
            // Example: entries {"read":0}, {"read":true} and {} count as 1 unread; a missing read
            // field is not counted, and any parse error makes the whole result 0.
            when (n.opt("read")) { false, 0, "0", "false" -> true else -> false }
        }
    }.getOrElse { 0 }

    // ── Levels ───────────────────────────────────────────────────────────────

    fun showLevels() {
        val sheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.bottom_sheet_user_level, null)
        sheet.setContentView(view)
        val current = view.findViewById<TextView>(R.id.tvCurrentLevelBig)
        val bar = view.findViewById<ProgressBar>(R.id.levelProgressBar)
        val more = view.findViewById<TextView>(R.id.tvSpendMore)
        val container = view.findViewById<LinearLayout>(R.id.levelsContainer)
        val loading = view.findViewById<ProgressBar>(R.id.levelLoading)
        // The sheet opens at once with the local level, and the server reply then fills in
        // progress and the ladder.
        current.text = dash?.userLevel ?: session.userLevel
        sheet.show()

        val token = session.getAuthToken() ?: return
        RetrofitClient.getInstance().getUserLevelInfo("Bearer $token").enqueue(object : Callback<LevelInfoResponse> {
            override fun onResponse(c: Call<LevelInfoResponse>, r: Response<LevelInfoResponse>) {
                loading.visibility = View.GONE
                // The spinner is hidden before this check, so a reply without data leaves the
                // placeholder values in place.
                val d = r.body()?.data ?: return
                current.text = d.currentLevel
                bar.progress = d.progress
                more.text = "Spend ${d.expenseNeeded} more to reach ${d.nextLevel}"
                // An empty expenseNeeded hides the line, since it would otherwise read "Spend
                // more".
                more.visibility = if (d.expenseNeeded.isNotEmpty()) View.VISIBLE else View.GONE
                container.removeAllViews()
                // At most ten levels are listed, and the current one is highlighted by matching
                // its name.
                d.allLevels.take(10).forEach { lvl ->
                    val row = layoutInflater.inflate(R.layout.item_level_row, container, false)
                    row.findViewById<TextView>(R.id.lvName).text = lvl.level
                    row.findViewById<TextView>(R.id.lvAmount).text = lvl.threshold
                    if (lvl.level == d.currentLevel) row.setBackgroundResource(R.drawable.bz_bg_soft)
                    container.addView(row)
                }
            }
            override fun onFailure(c: Call<LevelInfoResponse>, t: Throwable) {
                loading.visibility = View.GONE; Ui.toast(this@MainActivity, "Could not load levels")
            }
        })
    }

    private fun sendPing() {
        // ANDROID_ID is sent along with the app version on every resume; the reply is ignored.
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown_device"
        RetrofitClient.getInstance().pingApp(deviceId, AppMenu.version(this)).enqueue(object : Callback<CommonResponse> {
            override fun onResponse(c: Call<CommonResponse>, r: Response<CommonResponse>) {}
            override fun onFailure(c: Call<CommonResponse>, t: Throwable) {}
        })
    }

    private fun sendFcmToken() {
        val token = session.getAuthToken() ?: return
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) { Log.w("FCM", "token failed", task.exception); return@addOnCompleteListener }
                val fcm = task.result
                // The token is saved locally before upload, and the sent flag is set only when the
                // server answers with status true.
                session.saveFCMToken(fcm)
                RetrofitClient.getInstance().updateFCMToken("Bearer $token", fcm).enqueue(object : Callback<CommonResponse> {
                    override fun onResponse(c: Call<CommonResponse>, r: Response<CommonResponse>) {
                        if (r.isSuccessful && r.body()?.status == true) session.setFCMTokenSentToServer(true)
                    }
                    override fun onFailure(c: Call<CommonResponse>, t: Throwable) {}
                })
            }
        } catch (e: Exception) {}
    }

    companion object {
        /**
         * Kept in the companion, so the flag is shared by every MainActivity instance and survives
         * recreation; the setup sheet's callbacks are what clear it.
         */
        var isWalletPopupShowing = false
        /**
         * Other screens put these keys on an intent to deep-link into a tab or a Shop category.
         */
        const val EXTRA_CATEGORY = "open_category"
        const val EXTRA_TAB = "open_tab"
    }
}
