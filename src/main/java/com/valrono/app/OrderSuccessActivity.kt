/*
 * Shows the confirmation screen after an order is placed. Order ID, product, variant, quantity and
 * total come from the intent extras and are shown at once, while an authenticated request fetches
 * the order's live status and any voucher codes. The network callback recolors the status pill and
 * reveals the code button only when vouchers arrive. For orders not yet completed, it also opens a
 * one-time notice whose wording depends on the device's local time. The session must exist before
 * the fetch starts, and every exit path leads to a fresh main-screen task.
 */
package com.valrono.app

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.valrono.app.api.OrderDetailResponse
import com.valrono.app.api.RetrofitClient
import com.valrono.app.utils.HelpSheet
import com.valrono.app.utils.NotificationPermissionHelper
import com.valrono.app.utils.Ui

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.util.Calendar
import java.util.Locale

class OrderSuccessActivity : AppCompatActivity() {

    private lateinit var session: SessionManager
    /**
     * Ensures at most one auto notice per activity instance. It lives only in memory, so
     * recreating the activity resets it.
     */
    private var isPopupShown = false

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        Ui.edgeToEdge(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_success)

        Ui.padTop(findViewById<View>(R.id.osHeader))
        Ui.padBottom(findViewById<View>(R.id.osBar))

        // The tick starts invisible at 40% size and grows to full size over 420 ms; the overshoot
        // tension of 2 carries it briefly past full size before it settles.
        findViewById<View>(R.id.osTick).apply {
            scaleX = 0.4f; scaleY = 0.4f; alpha = 0f
            animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(420)
                .setInterpolator(OvershootInterpolator(2f)).start()
        }

        session = SessionManager(this)

        // Missing extras fall back to defaults (quantity 1, total 0.0), so the screen still
        // renders when opened without them.
        val orderId = intent.getStringExtra("ORDER_ID") ?: "Unknown"
        val productName = intent.getStringExtra("PROD_NAME") ?: "Product Item"
        val variantName = intent.getStringExtra("VAR_NAME") ?: "Standard"
        val qty = intent.getIntExtra("QTY", 1)
        val totalPrice = intent.getDoubleExtra("TOTAL_PRICE", 0.0)

        val btnBack = findViewById<ImageView>(R.id.btnBack)
        val tvOrderId = findViewById<TextView>(R.id.tvOrderId)
        val tvProductName = findViewById<TextView>(R.id.tvProductName)
        val tvVariantInfo = findViewById<TextView>(R.id.tvVariantInfo)
        val tvBnPoints = findViewById<TextView>(R.id.tvBnPoints)
        val tvTotalPaid = findViewById<TextView>(R.id.tvTotalPaid)
        val btnViewCode = findViewById<Button>(R.id.btnViewCode)
        val btnCopyId = findViewById<Button>(R.id.btnCopyId)
        val btnWhatsApp = findViewById<Button>(R.id.btnWhatsApp)
        val btnFacebook = findViewById<Button>(R.id.btnFacebook)
        val btnHome = findViewById<Button>(R.id.btnHome)

        val btnSupport = findViewById<Button>(R.id.btnSupport)
        val tvOrderStatus = findViewById<TextView>(R.id.tvOrderStatus)
        val viewStatusIndicator = findViewById<View>(R.id.viewStatusIndicator)

        tvOrderId.text = "#$orderId"
        tvProductName.text = productName
        // The quantity suffix appears only above 1: variant "Large" with qty 3 shows "Large × 3",
        // while qty 1 shows just "Large".
        tvVariantInfo.text = if (qty > 1) "$variantName × $qty" else variantName

        // Reads the currency code cached in preferences; "BDT" is used both when the key is absent
        // and when the stored value is null.
        val cachedCurrency = getSharedPreferences("BinzoUICache", Context.MODE_PRIVATE)
            .getString("cached_currency_code", "BDT") ?: "BDT"
        // Locale.US forces a dot as the decimal separator whatever the device locale, so 1234.5
        // becomes "1234.50".
        val formattedTotal = String.format(Locale.US, "%.2f", totalPrice)
        tvTotalPaid.text = "$cachedCurrency $formattedTotal"
        // Points are twice the total, rounded down: a total of 12.75 gives 25.5, shown as "+25".
        tvBnPoints.text = "+${Math.floor(totalPrice * 2).toInt()}"

        // ============== Actions ==============
        btnBack.setOnClickListener { goToHome() }

        // The code button stays hidden unless the fetch reports vouchers, so a failed or
        // token-less fetch never shows it.
        btnViewCode.visibility = View.GONE

        // The views are passed in because the asynchronous callback writes to them directly. The
        // session must already be set, since the fetch reads the token from it.
        fetchOrderDetailsAndStatus(orderId, btnViewCode, tvOrderStatus, viewStatusIndicator)

        btnCopyId.setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Order ID", orderId)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, "Copied!", Toast.LENGTH_SHORT).show()
        }

        btnWhatsApp.setOnClickListener { openUrl("https://whatsapp.com/channel/EXAMPLE_CHANNEL_ID") }
        btnFacebook.setOnClickListener { openUrl("https://www.facebook.com/exampleStorePage/") }
        btnHome.setOnClickListener { goToHome() }

        btnSupport.setOnClickListener {
            HelpSheet.show(this)
        }

        NotificationPermissionHelper.checkAndPromptForPermission(this)
    }

    /**
     * Without a stored token, the pill is set to PENDING and no request is sent.
     */
    private fun fetchOrderDetailsAndStatus(orderId: String, btnViewCode: Button, tvOrderStatus: TextView, viewStatusIndicator: View) {
        val token = session.getAuthToken()
        if (token.isNullOrEmpty()) {
            tvOrderStatus.text = "PENDING"
            return
        }

        // Retrofit's enqueue runs the call off the main thread and, on Android, delivers both
        // callbacks on the main thread, which is what lets them touch views.
        RetrofitClient.getInstance().getOrderDetails("Bearer $token", orderId).enqueue(object : Callback<OrderDetailResponse> {
            override fun onResponse(call: Call<OrderDetailResponse>, response: Response<OrderDetailResponse>) {
                // The body's own status flag must be true as well as the HTTP status. Anything
                // else falls to the PENDING branch, which leaves the pill's color as it was.
                if (response.isSuccessful && response.body()?.status == true) {
                    val vouchersList = response.body()?.data?.vouchers
                    val fetchedStatus = response.body()?.data?.status ?: "Pending"

                    // 🚀 Dynamic Status Pill 
                    tvOrderStatus.text = fetchedStatus.uppercase()
                    
                    // Exactly "completed", ignoring case, uses the success color. Any status
                    // containing "refund", such as "Partially Refunded", uses the danger color.
                    // Anything else, such as "Processing", uses the accent color.
                    if (fetchedStatus.equals("Completed", ignoreCase = true)) {
                        tvOrderStatus.setTextColor(ContextCompat.getColor(this@OrderSuccessActivity, R.color.bz_ok))
                        viewStatusIndicator.backgroundTintList = ContextCompat.getColorStateList(this@OrderSuccessActivity, R.color.bz_ok)
                    } else if (fetchedStatus.contains("Refund", ignoreCase = true)) {
                        tvOrderStatus.setTextColor(ContextCompat.getColor(this@OrderSuccessActivity, R.color.bz_danger))
                        viewStatusIndicator.backgroundTintList = ContextCompat.getColorStateList(this@OrderSuccessActivity, R.color.bz_danger)
                    } else {
                        tvOrderStatus.setTextColor(ContextCompat.getColor(this@OrderSuccessActivity, R.color.bz_accent))
                        viewStatusIndicator.backgroundTintList = ContextCompat.getColorStateList(this@OrderSuccessActivity, R.color.bz_accent)
                    }

                    // 🚀 Auto-trigger the waiting message popup ONLY IF NOT COMPLETED
                    if (!fetchedStatus.equals("Completed", ignoreCase = true)) {
                        // The flag is set after the call, so an exception inside the popup code is
                        // caught there and still marks it as shown.
                        if (!isPopupShown) {
                            checkAndShowPremiumAutoPopup()
                            isPopupShown = true
                        }
                    }

                    // 🚀 VOUCHER CODE LOGIC
                    if (!vouchersList.isNullOrEmpty()) {
                        btnViewCode.visibility = View.VISIBLE
                        
                        // The text is built on each click from the captured list. Two vouchers
                        // give "A\nCode: X\n\nB\nCode: Y", because trim drops the final blank
                        // lines.
                        btnViewCode.setOnClickListener {
                            var codeText = ""
                            for (v in vouchersList) {
                                codeText += "${v.label}\nCode: ${v.code}\n\n"
                            }
                            showPremiumCodeDialog("Digital Code / Voucher", codeText.trim())
                        }
                    }
                } else {
                    tvOrderStatus.text = "PENDING"
                }
            }

            override fun onFailure(call: Call<OrderDetailResponse>, t: Throwable) {
                tvOrderStatus.text = "PENDING"
            }
        })
    }

    /**
     * Returning when isFinishing is true keeps a late network response from opening a dialog on an
     * activity that is closing. Any other exception is printed and swallowed, so no notice
     * appears.
     */
    fun checkAndShowPremiumAutoPopup() {
        if (isFinishing) return
        try {
            val calendar = Calendar.getInstance()
            // Minutes since local midnight decide the message. 01:01 gives 61 and 10:00 gives 600,
            // so both show the closed notice. 10:01 gives 601 and 00:45 gives 45, so both show the
            // received notice.
            val currentMinutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)

            val title: String
            val msgEng: String
            val msgBn: String

            if (currentMinutes in 61..600) {
                title = "Office Closed 🌙"
                msgEng = "Our office is closed right now. Your order will be processed after 10:00 AM. Please bear with us."
                msgBn = "\u0986\u09ae\u09be\u09a6\u09c7\u09b0 \u0985\u09ab\u09bf\u09b8 \u0995\u09be\u09b0\u09cd\u09af\u0995\u09cd\u09b0\u09ae \u09b0\u09be\u09a4 \u09e7:\u09e6\u09e7 AM \u09a5\u09c7\u0995\u09c7 \u09b8\u0995\u09be\u09b2 \u09e7\u09e6:\u09e6\u09e6 AM \u09aa\u09b0\u09cd\u09af\u09a8\u09cd\u09a4 \u09ac\u09a8\u09cd\u09a7 \u09a5\u09be\u0995\u09c7\u0964 \u0986\u09aa\u09a8\u09be\u09b0 \u0985\u09b0\u09cd\u09a1\u09be\u09b0\u099f\u09bf \u09b8\u0995\u09be\u09b2 \u09e7\u09e6 \u099f\u09be\u09b0 \u09aa\u09b0 \u09b8\u09ae\u09cd\u09aa\u09c2\u09b0\u09cd\u09a3 \u0995\u09b0\u09be \u09b9\u09ac\u09c7\u0964"
            } else {
                title = "Order Received! ✅"
                msgEng = "We have received your order. Please wait a few minutes, there is no need to message customer support."
                msgBn = "\u0986\u09aa\u09a8\u09be\u09b0 \u0985\u09b0\u09cd\u09a1\u09be\u09b0\u099f\u09bf \u09b8\u09ab\u09b2\u09ad\u09be\u09ac\u09c7 \u0997\u09cd\u09b0\u09b9\u09a3 \u0995\u09b0\u09be \u09b9\u09af\u09bc\u09c7\u099b\u09c7\u0964 \u0985\u09a8\u09c1\u0997\u09cd\u09b0\u09b9 \u0995\u09b0\u09c7 \u0995\u09bf\u099b\u09c1\u0995\u09cd\u09b7\u09a3 \u0985\u09aa\u09c7\u0995\u09cd\u09b7\u09be \u0995\u09b0\u09c1\u09a8, \u09b8\u09be\u09aa\u09cb\u09b0\u09cd\u099f \u099f\u09bf\u09ae\u09c7 \u09ae\u09c7\u09b8\u09c7\u099c \u0995\u09b0\u09be\u09b0 \u0995\u09cb\u09a8\u09cb \u09aa\u09cd\u09b0\u09af\u09bc\u09cb\u099c\u09a8 \u09a8\u09c7\u0987\u0964"
            }

            // The English text and the second-language text fill separate views of the same
            // dialog.
            showPremiumNoticeDialog(title, msgEng, msgBn)
        } catch (e: Exception) { e.printStackTrace() }
    }

    // =========================================
    // PREMIUM DIALOG METHODS
    // =========================================
    private fun showPremiumNoticeDialog(title: String, msgEng: String, msgBn: String) {
        // The notice cannot be cancelled, so only its close button dismisses it.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_premium_notice)
        // A transparent window background lets the layout's own shape show. Width is set to match
        // the parent, because a titleless dialog otherwise wraps its content.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.setCancelable(false)

        val tvTitle = dialog.findViewById<TextView>(R.id.dialogTitle)
        val tvMsgEng = dialog.findViewById<TextView>(R.id.dialogMsgEng)
        val tvMsgBn = dialog.findViewById<TextView>(R.id.dialogMsgBn)
        val btnClose = dialog.findViewById<Button>(R.id.btnCloseDialog)

        tvTitle.text = title
        tvMsgEng.text = msgEng
        tvMsgBn.text = msgBn

        btnClose.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Unlike the notice, this dialog can be dismissed by back or an outside tap. The copy button
     * copies the whole combined text and then closes it.
     */
    fun showPremiumCodeDialog(title: String, content: String) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_premium_code)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.setCancelable(true)

        val tvTitle = dialog.findViewById<TextView>(R.id.dialogTitle)
        val tvContent = dialog.findViewById<TextView>(R.id.dialogContent)
        val btnClose = dialog.findViewById<Button>(R.id.btnCloseDialog)
        val btnCopy = dialog.findViewById<Button>(R.id.btnCopyDialog)

        tvTitle.text = title
        tvContent.text = content

        btnClose.setOnClickListener { dialog.dismiss() }

        btnCopy.setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Copied Codes", content)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, "Codes Copied Successfully! 🎉", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }

        dialog.show()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // System back also sends the user to a fresh main-screen task instead of the previous
        // screen.
        super.onBackPressed()
        goToHome()
    }

    private fun openUrl(url: String) {
        // Failures, such as no app able to open the link, are swallowed, so the tap does nothing.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {}
    }

    private fun goToHome() {
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TASK with NEW_TASK empties the back stack, so pressing back from the main screen
        // cannot return to this confirmation or the checkout before it.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }
}
