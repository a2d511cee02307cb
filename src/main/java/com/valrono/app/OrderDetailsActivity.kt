/*
 * Shows one order's details, fetched from the server with Retrofit and cached in SharedPreferences
 * as JSON so a later open can show the last copy at once. onCreate reads the ORDER_ID extra, sets
 * up views and listeners, then starts a visible fetch; onResume and onPause start and stop a
 * silent poll every ten seconds, and pull-to-refresh triggers another silent fetch. Every fetch
 * that succeeds passes its data to updateUI, which fills the fixed views and rebuilds the timeline
 * and voucher rows. Tapping a voucher row opens showCodeDialog. initViews must run before
 * setupListeners and any fetch, since both use its lateinit views.
 */
package com.valrono.app

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.valrono.app.api.OrderDetailData
import com.valrono.app.api.OrderDetailResponse
import com.valrono.app.api.RetrofitClient
import com.bumptech.glide.Glide
import com.google.gson.Gson

import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OrderDetailsActivity : AppCompatActivity() {

    private lateinit var session: SessionManager
    private lateinit var progressBar: ProgressBar
    private lateinit var mainLayout: View
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Set once in onCreate; when the extra is missing the activity finishes before initViews, so
     * the views are never set up.
     */
    private var currentOrderId: String? = null

    /**
     * Bound to the main looper, so the polling runnable and the fetches it starts run on the UI
     * thread.
     */
    private val liveUpdateHandler = Handler(Looper.getMainLooper())
    private var liveUpdateRunnable: Runnable? = null
    /**
     * Poll interval in milliseconds (10 seconds); the first poll comes one full interval after
     * resume, not at once.
     */
    private val LIVE_UPDATE_INTERVAL = 10000L

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge
        com.valrono.app.utils.Ui.edgeToEdge(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_details)
        // Window-inset-aware padding
        com.valrono.app.utils.Ui.padTop(findViewById(R.id.odHeader))
        com.valrono.app.utils.Ui.padBottom(findViewById(R.id.odScroll))
        findViewById<View>(R.id.odHelp).setOnClickListener { startActivity(android.content.Intent(this, SupportActivity::class.java)) }

        session = SessionManager(this)
        currentOrderId = intent.getStringExtra("ORDER_ID")

        if (currentOrderId == null) {
            Toast.makeText(this, "Invalid Order ID", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        initViews()
        setupListeners()
        // Non-silent, so the first load shows the cached copy or the progress bar while the
        // request runs.
        fetchOrderDetails(currentOrderId!!, isSilent = false)
    }

    override fun onResume() {
        super.onResume()
        startLiveUpdate()
    }

    override fun onPause() {
        super.onPause()
        stopLiveUpdate()
    }

    private fun initViews() {
        progressBar = findViewById(R.id.progressBar)
        mainLayout = findViewById(R.id.mainLayout)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.orange_brand))
    }

    private fun setupListeners() {
        findViewById<View>(R.id.btnBack).setOnClickListener {
            finish()
        }
        swipeRefreshLayout.setOnRefreshListener {
            // Silent mode shows neither the cached copy nor the progress bar; the swipe indicator
            // is the only feedback, and both response callbacks clear it.
            fetchOrderDetails(currentOrderId!!, isSilent = true)
        }
    }

    private fun startLiveUpdate() {
        // The runnable posts itself again after starting a fetch, which makes a loop; the fetch is
        // asynchronous, so the interval counts from request start, not from its response.
        liveUpdateRunnable = Runnable {
            currentOrderId?.let { fetchOrderDetails(it, isSilent = true) }
            liveUpdateRunnable?.let { liveUpdateHandler.postDelayed(it, LIVE_UPDATE_INTERVAL) }
        }
        // Each resume builds a new runnable and stores it, so the removeCallbacks in onPause finds
        // the one that is pending.
        liveUpdateRunnable?.let { liveUpdateHandler.postDelayed(it, LIVE_UPDATE_INTERVAL) }
    }

    private fun stopLiveUpdate() {
        // Only removes the pending post; a request already enqueued still completes and updates
        // the UI.
        liveUpdateRunnable?.let { liveUpdateHandler.removeCallbacks(it) }
    }

    private fun fetchOrderDetails(orderId: String, isSilent: Boolean) {
        val token = session.getAuthToken()
        if (token.isNullOrEmpty()) return

        // Cache entries are kept per order; updateUI reads the currency code from the same
        // preferences file.
        val sharedPref = getSharedPreferences("BinzoUICache", MODE_PRIVATE)
        val cacheKey = "cached_order_details_$orderId"
        val cachedDataStr = sharedPref.getString(cacheKey, null)

        // Non-silent with a cached copy renders it now and lets the network result replace it;
        // non-silent without one shows the spinner; silent fetches change nothing until the
        // response arrives.
        if (!isSilent && cachedDataStr != null && !swipeRefreshLayout.isRefreshing) {
            try {
                val cachedResponse = Gson().fromJson(cachedDataStr, OrderDetailResponse::class.java)
                mainLayout.visibility = View.VISIBLE
                cachedResponse.data?.let { updateUI(it) }
            } catch (e: Exception) { e.printStackTrace() }
        } else if (!isSilent && !swipeRefreshLayout.isRefreshing) {
            progressBar.visibility = View.VISIBLE
        }

        RetrofitClient.getInstance().getOrderDetails("Bearer $token", orderId)
            .enqueue(object : Callback<OrderDetailResponse> {
                override fun onResponse(call: Call<OrderDetailResponse>, response: Response<OrderDetailResponse>) {
                    progressBar.visibility = View.GONE
                    swipeRefreshLayout.isRefreshing = false

                    // Success needs both an HTTP 2xx and status true in the body; if data is null,
                    // the layout is shown but nothing is updated or cached.
                    if (response.isSuccessful && response.body()?.status == true) {
                        mainLayout.visibility = View.VISIBLE
                        response.body()!!.data?.let { data ->
                            updateUI(data)
                            sharedPref.edit().putString(cacheKey, Gson().toJson(response.body())).apply()
                        }
                    } else {
                        // cachedDataStr was read when the fetch began. A failed ten-second poll
                        // for an order already cached shows no toast; a silent fetch for an
                        // uncached order still does.
                        if (!isSilent || cachedDataStr == null) {
                            Toast.makeText(this@OrderDetailsActivity, "Failed to load details", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                override fun onFailure(call: Call<OrderDetailResponse>, t: Throwable) {
                    progressBar.visibility = View.GONE
                    swipeRefreshLayout.isRefreshing = false
                    if (!isSilent || cachedDataStr == null) {
                        Toast.makeText(this@OrderDetailsActivity, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            })
    }

    /**
     * Runs once per cached or fresh result, so it rebuilds its dynamic rows and resets its
     * listeners each time instead of adding to them.
     */
    private fun updateUI(data: OrderDetailData) {
        // সাদামাটা ভ্যালুগুলো সেট করা
        findViewById<TextView>(R.id.tvOrderId).text = data.id
        findViewById<ImageView>(R.id.btnCopyOrderId).setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as android.content.ClipboardManager
            val clip = android.content.ClipData.newPlainText("Order ID", data.id)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, "Order ID Copied!", Toast.LENGTH_SHORT).show()
        }

        findViewById<TextView>(R.id.tvStatus).text = data.status

        // ===== Status icon + color by state =====
        val status = data.status ?: ""
        // "Completed" must match whole (any case) and gives the check icon; any other status
        // containing "Refund" or "Cancel" gives the close icon, e.g. "Cancelled"; anything else,
        // such as "Processing", falls to the clock icon.
        val (iconRes, tintColor, bgRes) = when {
            status.equals("Completed", true) ->
                Triple(R.drawable.bzi_checkcircle, R.color.bz_ok, R.drawable.bz_bg_ok_pill)
            status.contains("Refund", true) || status.contains("Cancel", true) ->
                Triple(R.drawable.bzi_close, R.color.bz_danger, R.drawable.bz_bg_danger_pill)
            else ->
                Triple(R.drawable.bzi_clock, R.color.bz_accent, R.drawable.bz_circle_soft)
        }
        val statusIcon = findViewById<ImageView>(R.id.odStatusIcon)
        statusIcon.setImageResource(iconRes)
        statusIcon.setBackgroundResource(bgRes)
        statusIcon.imageTintList = ContextCompat.getColorStateList(this, tintColor)
        findViewById<TextView>(R.id.tvStatus).setTextColor(ContextCompat.getColor(this, tintColor))

        findViewById<TextView>(R.id.tvDate).text = data.createdAt

        val sharedPref = getSharedPreferences("BinzoUICache", MODE_PRIVATE)
        // Falls back to BDT when no currency code has been cached.
        val currencyCode = sharedPref.getString("cached_currency_code", "BDT") ?: "BDT"

        // Amounts that don't parse become 0.0. f2 uses Locale.US, so "150" shows as "BDT 150.00"
        // with a dot on any device locale.
        val tp = data.totalPrice.toDoubleOrNull() ?: 0.0
        val dc = data.discount.toDoubleOrNull() ?: 0.0
        val fp = data.totalPayment.toDoubleOrNull() ?: 0.0

        val f2 = { d: Double -> String.format(Locale.US, "%.2f", d) }

        findViewById<TextView>(R.id.tvTotalPrice).text = "$currencyCode ${f2(tp)}"
        findViewById<TextView>(R.id.tvDiscount).text = "$currencyCode ${f2(dc)}"
        findViewById<TextView>(R.id.tvFinalTotal).text = "$currencyCode ${f2(fp)}"

        findViewById<TextView>(R.id.tvProductName).text = data.productName
        findViewById<TextView>(R.id.tvVariantName).text = data.variantName
        findViewById<TextView>(R.id.tvQty).text = "Qty ${data.quantity}"
        findViewById<TextView>(R.id.tvUserName).text = data.userName

        val imgView = findViewById<ImageView>(R.id.imgProduct)
        if (!data.image.isNullOrEmpty()) {
            val path = data.image
            // Paths without an "http" prefix go through Config.img; a null result loads an empty
            // string. An empty image field leaves the previous picture in place.
            val validUrl = if (path.startsWith("http")) path else com.valrono.app.utils.Config.img(path) ?: ""
            // A late network callback can arrive after the activity is destroyed, so the load is
            // skipped then.
            if (!isDestroyed) { Glide.with(this).load(validUrl).into(imgView) }
        }

        // ========== Timeline Setup ==========
        val timelineContainer = findViewById<LinearLayout>(R.id.timelineContainer)
        // Clearing first keeps repeated refreshes from stacking duplicate rows.
        timelineContainer.removeAllViews()
        val inflater = LayoutInflater.from(this)

        for ((index, item) in data.timelines.withIndex()) {
            val view = inflater.inflate(R.layout.item_timeline, timelineContainer, false)

            val tvStatus = view.findViewById<TextView>(R.id.tvTimelineStatus)
            val tvDate = view.findViewById<TextView>(R.id.tvTimelineDate)
            val viewLine = view.findViewById<View>(R.id.viewTimelineLine)
            val viewDot = view.findViewById<View>(R.id.viewTimelineDot)

            tvStatus.text = item.status
            tvDate.text = item.date

            // প্রথম আইটেম হাইলাইট করার লজিক
            if (index == 0) {
                viewDot.backgroundTintList = ContextCompat.getColorStateList(this, R.color.bz_accent)
                tvStatus.setTextColor(ContextCompat.getColor(this, R.color.bz_text))
            }

            // শেষ আইটেমের লাইন হাইড করা
            if (index == data.timelines.size - 1) {
                // INVISIBLE rather than GONE keeps the row's layout width and alignment.
                viewLine.visibility = View.INVISIBLE
            }

            timelineContainer.addView(view)
        }

        // ========== Voucher / Code Setup ==========
        val voucherContainer = findViewById<LinearLayout>(R.id.voucherContainer)
        val tvViewCodeLabel = findViewById<TextView>(R.id.tvViewCodeLabel)

        voucherContainer.removeAllViews()

        if (data.vouchers.isNotEmpty()) {
            voucherContainer.visibility = View.VISIBLE
            tvViewCodeLabel.visibility = View.VISIBLE

            for (voucher in data.vouchers) {
                // The four-argument constructor applies BzText_Strong as the default style; the
                // calls below then override colour, background and padding.
                val tvCode = TextView(this, null, 0, R.style.BzText_Strong).apply {
                    text = "Show ${voucher.label}"
                    setTextColor(ContextCompat.getColor(context, R.color.bz_accent))
                    
                    setBackgroundResource(R.drawable.bz_bg_soft)
                    gravity = Gravity.CENTER
                    val vp = com.valrono.app.utils.Ui.dp(context, 14)
                    setPadding(vp, vp, vp, vp)
                    setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.bzi_key, 0, 0, 0)
                    compoundDrawableTintList = ContextCompat.getColorStateList(context, R.color.bz_accent)
                    compoundDrawablePadding = com.valrono.app.utils.Ui.dp(context, 8)
                    com.valrono.app.utils.Ui.iconSize(this@apply, 18)
                }

                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                // These margins are raw pixels, unlike the dp-converted padding above.
                params.setMargins(0, 0, 0, 24)
                tvCode.layoutParams = params

                tvCode.setOnClickListener {
                    // Each listener holds its own voucher, so each row opens its own label and
                    // code.
                    showCodeDialog(voucher.label, voucher.code)
                }

                voucherContainer.addView(tvCode)
            }
        } else {
            voucherContainer.visibility = View.GONE
            tvViewCodeLabel.visibility = View.GONE
        }

        // ================== Instructions Setup ==================
        val instructionLayout = findViewById<LinearLayout>(R.id.instructionLayout)
        if (data.instructions.isNotEmpty()) {
            instructionLayout.visibility = View.VISIBLE
            // For example ["Open app", "Enter code"] becomes "• Open app\n• Enter code".
            val formattedInstructions = "• " + data.instructions.joinToString("\n• ")

            findViewById<TextView>(R.id.tvInstructions).text = formattedInstructions
        } else {
            instructionLayout.visibility = View.GONE
        }
    }
    // ================== Dialog Logic ==================
    private fun showCodeDialog(title: String, content: String) {
        // A new dialog is built on each tap. The transparent window background lets the layout's
        // own background show, and the full-width layout is set after setContentView.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_premium_code)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.setCancelable(true)

        val tvTitle = dialog.findViewById<TextView>(R.id.dialogTitle)
        val tvContent = dialog.findViewById<TextView>(R.id.dialogContent)
        val btnClose = dialog.findViewById<Button>(R.id.btnCloseDialog)
        val btnCopy = dialog.findViewById<Button>(R.id.btnCopyDialog)

        tvTitle.text = title
        tvContent.text = content

        btnClose.setOnClickListener { dialog.dismiss() }
        btnCopy.setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as android.content.ClipboardManager
            // Copies the code shown in the dialog body, not the title.
            val clip = android.content.ClipData.newPlainText("Copied", content)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, "Code Copied Successfully! 🎉", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }
        dialog.show()
    }
}
