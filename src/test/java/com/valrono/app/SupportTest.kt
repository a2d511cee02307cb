/*
 * Drives the support screens under Robolectric and checks both what they show and what was stored
 * in Shop.state. Each test resets the shop and signs in, then opens SupportActivity or
 * TicketChatActivity and acts on its views. Results are awaited through Shop.until conditions on
 * adapter counts or stored tickets rather than read at once. The bottom-sheet pickers are reached
 * through the latest dialog ShadowDialog reports, so a picker has to be opened right before it is
 * read.
 */
package com.valrono.app

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.valrono.app.Mh.row
import com.valrono.app.Mh.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 30: support tickets, their history and chat, and TicketChatActivity. */
@RunWith(RobolectricTestRunner::class)
class SupportTest {

    /**
     * A getter, not a stored value: each read looks the account up in the current Shop.state, so
     * after Shop.fresh() in setUp it never points into an earlier test's data.
     */
    private val rina get() = Shop.state.accountByEmail("rina@example.com")!!
    /**
     * Recomputed on every read as well. The seed gives rina three tickets (the refused-ticket test
     * asserts 3 after its failed submits), so one created ticket makes four.
     */
    private val rinaTickets get() = Shop.state.tickets.filter { it.accountId == rina.id }

    /**
     * Every test starts from fresh shop data and a signed-in session, so ticket counts and seeded
     * statuses don't carry over between tests.
     */
    @Before fun setUp() { Shop.fresh(); Shop.signIn() }

    private fun open(): SupportActivity {
        val a = Robolectric.buildActivity(SupportActivity::class.java).setup().get()
        // The email field filling in is taken as the sign that profile and tickets have loaded;
        // later steps read the prefilled contact fields and the history list.
        Shop.until("profile and tickets") { a.findViewById<EditText>(R.id.etEmail).text.isNotEmpty() }
        return a
    }

    /** Picks [option] in the selection sheet that [opener] opens. */
    private fun pick(opener: View, option: String) {
        opener.performClick()
        // The sheet is whatever dialog opened last, which is why the click on the opener has to
        // come first.
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val rv = sheet.findViewById<RecyclerView>(R.id.rvSelectionOptions)!!
        // indexOf finds the option's row among the text1 labels; a label that isn't in the sheet
        // gives -1, which is passed to row as is.
        rv.row(rv.texts(android.R.id.text1).indexOf(option)).performClick()
    }

    /**
     * Reads each chat row's message by position: the row, then its first child layout, then that
     * layout's second child as a TextView. Any change to the chat row layout makes these casts
     * fail.
     */
    private fun chatTexts(rv: RecyclerView) = (0 until rv.adapter!!.itemCount).map {
        ((rv.row(it) as LinearLayout).getChildAt(0) as LinearLayout).getChildAt(1).let { v -> (v as TextView).text.toString() }
    }

    @Test fun newTicketAppearsInHistoryAndTakesAReplyInItsChat() {
        val a = open()
        assertEquals("rina@example.com", a.findViewById<EditText>(R.id.etEmail).text.toString())
        assertEquals("+8801711000001", a.findViewById<EditText>(R.id.etWhatsapp).text.toString())
        pick(a.findViewById(R.id.btnSelectSubject), "Payment Problem")
        assertEquals("Payment Problem", a.findViewById<TextView>(R.id.tvSelectedSubject).text.toString())
        a.findViewById<EditText>(R.id.etDetails).setText("My recharge #3 was charged twice.")
        a.findViewById<View>(R.id.btnSubmit).performClick()

        val rv = a.findViewById<RecyclerView>(R.id.rvTickets)
        // Waits on both the stored tickets and the adapter, so the history list has been reloaded
        // after the ticket was saved.
        Shop.until("ticket in history") { rinaTickets.size == 4 && rv.adapter?.itemCount == 4 }
        assertEquals("Ticket Created Successfully!", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.layoutHistory).visibility)
        val t = rinaTickets.last()
        assertEquals(listOf("Payment Problem", "My recharge #3 was charged twice.", "rina@example.com"), listOf(t.subject, t.details, t.email))
        // Row 0 is the new ticket because the tickets route sorts by creation time, newest first.
        assertEquals(listOf("Payment Problem", "ID: #${t.number}", "Pending"),
            listOf(rv.texts(R.id.tvSubject)[0], rv.texts(R.id.tvTicketId)[0], rv.texts(R.id.tvStatus)[0]))

        // Its chat sheet: the details first, then the reply once the server has it.
        rv.row(0).performClick()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val chat = sheet.findViewById<RecyclerView>(R.id.rvChatMessages)!!
        // A new ticket has no replies yet, so its chat holds only the details row.
        Shop.until("chat") { chat.adapter!!.itemCount == 1 }
        assertEquals("Ticket #${t.number}", sheet.findViewById<TextView>(R.id.tvChatTitle)!!.text.toString())
        sheet.findViewById<EditText>(R.id.etChatReply)!!.setText("Any news?")
        sheet.findViewById<View>(R.id.btnSendReply)!!.performClick()
        Shop.until("reply") { chat.adapter!!.itemCount == 2 }
        assertEquals(listOf("My recharge #3 was charged twice.", "Any news?"), chatTexts(chat))
        // Reads the reply back from the stored ticket t, which shows it reached the shop state and
        // was not only drawn.
        assertEquals("Any news?", t.replies.single().text)
    }

    @Test fun ticketWithoutSubjectDetailsOrOrderIsRefused() {
        val a = open()
        val details = a.findViewById<EditText>(R.id.etDetails)
        val submit = a.findViewById<View>(R.id.btnSubmit)
        details.setText("Something is wrong")
        // No subject picked yet, so the submit is refused.
        submit.performClick()
        assertEquals("Please fill all required fields", ShadowToast.getTextOfLatestToast())
        pick(a.findViewById(R.id.btnSelectSubject), "Order Problem")
        // Blank details count as empty, so the same message appears again.
        details.setText("   ")
        submit.performClick()
        assertEquals("Please fill all required fields", ShadowToast.getTextOfLatestToast())
        details.setText("Codes missing")
        submit.performClick()
        // An order-related subject also needs an order picked in the extra field.
        assertEquals("Please select an order", ShadowToast.getTextOfLatestToast())
        // Gives any request time to arrive before the count check, which shows none of the three
        // refused submits created a ticket.
        Shop.settle(300)
        assertEquals(3, rinaTickets.size)

        // With an order picked, the ticket carries it.
        val order = Shop.state.ordersOf(rina).first()
        // Picking Order Problem adds fields to this container; child 1 is taken as the order
        // dropdown that opens the selection sheet.
        val dropdown = a.findViewById<LinearLayout>(R.id.dynamicFieldsContainer).getChildAt(1)
        dropdown.performClick()
        val options = (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<RecyclerView>(R.id.rvSelectionOptions)!!
        // Order options are labelled "#<id> - ..."; the label found here is also the text the
        // ticket details must end with.
        val label = options.texts(android.R.id.text1).first { it.startsWith("#${order.id} - ") }
        options.row(options.texts(android.R.id.text1).indexOf(label)).performClick()
        submit.performClick()
        Shop.until("ticket") { rinaTickets.size == 4 }
        assertEquals(order.id, rinaTickets.last().orderId)
        assertTrue(rinaTickets.last().details.endsWith("Extra Info:\nOrder No: $label"))
    }

    @Test fun ticketChatByIdShowsTheThreadAndSendsAReply() {
        // The seed gives rina a Processing ticket whose thread holds its details and one admin
        // reply, so two rows show before the send and three after.
        val open = rinaTickets.first { it.status == "Processing" }
        val a = Robolectric.buildActivity(TicketChatActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), TicketChatActivity::class.java).putExtra("TICKET_ID", open.id)).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.rvChat)
        Shop.until("thread") { rv.adapter!!.itemCount == 2 }
        assertEquals("Ticket #${open.number}", a.findViewById<TextView>(R.id.tvTicketTitle).text.toString())
        assertEquals("Payment Problem • Processing", a.findViewById<TextView>(R.id.tvTicketStatus).text.toString())
        a.findViewById<EditText>(R.id.etReply).setText("Thanks, waiting.")
        a.findViewById<View>(R.id.btnSend).performClick()
        Shop.until("reply") { rv.adapter!!.itemCount == 3 }
        assertEquals(listOf(open.details, "We are checking this with the gateway.", "Thanks, waiting."), chatTexts(rv))

        // A resolved ticket has no reply box.
        val done = rinaTickets.first { it.status == "Resolved" }
        val b = Robolectric.buildActivity(TicketChatActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), TicketChatActivity::class.java).putExtra("TICKET_ID", done.id)).setup().get()
        // A resolved ticket's reply area is hidden; separately, the replies route refuses replies
        // to a ticket with status Resolved with a 422.
        Shop.until("resolved") { b.findViewById<View>(R.id.bottomInputArea).visibility == View.GONE }
    }
}
