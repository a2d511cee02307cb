/*
 * Checks the wallet screens reached from MainActivity: transaction history with paging, sorting
 * and search, recharge history with scroll paging and re-sorting, and the dashboard totals. Most
 * tests start MainActivity, click a drawer or menu entry, take the intent it started and build the
 * target activity from that intent, so the screen receives what the app itself passed. Each test
 * compares the rows against Shop.state, which setUp resets and signs in before every test.
 */
package com.valrono.app

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.valrono.app.Mh.texts
import com.valrono.app.Mh.untilValue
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

/** Jobs 27-29: transaction history, recharge history and the dashboard screen. */
@RunWith(RobolectricTestRunner::class)
class WalletHistoryTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val rina get() = Shop.state.accountByEmail("rina@example.com")!!
    /**
     * Recomputed on each read against the current state. The paging test asserts that rina has
     * more than ten of these in the seed.
     */
    private val rinaTxns get() = Shop.state.transactions.filter { it.accountId == rina.id }

    @Before fun setUp() {
        Shop.fresh()
        Shop.signIn()
    }

    /** Starts the main screen and opens the screen behind [click]; returns the intent it started. */
    private fun fromMain(click: (MainActivity) -> Unit): Intent {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(main)
        // Robolectric's nextStartedActivity removes the intent from the queue it reads, so each
        // call gives the next started activity or null; untilValue is handed that lookup.
        return untilValue("next screen") { shadowOf(main).nextStartedActivity }
    }

    private fun menuRow(main: MainActivity, title: String): View {
        val menu = main.findViewById<LinearLayout>(R.id.drawerMenu)
        // first throws NoSuchElementException when no menu row carries the given title, so a
        // renamed entry fails the test here.
        return (0 until menu.childCount).map { menu.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.menuTitle).text == title }
    }

    @Test fun walletInTheDrawerListsTransactions() {
        val intent = fromMain { it.findViewById<View>(R.id.drawerWallet).performClick() }
        val a = Robolectric.buildActivity(TransactionHistoryActivity::class.java, intent).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.rvTransactions)
        val newest = rinaTxns.maxBy { it.createdAt }
        // Ten rows is one full page; row 0 is the newest because the route's default sort is
        // created_at descending.
        Shop.until("transactions") { rv.adapter!!.itemCount == 10 }
        assertEquals(newest.title, rv.texts(R.id.tvTitle)[0])
        assertEquals("BDT %.2f".format(newest.amount), rv.texts(R.id.tvAmount)[0])
    }

    @Test fun transactionsSearchSortAndPage() {
        val a = Robolectric.buildActivity(TransactionHistoryActivity::class.java).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.rvTransactions)
        val all = rinaTxns.size
        assertTrue("needs more than one page", all > 10)
        Shop.until("page 1") { rv.adapter!!.itemCount == 10 }

        // Scrolling to the last row loads the next page under it.
        rv.scrollToPosition(9)
        Shop.until("page 2") { rv.adapter!!.itemCount == all }

        // Sort: amount high to low.
        a.findViewById<Spinner>(R.id.spinnerSort).setSelection(2)
        // Sorting reloads from page 1, so the count drops back to ten and row 0 must hold the
        // largest amount.
        Shop.until("sorted") { rv.adapter!!.itemCount == 10 && rv.texts(R.id.tvAmount)[0] == "BDT %.2f".format(rinaTxns.maxOf { it.amount }) }
        val amounts = rv.texts(R.id.tvAmount).map { it.removePrefix("BDT ").toDouble() }
        assertEquals(amounts.sortedDescending(), amounts)

        // Search by the search key: only the wallet recharges are left, even when sent while the
        // list is still reloading.
        val recharges = rinaTxns.count { it.title.contains("recharge", true) }
        a.findViewById<EditText>(R.id.etSearch).apply {
            // The first action, sent with the field still empty, only starts a reload; the second
            // one carries the search key.
            onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            setText("recharge"); onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        }
        // The expected count checks titles only, while the route also matches ids and types, so it
        // assumes no other transaction matches that way.
        Shop.until("search") { rv.adapter!!.itemCount == recharges }
        assertTrue(rv.texts(R.id.tvTitle).all { it.contains("recharge", true) })
    }

    @Test fun rechargeHistoryFromTheMenuPagesOnScroll() {
        // Holds the state's monitor while seeding, so other code that synchronizes on Shop.state
        // doesn't see a half-added list.
        synchronized(Shop.state) {
            val card = Shop.state.payMethods.first { it.name == "Card" }
            // Amounts run from 100.00 to 106.00, one second apart starting a minute ago, so the
            // 106.00 recharge is the newest of them.
            repeat(7) { Shop.state.newRecharge(rina, card, 100.0 + it, at = Shop.state.now() - 60_000 + it * 1000L) }
        }
        val intent = fromMain { menuRow(it, "Recharge history").performClick() }
        val a = Robolectric.buildActivity(WalletRechargeActivity::class.java, intent).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.rvRecharges)
        // Three seeded recharges plus seven make ten; the route's default per_page of 8 gives
        // eight rows on page 1 and two on page 2.
        Shop.until("page 1") { rv.adapter!!.itemCount == 8 }
        assertEquals("Balance: 2500.00৳", a.findViewById<TextView>(R.id.tvWalletBalance).text.toString())
        val newest = Shop.state.recharges.last()
        // The default sort is created_at descending, so the last created recharge leads the list.
        assertEquals(listOf("Card · #${newest.id}", "106.00 BDT", "Pending"),
            listOf(rv.texts(R.id.tvTitle)[0], rv.texts(R.id.tvAmount)[0], rv.texts(R.id.tvStatus)[0]))

        // Reaching the bottom of the page loads the remaining two.
        val scroll = a.findViewById<NestedScrollView>(R.id.nestedScrollView)
        Shop.settle(100)
        // Scrolls so the bottom of the content meets the bottom of the view, which is the position
        // that loads the next page.
        scroll.scrollTo(0, scroll.getChildAt(0).measuredHeight - scroll.measuredHeight)
        Shop.until("page 2") { rv.adapter!!.itemCount == 10 }
        // Row 9 is the oldest of the ten, the recharge with id 1.
        assertEquals("uddoktapay · #1", rv.texts(R.id.tvTitle)[9])

        // Sorting asks the server again from page 1.
        a.findViewById<View>(R.id.tvSort).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(null, 2, it.getItemIdAtPosition(2)) }
        // Re-sorting returns to page 1, so the count goes back to eight; dialog item 2 puts the
        // 3000.00 recharge first.
        Shop.until("sorted") { rv.adapter!!.itemCount == 8 && rv.texts(R.id.tvAmount)[0] == "3000.00 BDT" }
    }

    @Test fun dashboardFromTheMenuShowsTotalsAndRecentTransactions() {
        val intent = fromMain { menuRow(it, "Dashboard").performClick() }
        val a: AppCompatActivity = Robolectric.buildActivity(DashboardActivity::class.java, intent).setup().get()
        fun t(id: Int) = a.findViewById<TextView>(id).text.toString()
        // The wallet text is the only wait used for the dashboard data; the other fields are read
        // right after it.
        Shop.until("dashboard") { t(R.id.tvWallet) == "BDT 2500.00" }
        // total_orders counts all of rina's orders, dead statuses included, while the expense
        // total leaves those out.
        assertEquals(Shop.state.orders.count { it.accountId == rina.id }.toString(), t(R.id.tvTotalOrder))
        assertTrue(t(R.id.tvExpense).matches(Regex("BDT \\d+\\.\\d\\d")))
        val rv = a.findViewById<RecyclerView>(R.id.rvTransactions)
        // The dashboard route sends only the five newest transactions.
        assertEquals(5, rv.adapter!!.itemCount)
        assertEquals(rinaTxns.maxBy { it.createdAt }.title, rv.texts(R.id.tvTitle)[0])
        assertEquals(View.GONE, a.findViewById<View>(R.id.layoutNoResult).visibility)
    }
}
