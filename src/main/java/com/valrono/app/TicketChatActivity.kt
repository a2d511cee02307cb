/*
 * Shows one support ticket as a chat thread and lets the user post replies. onCreate reads the
 * ticket id, binds the views and loads the thread; fetchChat rebuilds the shared chatList from the
 * server and refreshes the list; sendReply posts text and, on success, calls fetchChat again.
 * ChatAdapter reads chatList directly, so every change to the list is followed by a notify call on
 * the main thread.
 */
package com.valrono.app

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valrono.app.api.CommonResponse
import com.valrono.app.api.RetrofitClient
import com.valrono.app.api.TicketDetailResponse
import com.valrono.app.api.TicketReplyModel
import com.valrono.app.utils.bzHex
import com.valrono.app.utils.Ui

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Retrofit delivers Android callbacks on the main thread, which lets both callbacks change views
 * and chatList without extra thread switching.
 */
class TicketChatActivity : AppCompatActivity() {

    /**
     * Stays 0 when the launching intent has no TICKET_ID extra, and the requests are still sent
     * with that 0.
     */
    private var ticketId = 0
    private lateinit var session: SessionManager

    private lateinit var tvTicketTitle: TextView
    private lateinit var tvTicketStatus: TextView
    private lateinit var rvChat: RecyclerView
    private lateinit var etReply: EditText
    private lateinit var btnSend: View
    private lateinit var progressBar: ProgressBar
    private lateinit var bottomInputArea: View

    /**
     * Owned by the activity and read by ChatAdapter; fetchChat clears and refills it on every
     * load, so it always mirrors the latest server response.
     */
    private val chatList = mutableListOf<TicketReplyModel>()
    private lateinit var adapter: ChatAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ticket_chat)

        Ui.unifyHeader(this)
        session = SessionManager(this)
        // Must be read before fetchChat, because both requests send this id.
        ticketId = intent.getIntExtra("TICKET_ID", 0)

        initViews()
        // initViews has to run first: fetchChat and the send listener use lateinit views that
        // would throw if still unassigned.
        fetchChat()

        btnSend.setOnClickListener { sendReply() }
    }

    private fun initViews() {
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        tvTicketTitle = findViewById(R.id.tvTicketTitle)
        tvTicketStatus = findViewById(R.id.tvTicketStatus)
        rvChat = findViewById(R.id.rvChat)
        etReply = findViewById(R.id.etReply)
        btnSend = findViewById(R.id.btnSend)
        progressBar = findViewById(R.id.progressBar)
        bottomInputArea = findViewById(R.id.bottomInputArea)

        // The adapter starts empty, and fetchChat fills chatList and then notifies it.
        adapter = ChatAdapter()
        val lm = LinearLayoutManager(this)
        lm.stackFromEnd = true // Keep scrolled to the bottom
        rvChat.layoutManager = lm
        rvChat.adapter = adapter
    }

    private fun fetchChat() {
        progressBar.visibility = View.VISIBLE
        val token = "Bearer ${session.getAuthToken()}"

        // Runs asynchronously; the progress bar set just above is hidden in both callbacks.
        RetrofitClient.getInstance().getTicketDetails(token, ticketId).enqueue(object : Callback<TicketDetailResponse> {
            override fun onResponse(call: Call<TicketDetailResponse>, response: Response<TicketDetailResponse>) {
                progressBar.visibility = View.GONE
                // The body must parse and carry status true; an HTTP error or status false leaves
                // the current list and header unchanged.
                if (response.isSuccessful && response.body()?.status == true) {
                    val ticket = response.body()!!.ticket

                    tvTicketTitle.text = "Ticket #${ticket.ticket_id}"
                    tvTicketStatus.text = "${ticket.subject} • ${ticket.status}"

                    // The list is cleared before it is refilled, so reloading after a send does
                    // not duplicate earlier messages.
                    chatList.clear()

                    // Turn the original ticket details into the first message
                    val firstMsg = TicketReplyModel(0, ticket.details, 0, ticket.formatted_date)
                    chatList.add(firstMsg)

                    // Add following replies
                    chatList.addAll(ticket.replies)

                    adapter.notifyDataSetChanged()
                    // With the opening message plus 3 replies, chatList has 4 items and this
                    // scrolls to index 3, the newest reply.
                    rvChat.scrollToPosition(chatList.size - 1)

                    // Lock input if resolved
                    if (ticket.status == "Resolved") {
                        bottomInputArea.visibility = View.GONE
                    }
                }
            }
            override fun onFailure(call: Call<TicketDetailResponse>, t: Throwable) {
                progressBar.visibility = View.GONE
            }
        })
    }

    /**
     * Blank or whitespace-only input sends nothing; trimming "  hi " sends "hi".
     */
    private fun sendReply() {
        val msg = etReply.text.toString().trim()
        if (msg.isEmpty()) return

        // Kept disabled until a callback runs, so repeated taps cannot post the same text twice
        // while a request is in flight.
        btnSend.isEnabled = false
        val token = "Bearer ${session.getAuthToken()}"

        RetrofitClient.getInstance().replyTicket(token, ticketId, msg).enqueue(object : Callback<CommonResponse> {
            override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
                // Re-enabled before checking the result, so the user can retry after a rejected
                // reply.
                btnSend.isEnabled = true
                if (response.isSuccessful && response.body()?.status == true) {
                    etReply.setText("")
                    // Reload chat to show the new sent message
                    fetchChat()
                } else {
                    Toast.makeText(this@TicketChatActivity, "Failed to send message", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                btnSend.isEnabled = true
            }
        })
    }

    // --- Chat Bubble Adapter ---
    inner class ChatAdapter : RecyclerView.Adapter<ChatAdapter.VH>() {

        /**
         * The casts depend on onCreateViewHolder's child order: bubble at index 0 of the row, then
         * sender, message and time at indexes 0, 1 and 2 of the bubble.
         */
        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            val container: LinearLayout = view as LinearLayout
            val msgBubble: LinearLayout = container.getChildAt(0) as LinearLayout
            val tvSender: TextView = msgBubble.getChildAt(0) as TextView
            val tvMsg: TextView = msgBubble.getChildAt(1) as TextView
            val tvTime: TextView = msgBubble.getChildAt(2) as TextView
        }

        /**
         * Builds the row in code rather than inflating XML; the padding values are raw pixels, not
         * dp.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val container = LinearLayout(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                orientation = LinearLayout.HORIZONTAL
                // Both branches of onBindViewHolder set this row's gravity, which decides whether
                // the bubble sits at the start or the end.
                setPadding(0, 8, 0, 8)
            }

            val msgBubble = LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(35, 25, 35, 25)
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    // With weight 0 and WRAP_CONTENT, the bubble takes only the width its text
                    // needs, so the gravity of the row can move it.
                    weight = 0f
                }
            }

            val tvSender = TextView(parent.context).apply {
                textSize = 10f
                setTypeface(null, Typeface.BOLD)
                setPadding(0, 0, 0, 8)
            }

            val tvMsg = TextView(parent.context).apply {
                textSize = 14f
                setTextColor(Color.BLACK)
            }

            val tvTime = TextView(parent.context).apply {
                textSize = 10f
                setTextColor(Color.GRAY)
                setPadding(0, 8, 0, 0)
                gravity = Gravity.END
            }

            msgBubble.addView(tvSender)
            msgBubble.addView(tvMsg)
            msgBubble.addView(tvTime)
            container.addView(msgBubble)

            return VH(container)
        }

        /**
         * Rows are recycled, so each branch sets the background, the gravity and the sender
         * visibility again; otherwise an admin row reused for a user message could keep the old
         * label.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = chatList[position]
            holder.tvMsg.text = item.reply
            holder.tvTime.text = item.formatted_date

            // Only is_admin == 1 counts as staff; any other value is drawn as the user's own
            // message.
            if (item.is_admin == 1) {
                // Admin message (left side, orange sender label)
                holder.container.gravity = Gravity.START
                holder.msgBubble.setBackgroundResource(R.drawable.bg_input)
                holder.tvSender.text = "Support Team"
                holder.tvSender.setTextColor(bzHex(holder.itemView.context, "#EF5823"))
                holder.tvSender.visibility = View.VISIBLE
            } else {
                // User message (Right side, Green)
                holder.container.gravity = Gravity.END
                holder.msgBubble.setBackgroundColor(bzHex(holder.itemView.context, "#DCF8C6")) // light green
                holder.tvSender.visibility = View.GONE // no sender label on the user's own messages
            }
        }

        /**
         * Reads the shared list directly, so the count is current after each notifyDataSetChanged.
         */
        override fun getItemCount() = chatList.size
    }
}
