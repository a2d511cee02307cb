/*
 * Runs the support screen for a logged-in user, with a form tab for opening a ticket and a history
 * tab that lists tickets, each of which opens a chat sheet. onCreate checks the login, binds the
 * views and wires the tabs, then calls fetchData. One successful fetch fills the ticket list, the
 * cached recent orders and any empty contact fields. Picking a subject rebuilds the extra form
 * fields; for "Order Problem" these read recentOrdersList, so the orders offered are those from
 * the last completed fetch. Ticket creation, replies and chat closing all reuse the shared
 * Retrofit client with a bearer token from the session, then call fetchData again so the history
 * shows the change.
 */
package com.valrono.app

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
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
import com.valrono.app.api.TicketIndexResponse
import com.valrono.app.api.TicketModel
import com.valrono.app.api.TicketOrderModel
import com.valrono.app.api.TicketReplyModel
import com.valrono.app.utils.Ui
import com.valrono.app.utils.bzHex
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Every lateinit view field is assigned only in initViews, so any listener that touches them must
 * run after onCreate has passed the login check.
 */
class SupportActivity : AppCompatActivity() {
    private lateinit var session: SessionManager
    private lateinit var tabNewTicket: TextView
    private lateinit var tabHistory: TextView
    private lateinit var layoutForm: LinearLayout
    private lateinit var layoutHistory: LinearLayout
    /**
     * Shown and hidden by both fetchData and submitTicket, so whichever callback returns first
     * hides it.
     */
    private lateinit var progressBar: ProgressBar
    
    // Form Elements
    private lateinit var btnSelectSubject: LinearLayout
    /**
     * Shows a placeholder until a subject is picked; the selection callback replaces both its text
     * and its color.
     */
    private lateinit var tvSelectedSubject: TextView
    private lateinit var etWhatsapp: EditText
    private lateinit var etEmail: EditText
    private lateinit var etDetails: EditText
    /**
     * Emptied and refilled by renderDynamicFields on every subject pick, so any views placed here
     * live only until the next pick.
     */
    private lateinit var dynamicFieldsContainer: LinearLayout
    private lateinit var btnSubmit: Button

    // History Elements
    private lateinit var rvTickets: RecyclerView
    private lateinit var tvNoTickets: TextView

    // Data
    private val subjects = arrayOf("Order Problem", "Payment Problem", "Product Request", "Other Issues")
    /**
     * Replaced as a whole on each successful fetch and empty until the first one returns; choosing
     * "Order Problem" before then shows the empty-orders notice.
     */
    private var recentOrdersList: List<TicketOrderModel> = listOf()
    
    /**
     * Null means no order is chosen. It is reset on every subject pick, set only by the order
     * sheet, and sent as-is to createTicket.
     */
    private var selectedOrderId: String? = null
    /**
     * The empty string means no subject is picked yet, and submitTicket refuses to send in that
     * state.
     */
    private var currentSubject: String = ""

    /**
     * The order matters here: views must be bound before setupTabs and the listeners below
     * reference them, and fetchData needs session to build its token.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support)
        Ui.unifyHeader(this)

        session = SessionManager(this)
        // Returning right after finish leaves every lateinit view unbound and starts no request,
        // so nothing below may run for a logged-out user.
        if (!session.isLoggedIn()) {
            Toast.makeText(this, "Please login first to use support", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        initViews()
        setupTabs()
        // Fetching at once fills the contact fields and the order list before the user reaches the
        // form.
        fetchData()
        
        // The subject sheet passes back the chosen label itself; that label becomes currentSubject
        // and decides which extra fields are drawn.
        btnSelectSubject.setOnClickListener {
            showPremiumSelectionBottomSheet("Select Subject", subjects.toList()) { selection ->
                currentSubject = selection
                tvSelectedSubject.text = selection
                tvSelectedSubject.setTextColor(bzHex("#1F2937"))
                renderDynamicFields(selection)
            }
        }

        btnSubmit.setOnClickListener { submitTicket() }

        // The extra is removed so later reads of this intent do not switch tabs again. The click
        // is posted so it runs after onCreate returns, and because that click fetches, opening
        // this way starts two fetches.
        if (intent.getBooleanExtra("OPEN_HISTORY", false)) {
            intent.removeExtra("OPEN_HISTORY")
            tabHistory.post { tabHistory.performClick() }
        }
    }

    /**
     * setIntent makes getIntent return the new intent. No post is needed here, because the views
     * are already bound when an existing instance receives it.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.getBooleanExtra("OPEN_HISTORY", false)) {
            intent.removeExtra("OPEN_HISTORY")
            tabHistory.performClick()
        }
    }

    /**
     * Must run before setupTabs and before any listener in onCreate, since those use the fields
     * assigned here.
     */
    private fun initViews() {
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        
        tabNewTicket = findViewById(R.id.tabNewTicket)
        tabHistory = findViewById(R.id.tabHistory)
        layoutForm = findViewById(R.id.layoutForm)
        layoutHistory = findViewById(R.id.layoutHistory)
        progressBar = findViewById(R.id.progressBar)

        btnSelectSubject = findViewById(R.id.btnSelectSubject)
        tvSelectedSubject = findViewById(R.id.tvSelectedSubject)
        etWhatsapp = findViewById(R.id.etWhatsapp)
        etEmail = findViewById(R.id.etEmail)
        etDetails = findViewById(R.id.etDetails)
        dynamicFieldsContainer = findViewById(R.id.dynamicFieldsContainer)
        btnSubmit = findViewById(R.id.btnSubmit)

        rvTickets = findViewById(R.id.rvTickets)
        tvNoTickets = findViewById(R.id.tvNoTickets)
        // Only the layout manager is set here; an adapter is attached later, and only when a fetch
        // returns at least one ticket.
        rvTickets.layoutManager = LinearLayoutManager(this)
    }

    /**
     * The two listeners mirror each other's visibility, colors and indicator backgrounds, but only
     * the history tab starts a network request.
     */
    private fun setupTabs() {
        tabNewTicket.setOnClickListener {
            layoutForm.visibility = View.VISIBLE
            layoutHistory.visibility = View.GONE
            tabNewTicket.setTextColor(bzHex("#EF5823"))
            tabHistory.setTextColor(bzHex("#6B7280"))
            tabNewTicket.setBackgroundResource(R.drawable.tab_indicator_active)
            tabHistory.setBackgroundResource(R.drawable.tab_indicator_inactive)
        }

        tabHistory.setOnClickListener {
            layoutForm.visibility = View.GONE
            layoutHistory.visibility = View.VISIBLE
            tabHistory.setTextColor(bzHex("#EF5823"))
            tabNewTicket.setTextColor(bzHex("#6B7280"))
            tabHistory.setBackgroundResource(R.drawable.tab_indicator_active)
            tabNewTicket.setBackgroundResource(R.drawable.tab_indicator_inactive)
            // Every history tab click refetches, including the programmatic performClick calls
            // from onCreate, onNewIntent and submitTicket.
            fetchData() // Refresh history
        }
    }

    /**
     * Builds a single-choice sheet. onSelect receives the option string rather than its index, so
     * a caller that needs the index must look it up, and the sheet dismisses itself after the
     * callback.
     */
    private fun showPremiumSelectionBottomSheet(title: String, options: List<String>, onSelect: (String) -> Unit) {
        val bottomSheet = BottomSheetDialog(this)
        val sheetView = layoutInflater.inflate(R.layout.bottom_sheet_selection, null)
        bottomSheet.setContentView(sheetView)
        (sheetView.parent as View).setBackgroundColor(Color.TRANSPARENT)

        sheetView.findViewById<TextView>(R.id.tvSelectionTitle).text = title
        val rv = sheetView.findViewById<RecyclerView>(R.id.rvSelectionOptions)
        rv.layoutManager = LinearLayoutManager(this)

        // Rows are built in code rather than inflated, and each row gets a bottom margin of 24 px
        // and padding of 40 px.
        rv.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val layout = LinearLayout(parent.context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        setMargins(0, 0, 0, 24)
                    }
                    setPadding(40, 40, 40, 40)
                    setBackgroundResource(R.drawable.bg_selection_item)
                    gravity = Gravity.CENTER_VERTICAL
                }
                val textView = TextView(parent.context).apply {
                    // The standard text1 id lets onBindViewHolder find this TextView again on a
                    // recycled row.
                    id = android.R.id.text1
                    textSize = 15f
                    setTextColor(bzHex("#374151"))
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                }
                layout.addView(textView)
                // An anonymous holder is enough here, because binding looks the TextView up by id
                // rather than keeping a field.
                return object : RecyclerView.ViewHolder(layout) {}
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                holder.itemView.findViewById<TextView>(android.R.id.text1).text = options[position]
                // The listener is replaced on every bind, so a recycled row always reports the
                // option at its current position.
                holder.itemView.setOnClickListener {
                    onSelect(options[position])
                    bottomSheet.dismiss()
                }
            }

            override fun getItemCount() = options.size
        }

        bottomSheet.show()
    }

    /**
     * Only "Order Problem" gets extra fields; every other subject leaves the container empty.
     */
    private fun renderDynamicFields(subject: String) {
        dynamicFieldsContainer.removeAllViews()
        // Clearing the order here keeps an earlier choice from carrying over to another subject;
        // picking "Order Problem" again also requires choosing the order again.
        selectedOrderId = null
        
        if (subject == "Order Problem") {
            val lbl = TextView(this).apply {
                text = "Select Order Number"
                textSize = 12f
                setTypeface(null, Typeface.BOLD)
                setTextColor(bzHex("#4B5563"))
                setPadding(0, 0, 0, 16)
            }
            dynamicFieldsContainer.addView(lbl)

            // With no orders, no picker is shown, so selectedOrderId stays null and submitTicket
            // stops with "Please select an order". Orders that arrive later appear only after the
            // subject is picked again.
            if (recentOrdersList.isEmpty()) {
                val tv = TextView(this).apply {
                    text = "No recent orders found."
                    setPadding(20, 20, 20, 20)
                    setBackgroundColor(bzHex("#F9FAFB"))
                }
                dynamicFieldsContainer.addView(tv)
            } else {
                val btnOrderDropdown = LinearLayout(this).apply {
                    // Fixed height of 140 px, full width.
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 140)
                    setBackgroundResource(R.drawable.bg_input)
                    setPadding(45, 0, 45, 0)
                    gravity = Gravity.CENTER_VERTICAL
                    orientation = LinearLayout.HORIZONTAL
                }
                val tvSelectedOrder = TextView(this).apply {
                    text = "Select an order..."
                    setTextColor(bzHex("#9CA3AF"))
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                }
                btnOrderDropdown.addView(tvSelectedOrder)
                btnOrderDropdown.addView(ImageView(this).apply {
                    setImageResource(R.drawable.ic_arrow_down_custom)
                })

                btnOrderDropdown.setOnClickListener {
                    // Labels are built from recentOrdersList at click time, so a refetch between
                    // clicks is reflected. For example, id "57", product "Kit" and variant "Blue"
                    // give "#57 - Kit (Blue)".
                    val orderOptions = recentOrdersList.map { "#${it.id} - ${it.product_name} (${it.variant_name})" }
                    showPremiumSelectionBottomSheet("Select Order", orderOptions) { selection ->
                        tvSelectedOrder.text = selection
                        tvSelectedOrder.setTextColor(bzHex("#1F2937"))
                        // Maps the chosen label back to its order; because the label starts with
                        // the id, orders with different ids never share a label.
                        val idx = orderOptions.indexOf(selection)
                        selectedOrderId = recentOrdersList[idx].id
                    }
                }
                dynamicFieldsContainer.addView(btnOrderDropdown)
            }
            
            // A blank 40 px spacer separates the order picker from the fields that follow.
            dynamicFieldsContainer.addView(View(this).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40)
            })
        }
    }

    /**
     * Called from onCreate, from the history tab, after a ticket is created, and from closing or
     * dismissing the chat sheet.
     */
    private fun fetchData() {
        progressBar.visibility = View.VISIBLE
        val token = "Bearer ${session.getAuthToken()}"
        RetrofitClient.getInstance().getTickets(token).enqueue(object : Callback<TicketIndexResponse> {
            override fun onResponse(call: Call<TicketIndexResponse>, response: Response<TicketIndexResponse>) {
                progressBar.visibility = View.GONE
                // Only an HTTP success whose body also has status true changes anything; every
                // other response just hides the spinner and keeps what is shown.
                if (response.isSuccessful && response.body()?.status == true) {
                    val data = response.body()!!
                    // A successful fetch fills the email and WhatsApp fields with the profile
                    // values only where they are empty, so edits typed there stay when a tab
                    // switch or a closed chat fetches again.
                    if (etEmail.text.isEmpty()) etEmail.setText(data.user.email ?: "")
                    if (etWhatsapp.text.isEmpty()) etWhatsapp.setText(data.user.whatsapp ?: "")
                    // Any open order picker rebuilds its labels from this new list on its next
                    // click.
                    recentOrdersList = data.recent_orders

                    if (data.tickets.isEmpty()) {
                        tvNoTickets.visibility = View.VISIBLE
                        rvTickets.visibility = View.GONE
                    } else {
                        tvNoTickets.visibility = View.GONE
                        rvTickets.visibility = View.VISIBLE
                        // A new adapter is built for each fetch, and tapping a row opens the chat
                        // for that ticket's id.
                        rvTickets.adapter = TicketAdapter(data.tickets) { ticketId -> openChatBottomSheet(ticketId) }
                    }
                }
            }
            // A failed fetch keeps the previous list, orders and fields and shows no message.
            override fun onFailure(call: Call<TicketIndexResponse>, t: Throwable) { progressBar.visibility = View.GONE }
        })
    }

    /**
     * Checks the inputs, adds the chosen order's details to the text, sends the ticket, and on
     * success switches to the history tab.
     */
    private fun submitTicket() {
        val phone = etWhatsapp.text.toString().trim()
        val email = etEmail.text.toString().trim()
        var details = etDetails.text.toString().trim()

        // Values are trimmed first, so a field that holds only spaces counts as empty.
        if (currentSubject.isEmpty() || phone.isEmpty() || email.isEmpty() || details.isEmpty()) {
            Toast.makeText(this, "Please fill all required fields", Toast.LENGTH_SHORT).show()
            return
        }
        if (currentSubject == "Order Problem" && selectedOrderId == null) {
            Toast.makeText(this, "Please select an order", Toast.LENGTH_SHORT).show()
            return
        }

        var extraInfo = ""
        // For example, order "57" with product "Kit" and variant "Blue" turns the details "Broken"
        // into "Broken\n\nExtra Info:\nOrder No: #57 - Kit (Blue)". If a refetch has removed that
        // order, nothing is added, but its id is still sent.
        if (currentSubject == "Order Problem" && selectedOrderId != null) {
            val selectedOrderObj = recentOrdersList.firstOrNull { it.id == selectedOrderId }
            if (selectedOrderObj != null) extraInfo += "Order No: #${selectedOrderObj.id} - ${selectedOrderObj.product_name} (${selectedOrderObj.variant_name})"
        }
        
        if (extraInfo.isNotEmpty()) details += "\n\nExtra Info:\n$extraInfo"

        // Disabled until either callback runs, so repeated taps cannot send the same ticket twice.
        btnSubmit.isEnabled = false
        progressBar.visibility = View.VISIBLE

        val token = "Bearer ${session.getAuthToken()}"
        // selectedOrderId is null for every subject except a completed "Order Problem" pick.
        RetrofitClient.getInstance().createTicket(token, currentSubject, selectedOrderId, phone, email, details).enqueue(object : Callback<CommonResponse> {
            override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
                btnSubmit.isEnabled = true
                progressBar.visibility = View.GONE
                if (response.isSuccessful && response.body()?.status == true) {
                    Toast.makeText(this@SupportActivity, "Ticket Created Successfully!", Toast.LENGTH_LONG).show()
                    // Only the details field is cleared; the subject, contact fields and chosen
                    // order stay for another ticket.
                    etDetails.setText("")
                    fetchData()
                    // The history tab's click handler fetches too, so a successful submit starts
                    // two fetches.
                    tabHistory.performClick()
                } else {
                    Toast.makeText(this@SupportActivity, "Failed to create ticket", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                // Re-enables the button so the user can send the same form again.
                btnSubmit.isEnabled = true; progressBar.visibility = View.GONE
                Toast.makeText(this@SupportActivity, "Network error. The ticket was not sent.", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Opens a near full-height chat for one ticket id: it loads the thread, allows replies until
     * the status is "Resolved", and refreshes the history when it closes.
     */
    private fun openChatBottomSheet(ticketId: Int) {
        val bottomSheetDialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.bottom_sheet_ticket_chat, null)
        bottomSheetDialog.setContentView(view)
        (view.parent as View).setBackgroundColor(Color.TRANSPARENT)

        val bottomSheet = bottomSheetDialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
        // The sheet height is set to 85% of the screen, so a 2000 px display gives a 1700 px
        // sheet.
        bottomSheet?.layoutParams?.apply { height = (resources.displayMetrics.heightPixels * 0.85).toInt() }
        // Assumes the dialog holds the standard Material sheet container, since the non-null
        // assertion throws otherwise. Expanding makes it open at the full height set above.
        BottomSheetBehavior.from(bottomSheet!!).state = BottomSheetBehavior.STATE_EXPANDED

        val tvTitle = view.findViewById<TextView>(R.id.tvChatTitle)
        val tvStatus = view.findViewById<TextView>(R.id.tvChatStatus)
        val rvMessages = view.findViewById<RecyclerView>(R.id.rvChatMessages)
        val etReply = view.findViewById<EditText>(R.id.etChatReply)
        val btnSend = view.findViewById<View>(R.id.btnSendReply)
        val layoutInput = view.findViewById<View>(R.id.layoutChatInput)
        val btnClose = view.findViewById<View>(R.id.btnCloseChat)

        // Dismissing also triggers the dismiss listener below, so the close button starts two
        // fetches.
        btnClose.setOnClickListener { bottomSheetDialog.dismiss(); fetchData() }

        // The adapter keeps this same list, so the callbacks change it in place and then call
        // notifyDataSetChanged.
        val messages = mutableListOf<TicketReplyModel>()
        val adapter = ChatAdapter(messages)
        val layoutManager = LinearLayoutManager(this)
        // Stacking from the end keeps a short thread pinned to the bottom, next to the input.
        layoutManager.stackFromEnd = true
        rvMessages.layoutManager = layoutManager
        rvMessages.adapter = adapter

        val token = "Bearer ${session.getAuthToken()}"

        RetrofitClient.getInstance().getTicketDetails(token, ticketId).enqueue(object : Callback<TicketDetailResponse> {
            override fun onResponse(call: Call<TicketDetailResponse>, response: Response<TicketDetailResponse>) {
                if (response.isSuccessful && response.body()?.status == true) {
                    val tData = response.body()!!.ticket
                    tvTitle.text = "Ticket #${tData.ticket_id}"
                    tvStatus.text = "${tData.subject} • ${tData.status}"
                    
                    // The ticket's own details and date are added as the first message, ahead of
                    // the server's replies.
                    messages.add(TicketReplyModel(0, tData.details, 0, tData.formatted_date))
                    messages.addAll(tData.replies)
                    adapter.notifyDataSetChanged()
                    // With no replies the list holds just the opening message, so this scrolls to
                    // index 0.
                    rvMessages.scrollToPosition(messages.size - 1)

                    // Only the exact status "Resolved" hides the reply input; any other value
                    // leaves it usable.
                    if (tData.status == "Resolved") layoutInput.visibility = View.GONE
                }
            }
            // If loading fails, the sheet stays open with an empty thread and the layout's default
            // title.
            override fun onFailure(call: Call<TicketDetailResponse>, t: Throwable) {}
        })

        btnSend.setOnClickListener {
            val replyText = etReply.text.toString().trim()
            // A blank reply is ignored without any message, and the button stays enabled.
            if (replyText.isEmpty()) return@setOnClickListener
            
            // Disabled while the reply is sent and re-enabled by both callbacks, so a reply cannot
            // be sent twice.
            btnSend.isEnabled = false
            RetrofitClient.getInstance().replyTicket(token, ticketId, replyText).enqueue(object : Callback<CommonResponse> {
                override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
                    btnSend.isEnabled = true
                    if (response.isSuccessful && response.body()?.status == true) {
                        etReply.setText("")
                        // Refresh Chat
                        RetrofitClient.getInstance().getTicketDetails(token, ticketId).enqueue(object : Callback<TicketDetailResponse> {
                            override fun onResponse(c: Call<TicketDetailResponse>, r: Response<TicketDetailResponse>) {
                                if (r.isSuccessful && r.body()?.status == true) {
                                    messages.clear()
                                    messages.add(TicketReplyModel(0, r.body()!!.ticket.details, 0, r.body()!!.ticket.formatted_date))
                                    messages.addAll(r.body()!!.ticket.replies)
                                    adapter.notifyDataSetChanged()
                                    rvMessages.scrollToPosition(messages.size - 1)
                                }
                            }
                            override fun onFailure(c: Call<TicketDetailResponse>, t: Throwable) {}
                        })
                    }
                }
                // A failed send keeps the typed text so the user can tap send again.
                override fun onFailure(call: Call<CommonResponse>, t: Throwable) { btnSend.isEnabled = true }
            })
        }

        // Runs on every dismissal, including swipe and back, so the history badges and statuses
        // are refreshed after any chat.
        bottomSheetDialog.setOnDismissListener { fetchData() }
        bottomSheetDialog.show()
    }

    // --- ADAPTERS ---
    // Chat adapter whose bubbles are built in code, without an XML layout
    inner class ChatAdapter(private val chatList: List<TicketReplyModel>) : RecyclerView.Adapter<ChatAdapter.VH>() {
        /**
         * Children are read by position, so this order must match the addView calls in
         * onCreateViewHolder: the sender label at 0, the message at 1 and the time at 2.
         */
        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            val container: LinearLayout = view as LinearLayout
            val msgBubble: LinearLayout = container.getChildAt(0) as LinearLayout
            val tvSender: TextView = msgBubble.getChildAt(0) as TextView
            val tvMsg: TextView = msgBubble.getChildAt(1) as TextView
            val tvTime: TextView = msgBubble.getChildAt(2) as TextView
        }

        /**
         * The row spans the full width and the bubble inside it only wraps its content; the row's
         * gravity, set in bind, decides which side the bubble sits on.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val container = LinearLayout(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, 8, 0, 8)
            }
            val bubble = LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(35, 25, 35, 25)
                val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // A zero weight keeps the bubble at its content width so that the container's
                // gravity can place it.
                lp.weight = 0f
                layoutParams = lp
            }
            val tvSender = TextView(parent.context).apply { textSize = 10f; setTypeface(null, Typeface.BOLD); setPadding(0, 0, 0, 8) }
            val tvMsg = TextView(parent.context).apply { textSize = 14f; setTextColor(Color.BLACK) }
            val tvTime = TextView(parent.context).apply { textSize = 10f; setTextColor(Color.GRAY); setPadding(0, 8, 0, 0); gravity = Gravity.END }

            bubble.addView(tvSender)
            bubble.addView(tvMsg)
            bubble.addView(tvTime)
            container.addView(bubble)
            return VH(container)
        }

        /**
         * Rows are recycled, so each branch sets the gravity, background and sender visibility
         * that the other branch changes.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = chatList[position]
            holder.tvMsg.text = item.reply
            holder.tvTime.text = item.formatted_date

            // Only an is_admin value of exactly 1 counts as a support message; any other value is
            // drawn as the user's message.
            if (item.is_admin == 1) {
                holder.container.gravity = Gravity.START
                holder.msgBubble.setBackgroundResource(R.drawable.bg_input)
                holder.tvSender.text = "Support Team"
                holder.tvSender.setTextColor(holder.itemView.context.bzHex("#EF5823"))
                holder.tvSender.visibility = View.VISIBLE
            } else {
                holder.container.gravity = Gravity.END
                holder.msgBubble.setBackgroundResource(R.drawable.bg_input)
                // The solid color replaces the drawable set on the line above, so user bubbles
                // show this color rather than the input background.
                holder.msgBubble.setBackgroundColor(holder.itemView.context.bzHex("#DCF8C6"))
                holder.tvSender.visibility = View.GONE
            }
        }

        override fun getItemCount() = chatList.size
    }

    /**
     * onClick receives the ticket's id field, not the ticket_id shown in the row's label.
     */
    inner class TicketAdapter(private val list: List<TicketModel>, private val onClick: (Int) -> Unit) : RecyclerView.Adapter<TicketAdapter.VH>() {
        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            val tvSubject: TextView = view.findViewById(R.id.tvSubject)
            val tvBadge: TextView = view.findViewById(R.id.tvAdminReplyBadge)
            val tvId: TextView = view.findViewById(R.id.tvTicketId)
            val tvDate: TextView = view.findViewById(R.id.tvDate)
            val tvStatus: TextView = view.findViewById(R.id.tvStatus)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH { return VH(LayoutInflater.from(parent.context).inflate(R.layout.item_ticket, parent, false)) }
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            holder.tvSubject.text = item.subject
            holder.tvId.text = "ID: #${item.ticket_id}"
            holder.tvDate.text = item.formatted_date
            holder.tvStatus.text = item.status

            val lastReply = item.replies.lastOrNull()
            // The badge shows when the last reply is from support or the has_admin_reply flag is
            // set, unless the status is "Resolved". For example, "Processing" with a last reply
            // whose is_admin is 1 shows it, while "Resolved" always hides it.
            if ((lastReply?.is_admin == 1 || item.has_admin_reply) && item.status != "Resolved") {
                holder.tvBadge.visibility = View.VISIBLE
                holder.tvBadge.text = "🔔 Admin Replied (Unseen)"
            } else {
                holder.tvBadge.visibility = View.GONE
            }

            val ctx = holder.itemView.context
            // Only these three exact, case-sensitive status strings get colors; any other status
            // leaves the row's current colors unchanged.
            when(item.status) {
                "Pending" -> { holder.tvStatus.setTextColor(ctx.bzHex("#C2410C")); holder.tvStatus.setBackgroundColor(ctx.bzHex("#FFEDD5")) }
                "Processing" -> { holder.tvStatus.setTextColor(ctx.bzHex("#2563EB")); holder.tvStatus.setBackgroundColor(ctx.bzHex("#DBEAFE")) }
                "Resolved" -> { holder.tvStatus.setTextColor(ctx.bzHex("#15803D")); holder.tvStatus.setBackgroundColor(ctx.bzHex("#DCFCE7")) }
            }
            // The id passed here is the one openChatBottomSheet uses to load the ticket details
            // and send replies.
            holder.itemView.setOnClickListener { onClick(item.id) }
        }
        override fun getItemCount() = list.size
    }
}
