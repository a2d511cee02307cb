/*
 * Drives the Orders page and the order details screen through Robolectric against the stub shop.
 * Each page test opens MyOrdersActivity, follows its hand-over to MainActivity, waits for the
 * pager to reach index 2 and then reads order cards from that page's fragment view. setUp reseeds
 * the stub and saves a session before every test, so expected orders are read back from Shop.state
 * rather than fixed in the test. The tests cover paging ten orders at a time, pull to refresh, the
 * page-one cache kept for offline use, and the details screen's timeline, voucher codes and
 * support link.
 */
package com.valrono.app

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.Gson
import com.valrono.app.BuyingKit.app
import com.valrono.app.BuyingKit.click
import com.valrono.app.BuyingKit.latestDialog
import com.valrono.app.BuyingKit.next
import com.valrono.app.BuyingKit.row
import com.valrono.app.BuyingKit.text
import com.valrono.app.api.OrderListResponse
import com.valrono.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 25: the Orders page (reached by MyOrdersActivity) and order details. */
@RunWith(RobolectricTestRunner::class)
class OrdersPageTest {
    /**
     * fresh must run before signIn, because signIn looks the account up in the state that fresh
     * has just reseeded.
     */
    @Before fun setUp() { Shop.fresh(); Shop.signIn() }

    /**
     * This is a getter, so it is recomputed on each read and sees changes a test makes to the
     * state. The tests treat its first element as the order drawn on top of the list.
     */
    private val rinasOrders get() = Shop.state.ordersOf(Shop.state.accountByEmail("rina@example.com")!!)

    /** MyOrdersActivity hands over to the main screen, which turns to the Orders page. */
    private fun ordersPage(): Pair<MainActivity, View> {
        val my = Robolectric.buildActivity(MyOrdersActivity::class.java).setup().get()
        val main = next(my, MainActivity::class.java)
        // Shop.until runs the main looper until the pager's index is 2, so the page's fragment has
        // been created before it is looked up.
        Shop.until("orders page") { main.findViewById<ViewPager2>(R.id.mainPager).currentItem == 2 }
        // ViewPager2's FragmentStateAdapter tags each page fragment "f" plus its item id, so this
        // finds the fragment at index 2.
        return main to main.supportFragmentManager.findFragmentByTag("f2")!!.requireView()
    }

    private val View.list get() = findViewById<RecyclerView>(R.id.ordersList)
    /**
     * Scrolling first makes row i laid out, so it has a view to read even when it lies below the
     * visible area.
     */
    private fun View.card(i: Int) = list.run { scrollToPosition(i); row(i) }

    @Test
    fun myOrdersOpensTheOrdersPageThatPagesRefreshesAndOpensAnOrder() {
        val (main, page) = ordersPage()
        // The first load brings ten orders, which is the page size that the later cache check also
        // expects.
        Shop.until("page 1") { page.list.adapter!!.itemCount == 10 }
        val newest = rinasOrders.first()
        assertEquals(listOf(newest.id, "Processing"), listOf(page.card(0).text(R.id.tvOrderId), page.card(0).text(R.id.tvStatus)))
        // A large scroll reaches the end of the list and triggers the next page. Waiting for the
        // full count shows that all seeded orders fit into two pages.
        page.list.scrollBy(0, 20000)
        Shop.until("page 2") { page.list.adapter!!.itemCount == rinasOrders.size }

        // pull to refresh reloads page 1 with what the shop holds now
        synchronized(Shop.state) { Shop.state.deliverOrder(newest.id) }
        val refresh = page.findViewById<SwipeRefreshLayout>(R.id.ordersRefresh)
        // SwipeRefreshLayout keeps its listener in the private field mListener. Calling onRefresh
        // directly runs the same reload a pull gesture would, without simulating the touch.
        SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(refresh).let { (it as SwipeRefreshLayout.OnRefreshListener).onRefresh() }
        // The refresh drops back to ten rows, which is page one only, and the top card now shows
        // the status that deliverOrder just set.
        Shop.until("refreshed") { page.list.adapter!!.itemCount == 10 && page.card(0).text(R.id.tvStatus) == "Completed" }

        page.card(0).findViewById<View>(R.id.cardContainer).performClick()
        // Tapping a card starts OrderDetailsActivity from the main activity, and the order is
        // passed in the ORDER_ID extra.
        val details = shadowOf(main).nextStartedActivity
        assertEquals(OrderDetailsActivity::class.java.name to newest.id, details.component!!.className to details.getStringExtra("ORDER_ID"))
    }

    @Test
    fun ordersPageKeepsPageOneForOffline() {
        val (_, page) = ordersPage()
        Shop.until("page 1") { page.list.adapter!!.itemCount == 10 }
        page.list.scrollBy(0, 20000)
        Shop.until("page 2") { page.list.adapter!!.itemCount == rinasOrders.size }
        // The cache holds page one only, even after page two has loaded, so currentPage stays 1
        // with ten entries.
        val cached = Gson().fromJson(app.getSharedPreferences("BinzoUICache", 0).getString("cached_orders_data", null), OrderListResponse::class.java)
        assertEquals(listOf(1, 10), listOf(cached.currentPage, cached.data.size))

        // The try/finally restarts the stub so that later tests find it running even if an
        // assertion here fails.
        StubServer.stop()
        try {
            val (_, offline) = ordersPage()
            Shop.settle(2500) // the failed reloads come back
            // Offline, the list shows exactly the cached first ten order ids, in the same order as
            // the shop holds them.
            assertEquals(rinasOrders.take(10).map { it.id }, (0 until offline.list.adapter!!.itemCount).map { offline.card(it).text(R.id.tvOrderId) })
        } finally { StubServer.start() }
    }

    @Test
    fun orderDetailsShowTheTimelineCodesAndSupport() {
        // This picks the seeded order whose variant id is 2011. Its product and variant names and
        // its single voucher code are what the assertions below expect.
        val order = rinasOrders.first { it.variant.id == 2011 }
        val d = Robolectric.buildActivity(OrderDetailsActivity::class.java,
            Intent(app, OrderDetailsActivity::class.java).putExtra("ORDER_ID", order.id)).setup().get()
        val timeline = d.findViewById<LinearLayout>(R.id.timelineContainer)
        // The timeline rows are added after the details call returns, so a non-empty container
        // means the screen has loaded.
        Shop.until("details") { timeline.childCount > 0 }
        assertEquals(listOf(order.id, "Completed", "Pixel Royale Coins", "Coin Voucher – 60 Coins"),
            listOf(R.id.tvOrderId, R.id.tvStatus, R.id.tvProductName, R.id.tvVariantName).map { d.text(it) })
        // There is one timeline row per entry of the order's timeline, in the same order.
        assertEquals(order.timeline.map { it.first }, timeline.children.map { it.text(R.id.tvTimelineStatus) }.toList())
        // The last row's connector line is hidden with INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, timeline.children.last().findViewById<View>(R.id.viewTimelineLine).visibility)

        val codes = d.findViewById<LinearLayout>(R.id.voucherContainer)
        // Each code gets one numbered button, so an order with one code shows "#1" only.
        assertEquals(listOf("Show 60 Coins #1"), codes.children.map { (it as android.widget.TextView).text.toString() }.toList())
        codes.getChildAt(0).performClick()
        // Tapping the button opens a dialog that shows the code itself.
        assertEquals(order.codes.single(), latestDialog()!!.text(R.id.dialogContent))
        latestDialog()!!.dismiss()

        d.click(R.id.odHelp)
        // The help button starts SupportActivity.
        assertEquals(SupportActivity::class.java.name, shadowOf(d).nextStartedActivity.component!!.className)
    }
}
