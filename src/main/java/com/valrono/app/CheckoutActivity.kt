package com.valrono.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.valrono.app.api.OrderConfirmResponse
import com.valrono.app.api.OrderPreviewResponse
import com.valrono.app.api.RetrofitClient
import com.valrono.app.api.UploadResponse
import com.valrono.app.ui.AddMoneyBottomSheet
import com.valrono.app.utils.Ui
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton

import java.util.Locale

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Callers must pass positive slug, product and variant ids, or onCreate shows a toast and finishes
 * before any view is bound.
 */
class CheckoutActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_SLUG_ID = "extra_slug_id"
        const val EXTRA_SLUG = "extra_slug"
        const val EXTRA_PRODUCT_ID = "extra_product_id"
        const val EXTRA_VARIANT_ID = "extra_variant_id"
        const val EXTRA_QTY = "extra_qty"
        const val EXTRA_PRODUCT_NAME = "extra_product_name"
        const val EXTRA_VARIANT_NAME = "extra_variant_name"
        const val EXTRA_IMAGE_URL = "extra_image_url"
        const val EXTRA_MODULE_JSON = "extra_module_json"
        const val EXTRA_PREORDER = "extra_preorder"
    }

    // ── Views ─────────────────────────────────────────────────────────────
    private lateinit var loadingOverlay: View
    private lateinit var imgProduct: ImageView
    private lateinit var tvProductName: TextView
    private lateinit var tvVariant: TextView
    private lateinit var tvQty: TextView

    private lateinit var tvSubtotal: TextView
    private lateinit var tvDiscount: TextView
    private lateinit var tvTotal: TextView
    
    // Balance Panel Views
    private lateinit var tvBalance: TextView
    private lateinit var tvRemaining: TextView
    private lateinit var layoutDiscounts: LinearLayout

    // Coupon Views
    private lateinit var layoutCouponHeader: LinearLayout
    private lateinit var layoutCouponBody: LinearLayout
    private lateinit var etCouponCode: EditText
    private lateinit var btnApplyCoupon: MaterialButton
    private lateinit var tvCouponMessage: TextView
    private lateinit var btnConfirm: MaterialButton

    // ── Data ──────────────────────────────────────────────────────────────
    private lateinit var sessionManager: SessionManager
    /**
     * Zero is the default when an extra is missing, and onCreate rejects it; slug itself is never
     * checked.
     */
    private var slugId: Int = 0
    private var slug: String = ""
    private var productId: Int = 0
    private var variantId: Int = 0
    /**
     * Defaults to 1 when the extra is absent and is sent unchanged to preview and confirm.
     */
    private var qty: Int = 1
    private var productName: String = ""
    private var variantName: String = ""
    private var imageUrl: String? = null
    /**
     * "{}" means no module data, which also makes the upload step skip straight to the preview.
     */
    private var moduleJson: String = "{}"
    private var isPreorder: Boolean = false

    // Preview & Status Data
    private var previewOrderId: String? = null
    /**
     * Set from the server flag by a full preview, but recomputed locally by the silent preview.
     */
    private var balanceInsufficient: Boolean = false
    /**
     * Only a full preview updates this; the silent preview compares its new price against this
     * last known balance.
     */
    private var currentWalletBalance: Double = 0.0
    private var currentTotalPrice: Double = 0.0

    // Coupon Data
    private var appliedCouponCode: String? = null

    // currency
    private var currencyCode: String = "BDT"

    override fun onCreate(savedInstanceState: Bundle?) {
        Ui.edgeToEdge(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_checkout)

        // Apply safe areas for top header and bottom bar
        Ui.padTop(findViewById(R.id.coHeader))
        Ui.padBottom(findViewById(R.id.coBar))

        sessionManager = SessionManager(this)
        // Every amount on screen is prefixed with this code, defaulting to BDT when nothing is
        // cached.
        currencyCode = getSharedPreferences("BinzoUICache", Context.MODE_PRIVATE)
            .getString("cached_currency_code", "BDT") ?: "BDT"

        // Retrieve Intent Data
        slugId = intent.getIntExtra(EXTRA_SLUG_ID, 0)
        slug = intent.getStringExtra(EXTRA_SLUG) ?: ""
        productId = intent.getIntExtra(EXTRA_PRODUCT_ID, 0)
        variantId = intent.getIntExtra(EXTRA_VARIANT_ID, 0)
        qty = intent.getIntExtra(EXTRA_QTY, 1)
        productName = intent.getStringExtra(EXTRA_PRODUCT_NAME) ?: ""
        variantName = intent.getStringExtra(EXTRA_VARIANT_NAME) ?: ""
        imageUrl = intent.getStringExtra(EXTRA_IMAGE_URL)
        moduleJson = intent.getStringExtra(EXTRA_MODULE_JSON) ?: "{}"
        isPreorder = intent.getBooleanExtra(EXTRA_PREORDER, false)

        // Quantity and slug are not part of this check.
        if (slugId <= 0 || productId <= 0 || variantId <= 0) {
            Toast.makeText(this, "Invalid Data", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Views must be bound first, because the two setup calls touch lateinit view fields that
        // would throw if still unset.
        initViews()
        setupBasicUi()
        setupCouponLogic()

        // Initial Preview Order (after any pending file uploads)
        val token = sessionManager.getAuthToken()
        if (!token.isNullOrBlank()) {
            // The overlay stays up through all uploads and is hidden only by the preview's
            // response or failure callback.
            setLoading(true)
            uploadFilesIfNeededThen { finalJson ->
                moduleJson = finalJson
                fetchPreviewOrder(token)
            }
        } else {
            // Without a token no upload or preview is attempted and the screen closes.
            Toast.makeText(this, "Please Login First", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    private fun initViews() {
        loadingOverlay = findViewById(R.id.loadingOverlay)
        
        imgProduct = findViewById(R.id.imgProduct)
        tvProductName = findViewById(R.id.tvProductName)
        tvVariant = findViewById(R.id.tvVariant)
        tvQty = findViewById(R.id.tvQty)
        
        tvSubtotal = findViewById(R.id.tvSubtotal)
        tvDiscount = findViewById(R.id.tvDiscount)
        tvTotal = findViewById(R.id.tvTotal)
        
        tvBalance = findViewById(R.id.tvBalance)
        tvRemaining = findViewById(R.id.tvRemaining)
        layoutDiscounts = findViewById(R.id.layoutDiscounts)
        
        btnConfirm = findViewById(R.id.btnConfirmOrder)

        // Coupon Views
        layoutCouponHeader = findViewById(R.id.layoutCouponHeader)
        layoutCouponBody = findViewById(R.id.layoutCouponBody)
        etCouponCode = findViewById(R.id.etCouponCode)
        btnApplyCoupon = findViewById(R.id.btnApplyCoupon)
        tvCouponMessage = findViewById(R.id.tvCouponMessage)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
    }

    private fun setupBasicUi() {
        tvProductName.text = productName
        tvVariant.text = variantName
        // For example, a quantity of 3 shows "Qty 3".
        tvQty.text = "Qty $qty"
        
        // The button stays disabled until a successful preview enables it and attaches its click
        // action.
        btnConfirm.isEnabled = false
        btnConfirm.alpha = 0.6f
        btnConfirm.text = "Calculating..."

        // Load Image
        imageUrl?.let { url ->
            if (url.isNotBlank()) {
                Glide.with(this).load(url).into(imgProduct)
            }
        }
    }

    // ── COUPON UI EXPAND / COLLAPSE LOGIC ──
    private fun setupCouponLogic() {
        // Toggles the coupon entry area between shown and hidden.
        layoutCouponHeader.setOnClickListener {
            if (layoutCouponBody.visibility == View.GONE) {
                layoutCouponBody.visibility = View.VISIBLE
            } else {
                layoutCouponBody.visibility = View.GONE
            }
        }

        btnApplyCoupon.setOnClickListener {
            val code = etCouponCode.text.toString().trim()
            // An empty field is allowed only when a coupon is already applied; pressing apply then
            // clears it, so with "SAVE10" applied and the field emptied, the next preview is sent
            // with no coupon.
            if (code.isEmpty() && appliedCouponCode == null) {
                Toast.makeText(this, "Please enter a coupon code", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            appliedCouponCode = if (code.isEmpty()) null else code
            
            val token = sessionManager.getAuthToken()
            // Without a token the new coupon value is stored but no preview is requested.
            if (!token.isNullOrBlank()) {
                setLoading(true)
                // Hides the previous coupon message so only the result of this preview is shown.
                tvCouponMessage.visibility = View.GONE
                fetchPreviewOrder(token)
            }
        }
    }

    private fun setLoading(show: Boolean) {
        loadingOverlay.visibility = if (show) View.VISIBLE else View.GONE
    }

    // ── API CALL (Preview Order) ──
    private fun fetchPreviewOrder(token: String) {
        // On a successful preview it fills the totals, balance box, discount list and confirm
        // button. On an HTTP error or a false status it shows a message, drops the coupon and
        // refreshes silently without one. A network failure closes the screen.
        RetrofitClient.getInstance().previewOrder(
            "Bearer $token", slugId, productId, variantId, qty, moduleJson, appliedCouponCode
        ).enqueue(object : Callback<OrderPreviewResponse> {
            override fun onResponse(call: Call<OrderPreviewResponse>, response: Response<OrderPreviewResponse>) {
                setLoading(false)

                if (response.isSuccessful && response.body()?.status == true) {
                    // This message appears whenever a coupon is set, and is shown before the data
                    // is checked for null.
                    if (!appliedCouponCode.isNullOrEmpty()) {
                        tvCouponMessage.text = "Coupon applied successfully!"
                        tvCouponMessage.setTextColor(ContextCompat.getColor(this@CheckoutActivity, R.color.bz_ok))
                        tvCouponMessage.visibility = View.VISIBLE
                    }
                    
                    // When data is null nothing below runs, so the totals and button keep their
                    // previous state.
                    val data = response.body()!!.data ?: return
                    previewOrderId = data.orderId
                    balanceInsufficient = data.balanceInsufficient
                    currentTotalPrice = data.price
                    currentWalletBalance = data.balance

                    // Update Top Price Breakdown
                    tvSubtotal.text = "$currencyCode ${String.format(Locale.US, "%.2f", data.mainPrice)}"
                    tvDiscount.text = "$currencyCode ${String.format(Locale.US, "%.2f", data.discount)}"
                    tvTotal.text = "$currencyCode ${String.format(Locale.US, "%.2f", currentTotalPrice)}"
                    tvBalance.text = "$currencyCode ${String.format(Locale.US, "%.2f", currentWalletBalance)}"

                    // UI Panel Update (Green/Red Box Logic)
                    
                    // Calculation for what is needed to be added
                    val neededAmount = if (currentTotalPrice > currentWalletBalance) {
                        currentTotalPrice - currentWalletBalance
                    } else {
                        0.0
                    }
                    
                    // Remaining after this order (Left)
                    val leftAfterOrder = data.remainingBalance

                    val formattedNeeded = String.format(Locale.US, "%.2f", neededAmount)
                    val formattedLeft = String.format(Locale.US, "%.2f", leftAfterOrder)

                    // Label, colour and box follow the server's flag rather than the local
                    // comparison; when not low, the figure shown is the server's remainingBalance,
                    // not a local difference.
                    val isLow = balanceInsufficient
                    val color = ContextCompat.getColor(this@CheckoutActivity, if (isLow) R.color.bz_danger else R.color.bz_ok)

                    // Looked up on every preview rather than stored in a field.
                    val tvLabel = findViewById<TextView>(R.id.tvRemainingLabel)
                    tvLabel.text = if (isLow) "You need to add" else "Left after this order"
                    tvLabel.setTextColor(color)
                    
                    tvRemaining.text = "$currencyCode ${if (isLow) formattedNeeded else formattedLeft}"
                    tvRemaining.setTextColor(color)

                    val bgDrawable = if (isLow) R.drawable.bz_bg_danger_box else R.drawable.bz_bg_ok_box
                    findViewById<View>(R.id.balanceBox).setBackgroundResource(bgDrawable)

                    // Discounts Breakdown list
                    layoutDiscounts.removeAllViews()
                    // The container was emptied just above so repeated previews do not stack rows;
                    // each map entry becomes a "• key: value" line, and a null or empty map leaves
                    // the container's visibility unchanged.
                    val staticDiscounts = data.staticDiscounts
                    if (staticDiscounts != null && staticDiscounts.isNotEmpty()) {
                        layoutDiscounts.visibility = View.VISIBLE
                        for ((key, value) in staticDiscounts) {
                            val dText = TextView(this@CheckoutActivity, null, 0, R.style.BzText_Small).apply {
                                text = "• $key: $value"
                                setPadding(0, 4, 0, 4)
                            }
                            layoutDiscounts.addView(dText)
                        }
                    }

                    // Enable Confirm Button
                    btnConfirm.isEnabled = true
                    btnConfirm.alpha = 1.0f

                    // The click listener is replaced on every preview, so the button always acts
                    // on the latest amount. The dialog appears whenever no coupon is set,
                    // including after the add-money sheet triggers a new preview.
                    if (balanceInsufficient) {
                        btnConfirm.text = "Add $currencyCode $formattedNeeded to continue"
                        btnConfirm.setOnClickListener { showAddMoneySheet(formattedNeeded) }
                        // Show dialog only if NOT a coupon action (i.e., first auto-load)
                        if (appliedCouponCode.isNullOrEmpty()) {
                            showPremiumLowBalanceDialog()
                        }
                    } else {
                        btnConfirm.text = "Confirm order"
                        btnConfirm.setOnClickListener { performConfirmOrder() }
                    }

                } else {
                    // A missing error body makes the !! throw, and a body that is not JSON or has
                    // no message also throws; either way the catch shows a fallback text. This
                    // happens too when HTTP succeeds but status is false. Both branches clear the
                    // coupon.
                    try {
                        val errStr = response.errorBody()?.string()
                        val errJson = JSONObject(errStr!!)
                        val msg = errJson.getString("message")
                        tvCouponMessage.text = msg
                        tvCouponMessage.setTextColor(ContextCompat.getColor(this@CheckoutActivity, R.color.bz_danger))
                        tvCouponMessage.visibility = View.VISIBLE
                        appliedCouponCode = null 
                    } catch (e: Exception) {
                        tvCouponMessage.text = if (appliedCouponCode.isNullOrEmpty()) "Could not load the order preview. Please try again." else "Invalid coupon code."
                        tvCouponMessage.setTextColor(ContextCompat.getColor(this@CheckoutActivity, R.color.bz_danger))
                        tvCouponMessage.visibility = View.VISIBLE
                        appliedCouponCode = null
                    }
                    
                    // Both branches above leave the coupon null, so the silent refresh runs
                    // whenever a token exists.
                    val t = sessionManager.getAuthToken()
                    if (!t.isNullOrBlank() && appliedCouponCode == null) {
                        fetchPreviewOrderSilently(t)
                    }
                }
            }

            // Any transport failure, even after a coupon attempt, ends the checkout screen.
            override fun onFailure(call: Call<OrderPreviewResponse>, t: Throwable) {
                setLoading(false)
                Toast.makeText(this@CheckoutActivity, "Network Error. Check Internet.", Toast.LENGTH_SHORT).show()
                finish()
            }
        })
    }

    // Helper for silent loading if needed
    private fun fetchPreviewOrderSilently(token: String) {
        // Always sends no coupon and leaves the loading overlay and wallet balance as they were;
        // the order id and the button's action follow this preview.
        RetrofitClient.getInstance().previewOrder(
            "Bearer $token", slugId, productId, variantId, qty, moduleJson, null
        ).enqueue(object : Callback<OrderPreviewResponse> {
            // Updates only the price rows, order id and button action; the balance box, discount
            // list and coupon message keep what the last full preview set.
            override fun onResponse(call: Call<OrderPreviewResponse>, response: Response<OrderPreviewResponse>) {
                if (response.isSuccessful && response.body()?.status == true) {
                    val data = response.body()!!.data ?: return
                    tvSubtotal.text = "$currencyCode ${String.format(Locale.US, "%.2f", data.mainPrice)}"
                    tvDiscount.text = "$currencyCode ${String.format(Locale.US, "%.2f", data.discount)}"
                    tvTotal.text = "$currencyCode ${String.format(Locale.US, "%.2f", data.price)}"
                    currentTotalPrice = data.price
                    previewOrderId = data.orderId
                    
                    // Example: price 550.00 against a stored balance of 500.00 gives 50.00, so the
                    // button reads "Add Money (BDT 50.00)". The button's enabled state is not
                    // changed here.
                    val needed = if (currentTotalPrice > currentWalletBalance) currentTotalPrice - currentWalletBalance else 0.0
                    if (needed > 0) {
                        btnConfirm.text = "Add Money (${currencyCode} ${String.format(Locale.US, "%.2f", needed)})"
                        balanceInsufficient = true
                        btnConfirm.setOnClickListener { showAddMoneySheet(String.format(Locale.US, "%.2f", needed)) }
                    } else {
                        btnConfirm.text = "Confirm order"
                        balanceInsufficient = false
                        btnConfirm.setOnClickListener { performConfirmOrder() }
                    }
                }
            }
            // Failures are ignored, leaving the screen as the previous preview left it.
            override fun onFailure(call: Call<OrderPreviewResponse>, t: Throwable) {}
        })
    }

    /**
     * The amount string pre-fills the sheet; the lambda handed to it reruns a full preview with
     * the overlay shown, so balance, box and button are worked out again.
     */
    private fun showAddMoneySheet(amount: String) {
        AddMoneyBottomSheet(amount) {
            val t = sessionManager.getAuthToken()
            if (!t.isNullOrBlank()) {
                setLoading(true)
                fetchPreviewOrder(t)
            }
        }.show(supportFragmentManager, "AddMoneySheetCheckout")
    }

    /**
     * প্রিমিয়াম লো-ব্যালেন্স ডায়ালগটি প্রদর্শন করে।
     */
    private fun showPremiumLowBalanceDialog() {
        // Amounts come from the fields the last preview set; if inflating the layout or any lookup
        // throws, a short toast is shown instead.
        try {
            val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_low_balance, null)
            val builder = AlertDialog.Builder(this)
            builder.setView(dialogView)

            val alertDialog = builder.create()
            // A transparent window background lets the layout's own background and shape show.
            alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

            val btnAddMoney = dialogView.findViewById<MaterialButton>(R.id.btnAddMoney)
            val btnClose = dialogView.findViewById<MaterialButton>(R.id.btnCloseDialog)
            
            // The three text views are set with safe calls, so a layout without them still opens
            // the dialog.
            val tvTotalVal = dialogView.findViewById<TextView>(R.id.tvOrderTotal)
            val tvBalanceVal = dialogView.findViewById<TextView>(R.id.tvCurrentBalance)
            val tvNeededVal = dialogView.findViewById<TextView>(R.id.tvNeededAmount)

            // Safety check values from current state
            val neededAmount = if (currentTotalPrice > currentWalletBalance) currentTotalPrice - currentWalletBalance else 0.0
            val formattedNeeded = String.format(Locale.US, "%.2f", neededAmount)

            tvTotalVal?.text = "$currencyCode ${String.format(Locale.US, "%.2f", currentTotalPrice)}"
            tvBalanceVal?.text = "$currencyCode ${String.format(Locale.US, "%.2f", currentWalletBalance)}"
            tvNeededVal?.text = "$currencyCode $formattedNeeded"
            btnAddMoney.text = "Add Money (${currencyCode} $formattedNeeded)"

            // The dialog is dismissed before the sheet opens, so only one is on screen.
            btnAddMoney.setOnClickListener {
                alertDialog.dismiss()
                showAddMoneySheet(formattedNeeded)
            }

            btnClose.setOnClickListener {
                alertDialog.dismiss()
            }

            alertDialog.show()
        } catch (e: Exception) {
            Toast.makeText(this, "Low Balance! Please add funds.", Toast.LENGTH_SHORT).show()
        }
    }

    // ── API CALL (Confirm Order) ──
    private fun performConfirmOrder() {
        // Returns silently, without showing the overlay, when there is no token or no successful
        // preview has supplied an order id yet.
        val token = sessionManager.getAuthToken() ?: return
        val oId = previewOrderId ?: return

        setLoading(true)
        // Sends the preview's order id along with the same fields the preview used; the preorder
        // flag is 1 or null.
        RetrofitClient.getInstance().confirmOrder(
            "Bearer $token", oId, slugId, productId, variantId, qty, moduleJson, appliedCouponCode,
            if (isPreorder) 1 else null
        ).enqueue(object : Callback<OrderConfirmResponse> {
            override fun onResponse(call: Call<OrderConfirmResponse>, response: Response<OrderConfirmResponse>) {
                setLoading(false)
                if (response.isSuccessful && response.body()?.status == true) {
                    // Falls back to the preview order id when the response carries none.
                    val successOrderId = response.body()?.orderId ?: oId
                    
                    // Go to success page
                    val intent = Intent(this@CheckoutActivity, OrderSuccessActivity::class.java).apply {
                        putExtra("ORDER_ID", successOrderId)
                        putExtra("PROD_NAME", productName)
                        putExtra("VAR_NAME", variantName)
                        putExtra("QTY", qty)
                        // The total passed on is the one from the most recent preview.
                        putExtra("TOTAL_PRICE", currentTotalPrice)
                        // Clearing the task means Back from the success screen cannot return to
                        // this checkout.
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    startActivity(intent)
                    finish()
                } else {
                    // The error body's "message" is shown when it parses; otherwise the response
                    // body's message is tried, then a generic text.
                    try {
                        val errStr = response.errorBody()?.string()
                        val errJson = JSONObject(errStr!!)
                        Toast.makeText(this@CheckoutActivity, errJson.getString("message"), Toast.LENGTH_LONG).show()
                    } catch (e: Exception) {
                        Toast.makeText(this@CheckoutActivity, response.body()?.message ?: "Failed to place order", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            // Unlike a preview failure, the screen stays open so the user can press confirm again.
            override fun onFailure(call: Call<OrderConfirmResponse>, t: Throwable) {
                setLoading(false)
                Toast.makeText(this@CheckoutActivity, "Network Error", Toast.LENGTH_SHORT).show()
            }
        })
    }

    // ── File Upload Pipeline ────────────────────────────

    private fun uploadFilesIfNeededThen(done: (String) -> Unit) {
        val token = sessionManager.getAuthToken()
        // In these cases the callback runs at once, before any network call.
        if (token.isNullOrBlank() || moduleJson == "{}" || moduleJson.isBlank()) { done(moduleJson); return }
        // Malformed JSON parses as an empty object, so the callback then receives "{}".
        val obj = try { JSONObject(moduleJson) } catch (e: Throwable) { JSONObject() }
        val keys = obj.keys(); val tasks = ArrayList<Pair<String, Any>>()
        while (keys.hasNext()) {
            val k = keys.next(); val v = obj.get(k)
            if (v is String && v.startsWith("content://")) tasks.add(Pair(k, v))
            else if (v is JSONArray) { for (i in 0 until v.length()) { if (v.optString(i).startsWith("content://")) { tasks.add(Pair(k, v)); break } } }
        }
        if (tasks.isEmpty()) { done(obj.toString()); return }
        // Uploads run one after another, starting from the first task.
        uploadNextFileTask(token, obj, tasks, 0, done)
    }

    private fun uploadNextFileTask(token: String, obj: JSONObject, tasks: List<Pair<String, Any>>, idx: Int, done: (String) -> Unit) {
        if (idx >= tasks.size) { done(obj.toString()); return }
        val (k, v) = tasks[idx]
        if (v is String) {
            uploadSingleUri(token, Uri.parse(v)) { url -> if (url != null) obj.put(k, url); uploadNextFileTask(token, obj, tasks, idx + 1, done) }
        } else if (v is JSONArray) {
            val arr = JSONArray(); uploadArrayUris(token, v, 0, arr) { obj.put(k, arr); uploadNextFileTask(token, obj, tasks, idx + 1, done) }
        } else uploadNextFileTask(token, obj, tasks, idx + 1, done)
    }

    /**
     * Walks the array by index through callbacks, so output order matches input order, minus
     * entries whose upload failed.
     */
    private fun uploadArrayUris(token: String, arr: JSONArray, i: Int, out: JSONArray, done: () -> Unit) {
        if (i >= arr.length()) { done(); return }
        val s = arr.optString(i)
        if (!s.startsWith("content://")) { out.put(s); uploadArrayUris(token, arr, i + 1, out, done); return }
        uploadSingleUri(token, Uri.parse(s)) { url -> if (url != null) out.put(url); uploadArrayUris(token, arr, i + 1, out, done) }
    }

    private fun uploadSingleUri(token: String, uri: Uri, done: (String?) -> Unit) {
        // If the file cannot be read, done(null) runs at once with no request.
        val part = uriToMultipart(uri) ?: return done(null)
        RetrofitClient.getInstance().uploadFile("Bearer $token", part).enqueue(object : Callback<UploadResponse> {
            // Only a successful HTTP response with a true status passes the returned URL on, and
            // that URL itself may still be null.
            override fun onResponse(call: Call<UploadResponse>, r: Response<UploadResponse>) { if (r.isSuccessful && r.body()?.status == true) done(r.body()?.url) else done(null) }
            override fun onFailure(call: Call<UploadResponse>, t: Throwable) { done(null) }
        })
    }

    /**
     * Reads the whole content into memory, uses the resolver's MIME type or
     * application/octet-stream, and sends it as form field "file" with a time-based name; any
     * exception gives null.
     */
    private fun uriToMultipart(uri: Uri): MultipartBody.Part? {
        return try {
            val mime = contentResolver.getType(uri) ?: "application/octet-stream"
            val stream = contentResolver.openInputStream(uri) ?: return null
            val bytes = stream.use { it.readBytes() }
            val body = bytes.toRequestBody(mime.toMediaTypeOrNull())
            val name = "upload_${System.currentTimeMillis()}"
            MultipartBody.Part.createFormData("file", name, body)
        } catch (e: Throwable) { null }
    }
}
