/*
 * Tests the notifications screen against the stub server: the first page of ten, opening one
 * notice into a sheet, read-all, paging on scroll with a failed page asked for again, and the
 * once-a-day permission prompt. The expected list is computed from the stub's own notices for the
 * signed-in account, newest first, so each assertion compares the screen with what the server
 * holds. Rows are read through Mh.row, which binds any adapter position without scrolling.
 */
package com.valrono.app

import android.Manifest
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.valrono.app.Mh.row
import com.valrono.app.Mh.texts
import com.valrono.stub.Notice
import com.valrono.stub.StubServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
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

/** Job 31: the notification list, opening one, read-all, paging and the permission prompt. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    /**
     * A getter, so each read looks the account up in the stub state as it is after Shop.fresh.
     */
    private val rina get() = Shop.state.accountByEmail("rina@example.com")!!
    /**
     * Sorted by createdAt, then by id as an Int for equal times, both descending, so the list
     * matches the order the screen shows.
     */
    private val notices get() = Shop.state.notifications.filter { it.accountId == rina.id }
        .sortedWith(compareByDescending<Notice> { it.createdAt }.thenByDescending { it.id.toInt() })

    @Before fun setUp() { Shop.fresh(); Shop.signIn() }

    /**
     * True for each row whose unread dot is visible, in list order.
     */
    private fun dots(rv: RecyclerView) = (0 until rv.adapter!!.itemCount).map { rv.row(it).findViewById<View>(R.id.viewDot).visibility == View.VISIBLE }

    @Test fun openingOneMarksItReadAndReadAllClearsTheUnreadCount() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val a = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.recyclerView)
        // Only the first ten are on page one; unread counts the whole list, so the later check can
        // see exactly one notice change.
        val firstPage = notices.take(10)
        val unread = notices.count { !it.read }
        Shop.until("list") { rv.adapter!!.itemCount == 10 }
        val newest = notices.first()
        assertEquals(firstPage.map { it.title }, rv.texts(R.id.tvTitle))
        assertEquals(firstPage.map { !it.read }, dots(rv))
        // The main screen's unread count is compared with the unread notices of the first page,
        // not of the whole list.
        assertEquals(firstPage.count { !it.read }, main.unreadCount())
        // At least two unread are needed, so one can be opened and some are still left for
        // read-all.
        assertTrue(main.unreadCount() >= 2)

        // Opening one shows it in a sheet and marks it read on the server.
        rv.row(0).performClick()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertEquals("Weekend offer: use #GAMER15", sheet.findViewById<TextView>(R.id.tvDialogTitle)!!.text.toString())
        assertEquals("15% off game top-ups this weekend.", sheet.findViewById<TextView>(R.id.tvDialogMessage)!!.text.toString())
        // newest is the stub's own object, so its read flag turns true once the server has handled
        // the request.
        Shop.until("marked read") { newest.read }
        assertEquals(unread - 1, notices.count { !it.read })

        a.findViewById<View>(R.id.btnMarkAllRead).performClick()
        // Read-all reloads the list: the wait needs every notice read on the server, the list back
        // at ten rows and no dot showing.
        Shop.until("all read, list reloaded") { notices.none { !it.read } && rv.adapter!!.itemCount == 10 && dots(rv).none { it } }
        assertEquals(0, main.unreadCount())
    }

    @Test fun scrollingLoadsTheNextPages() {
        val a = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.recyclerView)
        val all = notices.map { it.title }
        // More than ten notices are needed, so at least one further page exists.
        assertTrue(all.size > 10)
        Shop.until("page 1") { rv.adapter!!.itemCount == 10 }
        // A page that fails to load is asked for again on the next scroll.
        StubServer.stop()
        // Scrolling to the last row asks for page two while the server is down; the toast shows
        // the failure was reported.
        try { rv.scrollToPosition(9); Shop.until("the failed page") { ShadowToast.getTextOfLatestToast() == "Network Error" } }
        finally { StubServer.start() }
        // Scrolling back to the top and down again must make the screen ask for the failed page
        // anew.
        rv.scrollToPosition(0); Shop.settle(100)
        // Each pass scrolls to the last loaded row and waits for the count to grow, until every
        // notice is in.
        while (rv.adapter!!.itemCount < all.size) {
            val n = rv.adapter!!.itemCount
            rv.scrollToPosition(n - 1)
            Shop.until("page after $n rows") { rv.adapter!!.itemCount > n }
        }
        // The full list must match in order, with no row lost or repeated across pages.
        assertEquals(all, rv.texts(R.id.tvTitle))
    }

    @Test fun permissionPromptAsksOnceADay() {
        // With the permission denied, the screen shows its own prompt on first open.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val a = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.btnTurnOn)!!.performClick()
        assertFalse(dialog.isShowing)
        // The runtime request must ask for exactly the notification permission, with request code
        // 901.
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(901, asked.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions)

        // A second open on the same day shows no new dialog, so the latest dialog shown is still
        // the first.
        Robolectric.buildActivity(NotificationsActivity::class.java).setup()
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }
}
