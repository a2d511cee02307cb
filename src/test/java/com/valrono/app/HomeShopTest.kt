/*
 * Robolectric tests of MainActivity's home and shop pages, the standalone AllProductsActivity and
 * SearchActivity, run against StubServer and Shop.state. Pages are fetched by the tags
 * ViewPager2's FragmentStateAdapter gives its fragments. List contents are read by binding every
 * adapter item into a new view holder, so items not on screen are checked too. Tests edit
 * Shop.state while holding its monitor, then poll with Shop.until until the app shows the change.
 * Cached data in the "BinzoUICache" preferences is checked as well, including what a screen shows
 * before the network answers.
 */
package com.valrono.app

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.valrono.app.utils.RecentViews
import com.valrono.stub.CategoryRec
import com.valrono.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Home page, Shop page and the Search screen. */
@RunWith(RobolectricTestRunner::class)
class HomeShopTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        Shop.fresh()
        Shop.signIn()
    }

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * A null intent gives the default launch. Setup takes the activity through create, start and
     * resume.
     */
    private fun main(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    /**
     * "f" plus the position is ViewPager2's tag for a page fragment. requireView throws if that
     * page's view was never created.
     */
    private fun MainActivity.page(i: Int) = supportFragmentManager.findFragmentByTag("f$i")!!.requireView()

    /** Binds every item of a list and reads the text of [id] (and of [tag] when given). */
    @Suppress("UNCHECKED_CAST")
    private fun texts(rv: RecyclerView, id: Int, tag: Int? = null): List<String> {
        val a = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until a.itemCount).map { p ->
            val h = a.createViewHolder(rv, a.getItemViewType(p)); a.bindViewHolder(h, p)
            val t = h.itemView.findViewById<TextView>(id).text.toString()
            if (tag == null) t else t + "|" + h.itemView.findViewById<TextView>(tag).text
        }
    }
    /**
     * Returns null when no chip is checked.
     */
    private fun checkedChip(v: View) = v.findViewById<ChipGroup>(R.id.shopChips)
        .let { g -> g.findViewById<Chip>(g.checkedChipId)?.text?.toString() }

    @Test
    fun homeCategoryOpensShopFilteredAndExtrasPreselect() {
        val main = main().get()
        val shop = main.page(1)
        val grid = shop.findViewById<RecyclerView>(R.id.shopGrid)
        // Waits for all four products, so the filter below visibly narrows the grid.
        Shop.until("the catalog") { (grid.adapter?.itemCount ?: 0) == 4 }
        val cats = main.page(0).findViewById<ViewGroup>(R.id.homeCats)
        (0 until cats.childCount).map { cats.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.catName).text == "Gift card" }.performClick()
        // The home category tile switches the pager to the shop page.
        assertEquals(1, main.findViewById<ViewPager2>(R.id.mainPager).currentItem)
        Shop.until("the gift cards") { texts(grid, R.id.tileName) == listOf("Gamestore Wallet Code", "Tunewave Gift Card") }
        // The chip carries the category's full name, not the tile's short label.
        assertEquals("Payment and Gift Card", checkedChip(shop))

        // Another screen sends the user to a Shop category through the intent extras.
        val other = main(Intent(app, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_TAB, 1).putExtra(MainActivity.EXTRA_CATEGORY, "Game Topup")).get()
        // Gives the new activity time to apply the tab and category extras.
        idleFor(100)
        val g2 = other.page(1).findViewById<RecyclerView>(R.id.shopGrid)
        Shop.until("the games") { texts(g2, R.id.tileName) == listOf("Nova Arena Gems", "Pixel Royale Coins") }
        assertEquals(1, other.findViewById<ViewPager2>(R.id.mainPager).currentItem)
        assertEquals("Game Topup", checkedChip(other.page(1)))
    }

    @Test
    fun homeSectionsFollowTheirOwnOrderAndDropEmptyOnes() {
        synchronized(Shop.state) {
            // Reversing the category list and adding one with no products shows that section order
            // does not follow this list, and that empty categories get no section.
            Shop.state.categories.reverse()
            Shop.state.categories.add(CategoryRec(9, "License Key", null))
        }
        val main = main().get()
        val box = main.page(0).findViewById<LinearLayout>(R.id.homeSections)
        val titles = { (0 until box.childCount).map { box.getChildAt(it).findViewById<TextView>(R.id.secTitle).text.toString() } }
        Shop.until("the sections") { box.childCount > 0 }
        assertEquals(listOf("Game Topup", "Payment and Gift Card", "OTT And Subscription", "Streaming Apps"), titles())
        assertEquals(listOf("Nova Arena Gems", "Pixel Royale Coins"),
            texts(box.getChildAt(0).findViewById(R.id.secList), R.id.tileName))
        // The built sections are cached in preferences under "home_sections_v2".
        assertTrue(app.getSharedPreferences("BinzoUICache", Context.MODE_PRIVATE)
            .getString("home_sections_v2", "")!!.contains("Streaming Apps"))
        // "See all" opens Shop on that category.
        box.getChildAt(3).findViewById<View>(R.id.secAll).performClick()
        val grid = main.page(1).findViewById<RecyclerView>(R.id.shopGrid)
        Shop.until("the streaming apps") { texts(grid, R.id.tileName) == listOf("StreamBox Plus") }
    }

    @Test
    fun stripPutsBoughtFirstDropsViewedDuplicatesAndCapsThem() {
        for (i in 1..11) RecentViews.add(app, "p$i", "Viewed $i", null)
        // Flixly Premium is also a bought product, so its viewed entry is dropped as a duplicate.
        RecentViews.add(app, "flixly-premium", "Flixly Premium", null)
        val main = main().get()
        val home = main.page(0)
        val strip = home.findViewById<RecyclerView>(R.id.homeStrip)
        // Worked: 12 viewed entries lose the duplicate, leaving p11 to p1. The strip shows 5
        // bought and then 10 viewed, p11 down to p2, for 15, so p1 is cut.
        Shop.until("the bought items") { (strip.adapter?.itemCount ?: 0) == 15 }
        val bought = listOf("Nova Arena Gems", "StreamBox Plus", "Flixly Premium", "Pixel Royale Coins", "Tunewave Gift Card")
        assertEquals(bought.map { "$it|Bought before" } + (11 downTo 2).map { "Viewed $it|Recently viewed" },
            texts(strip, R.id.stripName, R.id.stripTag))
        assertEquals("Buy again · Recently viewed", home.findViewById<TextView>(R.id.homeStripTitle).text.toString())
    }

    @Test
    fun recentViewsKeepTheNewestTwelveWithoutRepeats() {
        // Only s1 has no image; s2 to s14 get "/img/<i>.png".
        for (i in 1..14) RecentViews.add(app, "s$i", "N$i", if (i == 1) null else "/img/$i.png")
        // Re-adding s10 moves it to the front and replaces its name and image outright.
        RecentViews.add(app, "s10", "N10 again", null)
        val all = RecentViews.all(app)
        // Worked: of 14 slugs plus the repeat, the newest twelve are kept: s10, then s14 to s11,
        // then s9 to s3. s1 and s2 are dropped.
        assertEquals(listOf("s10", "s14", "s13", "s12", "s11", "s9", "s8", "s7", "s6", "s5", "s4", "s3"), all.map { it.slug })
        assertEquals("N10 again", all[0].name)
        assertEquals("/img/14.png", all[1].image)
        assertEquals(null, all[0].image)
    }

    @Test
    fun bellDotPullToRefreshAndExclusiveTiles() {
        val c = main()
        val main = c.get()
        val home = main.page(0)
        // Waits for the dashboard before reading the bell.
        Shop.until("the dashboard") { main.dash != null }
        assertEquals(View.GONE, home.findViewById<View>(R.id.homeBellDot).visibility)
        // Writes a cached notification list holding one unread item.
        app.getSharedPreferences("BinzoUICache", Context.MODE_PRIVATE).edit().putString("cached_notifications_data",
            """{"status":true,"data":{"data":[{"id":"1","read":false}]}}""").commit()
        // The bell dot is refreshed from the cache on resume.
        c.pause().resume()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.homeBellDot).visibility)
        // The resume's own dashboard load lands first, so its older balance can't follow the refresh's.
        Shop.settle()

        synchronized(Shop.state) { Shop.state.accountByEmail("rina@example.com")!!.balance = 77.0 }
        val refresh = home.findViewById<SwipeRefreshLayout>(R.id.homeRefresh)
        // setRefreshing does not call the refresh listener, so the private listener is fetched by
        // reflection and called as a swipe would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        refresh.isRefreshing = true
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The refresh reloads the dashboard, so the new balance shows.
        Shop.until("the new balance") { home.findViewById<TextView>(R.id.homeBalance).text == "৳ 77.00" }
        // 1300 ms later the spinner has stopped.
        idleFor(1300)
        assertTrue(!refresh.isRefreshing)

        val ex = home.findViewById<ViewGroup>(R.id.homeExclusive)
        // Each exclusive tile starts its own activity; the intents are taken in tile order.
        val opened = (0 until ex.childCount).map {
            ex.getChildAt(it).performClick()
            shadowOf(main).nextStartedActivity.component!!.shortClassName.removePrefix(".")
        }
        assertEquals(listOf("BnResellerActivity", "BnPointsActivity", "RedeemGiftCardActivity", "SupportActivity"), opened)
    }

    @Test
    fun shopSearchesAfterThePauseSortsPagesAndCaches() {
        val main = main().get()
        val shop = main.page(1)
        val grid = shop.findViewById<RecyclerView>(R.id.shopGrid)
        Shop.until("the catalog") { (grid.adapter?.itemCount ?: 0) == 4 }
        // The first catalog page is cached in preferences; the equality check below proves later
        // actions leave it untouched.
        val cached = app.getSharedPreferences("BinzoUICache", Context.MODE_PRIVATE).getString("cached_all_products", null)!!
        assertTrue(cached.contains("Nova Arena Gems"))

        // Next page on scroll.
        grid.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 320, 200)
        grid.scrollBy(0, 50)
        Shop.until("page 2") { grid.adapter!!.itemCount == 6 }

        // Search waits for the typing pause.
        shop.findViewById<EditText>(R.id.shopSearch).setText("tune")
        // 300 ms after typing, the grid still holds 6, so the query has not run yet. The 450 ms
        // idle that follows lets it run.
        Shop.settle(300)
        assertEquals(6, grid.adapter!!.itemCount)
        idleFor(450)
        Shop.until("the search") { texts(grid, R.id.tileName) == listOf("Tunewave Gift Card") }
        // Clearing the search goes back to the first page of 4, not the 6 paged in before.
        shop.findViewById<View>(R.id.shopClear).performClick()
        idleFor(150)
        Shop.until("all again") { grid.adapter!!.itemCount == 4 }

        // Sort sheet.
        shop.findViewById<View>(R.id.shopSort).performClick()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        // Climbs three parents from the first menu title to reach the list of sort options. Child
        // 0 is skipped when matching.
        val box = sheet.findViewById<View>(R.id.menuTitle)!!.parent.parent.parent as LinearLayout
        (1 until box.childCount).map { box.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.menuTitle).text == "Name Z–A" }.performClick()
        // With names Z–A, Tunewave Gift Card comes first.
        Shop.until("sorted") { texts(grid, R.id.tileName).firstOrNull() == "Tunewave Gift Card" }
        // The sort button's label shows the chosen sort.
        assertEquals("Name Z–A", shop.findViewById<TextView>(R.id.shopSort).text.toString())
        assertEquals(cached, app.getSharedPreferences("BinzoUICache", Context.MODE_PRIVATE).getString("cached_all_products", null))

        // The standalone Shop shows the cached catalog before the network answers.
        synchronized(Shop.state) { Shop.state.catalogPageSize = 2 }
        // Created and started but not resumed: the cached catalog of 4 is already shown.
        val standalone = Robolectric.buildActivity(AllProductsActivity::class.java).create().start()
        val g2 = standalone.get().findViewById<RecyclerView>(R.id.shopGrid)
        assertEquals(4, g2.adapter!!.itemCount)
        standalone.resume().visible()
        // Once resumed, the live first page of 2 replaces the cached list.
        Shop.until("the live catalog") { g2.adapter!!.itemCount == 2 }
    }

    @Test
    fun searchScreenFindsProductsAndKeepsRecentSearches() {
        val main = main().get()
        main.page(0).findViewById<View>(R.id.homeSearch).performClick()
        // The home search box starts SearchActivity, which is built from that intent.
        val search = Robolectric.buildActivity(SearchActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val input = search.findViewById<EditText>(R.id.etSearchKeyword)
        val results = search.findViewById<RecyclerView>(R.id.searchResults)
        // The search runs only after a typing pause, hence the 350 ms idle after each query.
        input.setText("nova"); idleFor(350)
        Shop.until("the results") { results.visibility == View.VISIBLE }
        assertEquals(listOf("Nova Arena Gems"), texts(results, R.id.tileName))
        // a new query whose first page fails leaves none of the old results to page on from
        StubServer.stop()
        try { input.setText("gems"); idleFor(350); Shop.until("the failed search") { ShadowToast.getTextOfLatestToast() == "No internet. Try again." } }
        finally { StubServer.start() }
        assertEquals(0, results.adapter!!.itemCount)
        input.setText("zzz"); idleFor(350)
        Shop.until("nothing found") { search.findViewById<View>(R.id.searchEmpty).visibility == View.VISIBLE }
        // The empty-state title quotes the query inside curly quotes.
        assertEquals("Nothing found for “zzz”", search.findViewById<TextView>(R.id.searchEmptyTitle).text.toString())
        input.setText("")
        // An empty query shows the idle view with recent and popular chips.
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.searchIdle).visibility)
        val recent = search.findViewById<ChipGroup>(R.id.recentChips)
        // Only "nova", which returned results, is kept as a recent search; the failed "gems" and
        // the empty "zzz" are not.
        assertEquals(listOf("nova"), (0 until recent.childCount).map { (recent.getChildAt(it) as Chip).text.toString() })
        val popular = search.findViewById<ChipGroup>(R.id.popularChips)
        // Popular chips include category names such as "Streaming Apps".
        assertTrue((0 until popular.childCount).any { (popular.getChildAt(it) as Chip).text == "Streaming Apps" })
    }
}
