/*
 * Builds and keeps current the app's home screen: header actions, a fixed category grid, four
 * shortcut cards, the wallet summary, a strip of products, and per-category product sections.
 * Static views are built once in onViewCreated, and most actions go through the host MainActivity
 * when one is attached. Wallet figures come from the activity's dashboard data or from a
 * SharedPreferences cache. The strip merges network purchase history with locally stored recent
 * views. Sections are drawn from a cached JSON blob first, then replaced after one category
 * request fans out into one product request per chosen category.
 */
package com.valrono.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valrono.app.BnPointsActivity
import com.valrono.app.BnResellerActivity
import com.valrono.app.CouponWebViewActivity
import com.valrono.app.MainActivity
import com.valrono.app.NotificationsActivity
import com.valrono.app.R
import com.valrono.app.RedeemGiftCardActivity
import com.valrono.app.SearchActivity
import com.valrono.app.SessionManager
import com.valrono.app.SupportActivity
import com.valrono.app.TransactionHistoryActivity
import com.valrono.app.adapter.StripAdapter
import com.valrono.app.adapter.TileAdapter
import com.valrono.app.adapter.TileItem
import com.valrono.app.api.AllProductsResponse
import com.valrono.app.api.DashboardResponse
import com.valrono.app.api.RecentlyPurchasedResponse
import com.valrono.app.api.RetrofitClient
import com.valrono.app.utils.RecentViews
import com.valrono.app.utils.Ui
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements MainPage so the host activity can push dashboard data through onDash and trigger a
 * reload through onOnline.
 */
class HomeFragment : Fragment(R.layout.fragment_home), MainPage {

    /**
     * Assigned in onViewCreated; loadBought, showCachedWallet and onDash read it, so they must not
     * run before the view is created.
     */
    private lateinit var session: SessionManager
    /**
     * Created once with the fragment, so it outlives view recreation; refreshStrip replaces its
     * contents on every refresh.
     */
    private val strip = StripAdapter(emptyList())
    /**
     * Last successful purchase list, kept so refreshStrip can rebuild from onResume without a new
     * request; a failed request leaves it unchanged.
     */
    private var bought: List<TileItem> = emptyList()

    // Categories shown as home sections, in display order
    private val sectionNames = listOf(
        "Game Topup",
        "Payment and Gift Card",
        "OTT And Subscription",
        "Mobile Recharge",
        "Social Media Promotion",
        "Apps Items Purchase",
        "License Key",
        "Streaming Apps",
    )

    /**
     * Null when the fragment is detached or hosted elsewhere; every caller uses a safe call, so
     * those clicks then do nothing.
     */
    private fun main(): MainActivity? = activity as? MainActivity

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        session = SessionManager(requireContext())

        // Window insets
        Ui.padTop(view.findViewById(R.id.homeHeader))
        Ui.padBottom(view.findViewById(R.id.homeScroll))

        // Header buttons
        val avatar: TextView = view.findViewById(R.id.btnHomeMenu)
        // Shows the user's initials from the session name; the avatar opens the host's drawer
        // instead of a new screen.
        avatar.text = Ui.initials(session.userName)
        avatar.setOnClickListener { main()?.openDrawer() }
        view.findViewById<View>(R.id.btnHomeBell).setOnClickListener { go(NotificationsActivity::class.java) }
        view.findViewById<View>(R.id.homeSearch).setOnClickListener {
            startActivity(Intent(requireContext(), SearchActivity::class.java))
            // Only the search screen opens with a custom fade transition; the other screens use
            // the default animation.
            activity?.overridePendingTransition(R.anim.bz_fade_in, R.anim.bz_fade_out)
        }
        view.findViewById<View>(R.id.homeWallet).setOnClickListener { go(TransactionHistoryActivity::class.java) }
        view.findViewById<View>(R.id.homeAddMoney).setOnClickListener { main()?.openAddMoney() }
        view.findViewById<View>(R.id.homePoints).setOnClickListener { go(BnPointsActivity::class.java) }
        view.findViewById<View>(R.id.homeLevel).setOnClickListener { main()?.showLevels() }

        // Wallet + points
        val d = main()?.dash
        // Uses the activity's dashboard if it has already loaded; otherwise shows cached figures,
        // which do not set the wallet label.
        if (d != null) onDash(d) else showCachedWallet(view)

        // Category grid
        val cats = listOf(
            Triple("Mobile Recharge", "Recharge", R.drawable.bzi_recharge),
            Triple("Payment and Gift Card", "Gift card", R.drawable.bzi_card),
            Triple("Game Topup", "Games", R.drawable.bzi_game),
            Triple("Streaming Apps", "Streaming", R.drawable.bzi_play),
            Triple("OTT And Subscription", "OTT", R.drawable.bzi_tv),
            Triple("Social Media Promotion", "Boost", R.drawable.bzi_boost),
            Triple("License Key", "License", R.drawable.bzi_key),
            Triple("Apps Items Purchase", "App items", R.drawable.bzi_app),
        )
        val grid: GridLayout = view.findViewById(R.id.homeCats)
        // The first Triple value is the category name handed to openShop, and the second is only
        // the short label on the tile.
        for ((slug, label, icon) in cats) {
            val tile = layoutInflater.inflate(R.layout.item_home_cat, grid, false)
            tile.findViewById<ImageView>(R.id.catIcon).setImageResource(icon)
            tile.findViewById<TextView>(R.id.catName).text = label
            // Width 0 with column weight 1 makes GridLayout share the row width equally among the
            // tiles in a row.
            val lp = GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f))
            lp.width = 0
            tile.layoutParams = lp
            tile.setOnClickListener { main()?.openShop(slug) }
            grid.addView(tile)
        }
        // Opens the shop with null instead of a category name.
        view.findViewById<View>(R.id.homeAllCats).setOnClickListener { main()?.openShop(null) }

        view.findViewById<View>(R.id.homeProxy).setOnClickListener { Ui.openBrowser(requireContext(), "https://proxy.shop.example") }
        view.findViewById<View>(R.id.homeOffers).setOnClickListener { go(CouponWebViewActivity::class.java) }

        // Strip
        view.findViewById<RecyclerView>(R.id.homeStrip).adapter = strip

        // Exclusive
        val ex: GridLayout = view.findViewById(R.id.homeExclusive)
        // Each card names the activity it starts; the Ex type is declared at the bottom of the
        // class.
        val exItems = listOf(
            Ex(R.drawable.bzi_crown, "Lumo Reseller", "Lower prices", BnResellerActivity::class.java),
            Ex(R.drawable.bzi_star, "BN Points", "Points to money", BnPointsActivity::class.java),
            Ex(R.drawable.bzi_gift, "Gift card", "Redeem a code", RedeemGiftCardActivity::class.java),
            Ex(R.drawable.bzi_support, "Help", "We reply fast", SupportActivity::class.java),
        )
        for (e in exItems) {
            val c = layoutInflater.inflate(R.layout.item_exclusive, ex, false)
            c.findViewById<ImageView>(R.id.exIcon).setImageResource(e.icon)
            c.findViewById<TextView>(R.id.exTitle).text = e.title
            c.findViewById<TextView>(R.id.exSub).text = e.sub
            val lp = GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f))
            lp.width = 0
            lp.setMargins(Ui.dp(requireContext(), 4), Ui.dp(requireContext(), 4), Ui.dp(requireContext(), 4), Ui.dp(requireContext(), 4))
            c.layoutParams = lp
            c.setOnClickListener { go(e.cls) }
            // Gold styling is keyed on the exact title text, so renaming this card drops its gold
            // icon.
            if (e.title == "Lumo Reseller") {
                val icon = c.findViewById<ImageView>(R.id.exIcon)
                icon.setBackgroundResource(R.drawable.bz_bg_gold_pill)
                icon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.bz_gold))
            }
            ex.addView(c)
        }

        // Pull-to-refresh (pull down re-fetches everything)
        val refresh: SwipeRefreshLayout = view.findViewById(R.id.homeRefresh)
        refresh.setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.bz_accent))
        refresh.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(requireContext(), R.color.bz_surface))
        refresh.setOnRefreshListener {
            main()?.loadDash()
            loadBought()
            loadSections(true)
            // The spinner is hidden after a fixed 1200 ms, whether or not the three reloads have
            // finished.
            refresh.postDelayed({ refresh.isRefreshing = false }, 1200)
        }

        // Per-category sections (cached → network)
        showCachedSections()
        // Cached sections are drawn first so the screen is not empty; the network result then
        // replaces them.
        loadSections(false)
    }

    /**
     * When the host reports connectivity again, purchases and sections are fetched again.
     */
    override fun onOnline() { loadBought(); loadSections(true) }

    override fun onResume() {
        super.onResume()
        loadBought()
        // Rebuilds the strip at once from the previous purchase list and current recent views;
        // loadBought rebuilds it again when its response arrives.
        refreshStrip()
        // keep the bell dot in sync with the notification count
        view?.findViewById<View>(R.id.homeBellDot)?.visibility =
            if ((main()?.unreadCount() ?: 0) > 0) View.VISIBLE else View.GONE
    }

    private fun go(cls: Class<*>) = startActivity(Intent(requireContext(), cls))

    private fun showCachedWallet(view: View) {
        val cache = requireContext().getSharedPreferences("BinzoUICache", android.content.Context.MODE_PRIVATE)
        // These keys are read from the same preferences file used for the section cache, with zero
        // defaults when nothing is stored.
        view.findViewById<TextView>(R.id.homeBalance).text = cache.getString("cached_balance", "৳ 0.00")
        view.findViewById<TextView>(R.id.homePointsText).text = "${cache.getInt("cached_points", 0)} BN Points"
        view.findViewById<TextView>(R.id.homeLevel).text = "★ " + (cache.getString("cached_level", null) ?: session.userLevel)
    }

    override fun onDash(d: DashboardResponse) {
        // Returns early when the activity pushes data while this fragment has no view.
        val v = view ?: return
        // Missing fields fall back to "৳", "0.00", "BDT", zero points and the session's level.
        v.findViewById<TextView>(R.id.homeBalance).text = "${d.currency ?: "৳"} ${d.wallet ?: "0.00"}"
        v.findViewById<TextView>(R.id.homeWalletLabel).text = "Wallet balance · " + (d.currencyCode ?: "BDT")
        v.findViewById<TextView>(R.id.homePointsText).text = "${d.bnPoints ?: 0} BN Points"
        v.findViewById<TextView>(R.id.homeLevel).text = "★ " + (d.userLevel ?: session.userLevel)
    }

    private fun loadBought() {
        // Without an auth token no request is made and the strip keeps its last purchase list.
        val token = session.getAuthToken() ?: return
        RetrofitClient.getInstance().getRecentlyPurchased("Bearer $token").enqueue(object : Callback<RecentlyPurchasedResponse> {
            override fun onResponse(c: Call<RecentlyPurchasedResponse>, response: Response<RecentlyPurchasedResponse>) {
                // A null body, such as from an error response, empties the list; tiles are marked
                // bought and labelled "Bought before".
                bought = response.body()?.data.orEmpty().map { p ->
                    TileItem(p.slug, p.name, p.smallImage ?: p.bigImage, section = "Bought before", bought = true)
                }
                refreshStrip()
            }
            // Network failures are ignored and the previous list stays.
            override fun onFailure(c: Call<RecentlyPurchasedResponse>, t: Throwable) {}
        })
    }

    private fun refreshStrip() {
        // Also guards async callbacks that land after the view is destroyed, before requireContext
        // is used.
        val v = view ?: return
        val b = bought
        val boughtKeys = b.map { it.slug }.toSet()
        // Example: bought slugs a, b, c and recent views b, d, e give recent d, e (b removed, at
        // most 10 kept), so items are a, b, c, d, e.
        val recent = RecentViews.all(requireContext())
            .filter { it.slug !in boughtKeys }
            .take(10)
            .map { TileItem(it.slug, it.name, it.image, section = "Recently viewed") }
        val items = b + recent
        v.findViewById<View>(R.id.homeStripSection).visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        v.findViewById<TextView>(R.id.homeStripTitle).text = when {
            b.isNotEmpty() && recent.isNotEmpty() -> "Buy again · Recently viewed"
            b.isNotEmpty() -> "Buy again"
            else -> "Recently viewed"
        }
        // Section labels are kept only when both groups are present; with one group they become
        // null and the title alone names the strip.
        strip.set(if (b.isEmpty() || recent.isEmpty()) items.map { it.copy(section = null) } else items)
    }

    private fun cache() = requireContext().getSharedPreferences("BinzoUICache", android.content.Context.MODE_PRIVATE)

    private fun showCachedSections() {
        // Without a stored blob nothing is drawn; a blob that fails to parse is ignored and the
        // sections stay empty.
        val blob = cache().getString("home_sections_v2", null) ?: return
        try {
            val s: List<Section> = Gson().fromJson(blob, object : TypeToken<List<Section>>() {}.type)
            renderSections(s)
        } catch (_: Exception) {}
    }

    /**
     * The first request only supplies the category list; products are fetched per chosen category
     * afterwards.
     */
    private fun loadSections(force: Boolean) {
        // Fetch the category list, then the products of each picked category.
        RetrofitClient.getInstance().getAllProducts(1, null, null, null)
            .enqueue(object : Callback<AllProductsResponse> {
                override fun onResponse(c: Call<AllProductsResponse>, response: Response<AllProductsResponse>) {
                    // Stops when the body is null, status is false, or the fragment is no longer
                    // added.
                    val cats = response.body()?.let { body ->
                        if (!body.status || !isAdded) return@let null
                        body.categories
                    } ?: return
                    // API names are trimmed and lowercased for matching; with duplicate names the
                    // last category wins.
                    val byName = cats.associateBy { it.name.trim().lowercase() }
                    // Names the API lacks are dropped, and picks keep sectionNames' order.
                    val picks = sectionNames.mapNotNull { byName[it.lowercase()] }
                    // Results are stored by position, so display order does not depend on which
                    // response arrives first.
                    val out = arrayOfNulls<Section>(picks.size)
                    // Retrofit delivers these callbacks on the Android main thread, so this
                    // counter is changed from one thread; with no picks no request is sent and
                    // nothing is rendered.
                    var pending = picks.size
                    for ((idx, cat) in picks.withIndex()) {
                        RetrofitClient.getInstance().getAllProducts(1, null, cat.id, null)
                            .enqueue(object : Callback<AllProductsResponse> {
                                override fun onResponse(c2: Call<AllProductsResponse>, r: Response<AllProductsResponse>) {
                                    out[idx] = Section(cat.id, cat.name, r.body()?.products?.data.orEmpty().take(10).map { p ->
                                        TileItem(p.slug, p.name, p.smallImage ?: p.bigImage)
                                    })
                                    // Every request, whether it succeeds or fails, decrements
                                    // once, so done runs exactly once after the last reply.
                                    if (--pending == 0) done()
                                }
                                override fun onFailure(c2: Call<AllProductsResponse>, t: Throwable) {
                                    // A failed category leaves its slot null, and done drops it.
                                    if (--pending == 0) done()
                                }
                                fun done() {
                                    if (!isAdded) return
                                    // Categories with no products are left out of both the cache
                                    // and the display.
                                    val sections = out.filterNotNull().filter { it.items.isNotEmpty() }
                                    // If every category came back empty, the cached sections
                                    // already shown stay and the cache is not overwritten.
                                    if (sections.isEmpty()) return
                                    // Stored under the key showCachedSections reads, so the next
                                    // launch draws these sections before the network returns.
                                    cache().edit().putString("home_sections_v2", Gson().toJson(sections)).apply()
                                    renderSections(sections)
                                }
                            })
                    }
                }
                override fun onFailure(c: Call<AllProductsResponse>, t: Throwable) {}
            })
    }

    private fun renderSections(sections: List<Section>) {
        val v = view ?: return
        val root = v.findViewById<LinearLayout>(R.id.homeSections) ?: return
        // Clearing first lets the cached render and later network renders replace each other
        // instead of stacking up.
        root.removeAllViews()
        for (s in sections) {
            val card = layoutInflater.inflate(R.layout.item_home_section, root, false)
            card.findViewById<TextView>(R.id.secTitle).text = s.name
            // The section's display name is passed to openShop, as the grid tiles do.
            card.findViewById<View>(R.id.secAll).setOnClickListener { main()?.openShop(s.name) }
            val list = card.findViewById<RecyclerView>(R.id.secList)
            list.adapter = TileAdapter(s.items)
            // Each list gets a decoration built from 12 dp, converted with Ui.dp.
            list.addItemDecoration(SpaceRight(Ui.dp(requireContext(), 12)))
            root.addView(card)
        }
    }

    /**
     * Serialized with Gson into the section cache, so renaming these properties changes the JSON
     * keys and older cached blobs will no longer map onto them.
     */
    data class Section(val catId: Int, val name: String, val items: List<TileItem>)
    /**
     * Holds one shortcut card: icon resource, title, subtitle and the activity started on click.
     */
    private data class Ex(val icon: Int, val title: String, val sub: String, val cls: Class<*>)
}
