/*
 * Loads the signed-in user's recharge methods and shows them in a list. Picking a method and
 * typing an amount shows what is paid, the fee and what is credited. On confirm, it asks the
 * server for a payment URL and opens it in PaymentGatewayActivity. Both method taps and amount
 * edits go through calculateAndDisplayUI, which recomputes everything from the adapter's current
 * selection and the amount field and is the one place that enables the confirm button. loadMethods
 * and onConfirm run their network calls asynchronously and ignore replies that arrive after the
 * sheet is no longer added.
 */
package com.valrono.app.ui

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valrono.app.PaymentGatewayActivity
import com.valrono.app.R
import com.valrono.app.SessionManager
import com.valrono.app.adapter.PaymentMethodAdapter
import com.valrono.app.api.InitiateRechargeRequest
import com.valrono.app.api.InitiateRechargeResponse
import com.valrono.app.api.PaymentMethodItem
import com.valrono.app.api.RechargeMethodsResponse
import com.valrono.app.api.RetrofitClient
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

/**
 * Bottom Sheet for adding money via gateway. Both arguments have defaults, so the system can
 * rebuild the sheet (rotation, process restore). A rebuilt sheet has lost its caller's callback, so
 * after a payment made there the screen beneath shows the new balance when it next loads.
 */
class AddMoneyBottomSheet(
    private val preFillAmount: String? = null,
    private val onPaymentSuccess: () -> Unit = {}
) : BottomSheetDialogFragment() {

    // Used by bind when it logs a view id that the layout lacks.
    companion object { private const val TAG = "AddMoneyBottomSheet" }

    // Set in onCreateView, so loadMethods and onConfirm must not run before it.
    private lateinit var session: SessionManager
    // Also set in onCreateView; calculateAndDisplayUI reads its selection and would fail if called
    // earlier.
    private lateinit var adapter: PaymentMethodAdapter
    // Handed to PaymentMethodAdapter at construction; no other code in this class writes to it.
    private val methods = mutableListOf<PaymentMethodItem>()

    // Views are nullable because bind returns null for a missing id, so every use goes through ?.
    // and a missing view just skips its update.
    private var rvMethods:           RecyclerView?  = null
    private var etAmount:            EditText?      = null
    private var tvCurrencyPrefix:    TextView?      = null
    private var cardExchangeRate:    CardView?      = null
    private var tvExchangeRate:      TextView?      = null
    private var groupAmount:         View?          = null
    private var tvPayAmount:         TextView?      = null
    private var tvPayCurrency:       TextView?      = null
    private var tvFeeLabel:          TextView?      = null
    private var tvFeeAmount:         TextView?      = null
    private var tvFeeCurrency:       TextView?      = null
    private var tvGetAmount:         TextView?      = null
    private var tvGetCurrency:       TextView?      = null
    private var btnConfirm:          MaterialButton? = null
    private var progressBar:         ProgressBar?   = null
    private var btnClose:            ImageView?     = null

    // Starts at a default, is replaced by the cached value in onCreateView, then by the server's
    // userCurrency; it labels the fee and credited amounts and is compared with each method's
    // currency.
    private var userCurrencyCode:    String         = "BDT"
    // Only feeds the exchange-rate card text; the amount breakdown uses each method's own
    // conversionRate instead.
    private var usdToUserRate:       Double         = 1.0

    // Registered as a property initializer because a fragment must register result launchers
    // before it is created.
    private val gatewayLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->

        if (res.resultCode == Activity.RESULT_OK) {
            // A missing result_status extra becomes "unknown", which is then toasted as "Payment
            // unknown".
            val status = res.data?.getStringExtra("result_status") ?: "unknown"

            if (status == "success") {
                Toast.makeText(requireContext(), "Recharge Successful ✅", Toast.LENGTH_LONG).show()
                onPaymentSuccess()
            } else {
                Toast.makeText(requireContext(), "Payment $status", Toast.LENGTH_SHORT).show()
            }
        }
        // Runs for every result, including cancels; the state-loss variant avoids an exception if
        // the host has already saved its state.
        dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // The sheet view exists only once the dialog is shown, so the behavior is configured in
        // the show listener.
        dialog.setOnShowListener {
            val sheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            sheet?.let {
                val behavior = BottomSheetBehavior.from(it)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                // Makes the collapsed height as tall as the screen, so the sheet does not settle
                // at a partial height.
                behavior.peekHeight = resources.displayMetrics.heightPixels 
            }
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.bottom_sheet_add_money_native, container, false)
        session = SessionManager(requireContext())

        // ── Initialize Views ──
        rvMethods         = view.bind(R.id.rvMethods, "rvMethods")
        etAmount          = view.bind(R.id.etAmount, "etAmount")
        tvCurrencyPrefix  = view.bind(R.id.tvCurrencyPrefix, "tvCurrencyPrefix")
        cardExchangeRate  = view.bind(R.id.cardExchangeRate, "cardExchangeRate")
        tvExchangeRate    = view.bind(R.id.tvExchangeRate, "tvExchangeRate")

        tvPayAmount       = view.bind(R.id.tvPayAmount, "tvPayAmount")
        tvPayCurrency     = view.bind(R.id.tvPayCurrency, "tvPayCurrency")
        tvFeeLabel        = view.bind(R.id.tvFeeLabel, "tvFeeLabel")
        tvFeeAmount       = view.bind(R.id.tvFeeAmount, "tvFeeAmount")
        tvFeeCurrency     = view.bind(R.id.tvFeeCurrency, "tvFeeCurrency")
        tvGetAmount       = view.bind(R.id.tvGetAmount, "tvGetAmount")
        tvGetCurrency     = view.bind(R.id.tvGetCurrency, "tvGetCurrency")

        btnConfirm        = view.bind(R.id.btnConfirm, "btnConfirm")
        progressBar       = view.bind(R.id.progressBar, "progressBar")
        btnClose          = view.bind(R.id.btnClose, "btnClose")
        groupAmount       = view.bind(R.id.groupAmount, "groupAmount")

        btnClose?.setOnClickListener { dismissAllowingStateLoss() }

        // ── Setup Default Currency ──
        val cachedPrefs = requireContext().getSharedPreferences("BinzoUICache", android.content.Context.MODE_PRIVATE)
        // This cached code is shown until loadMethods replaces it with the server's currency.
        userCurrencyCode = cachedPrefs.getString("cached_currency_code", "BDT") ?: "BDT"
        tvCurrencyPrefix?.text = userCurrencyCode

        // ── Setup RecyclerView & Adapter ──
        adapter = PaymentMethodAdapter(methods) { _ ->
            groupAmount?.visibility = View.VISIBLE
            // Focus moves to the amount field only when it is empty, so an amount already entered
            // keeps its place.
            if (etAmount?.text.isNullOrBlank()) {
                etAmount?.requestFocus()
            }
            // A tap changes the selection, so the breakdown and button state are recomputed.
            calculateAndDisplayUI()
        }

        rvMethods?.layoutManager = LinearLayoutManager(requireContext())
        rvMethods?.adapter = adapter

        // ── Defaults ──
        groupAmount?.visibility = View.GONE
        
        // ── বাটন শুরুতে ডিজেবল এবং ধূসর রাখবে ──
        btnConfirm?.isEnabled = false
        // The tint stays the same in every state; only alpha, 0.45 for disabled and 1.0 for
        // enabled, shows whether the button is active.
        btnConfirm?.apply {
            backgroundTintList = ContextCompat.getColorStateList(context, R.color.bz_accent)
            alpha = 0.45f
        }

        // The pre-filled text is set before the text watcher is attached, so it does not trigger a
        // recalculation here.
        if (!preFillAmount.isNullOrBlank()) {
            etAmount?.setText(preFillAmount)
        }

        // ── Listeners ──
        etAmount?.addTextWatcher { calculateAndDisplayUI() }
        btnConfirm?.setOnClickListener { onConfirm() }

        // Called last, once the adapter and views are ready, because its reply calls setData and
        // calculateAndDisplayUI.
        loadMethods()
        return view
    }

    // Logs and returns null instead of throwing when a view id is missing, so a layout without
    // some view still opens.
    private fun <T : View> View.bind(id: Int, name: String): T? {
        return findViewById<T>(id).also { if (it == null) Log.e(TAG, "❌ Missing view in XML: $name") }
    }

    // Only afterTextChanged forwards, giving one recalculation per edit.
    private fun EditText.addTextWatcher(onTextChanged: () -> Unit) {
        this.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { onTextChanged() }
        })
    }

    // The fee is treated as already inside the typed amount, and the fee and credited amounts are
    // shown in the user's currency. For example, with a 2% fee, 102 gives a fee of 102 × 2/102 =
    // 2.00 and a credit of 100.00. The pay amount is converted only when the method's currency
    // differs.
    private fun calculateAndDisplayUI() {
        val selectedMethod = adapter.selected
        // Empty or unparsable input becomes 0.0, which shows zero amounts and disables the button.
        val rawAmount = etAmount?.text?.toString()?.trim()?.toDoubleOrNull() ?: 0.0

        if (selectedMethod != null) {
            val feePercentage = selectedMethod.fee
            val payCurrency = selectedMethod.currency ?: "USD"
            val isSameCurrency = payCurrency == userCurrencyCode
            // With no rate, a foreign-currency method shows the pay amount unconverted.
            val conversionRate = selectedMethod.conversionRate ?: 1.0

            val feeMultiplier = feePercentage / (feePercentage + 100.0)
            val calculatedFee = rawAmount * feeMultiplier

            // Example: 100 with a conversionRate of 0.5 shows a pay amount of 50.00 in the
            // method's currency.
            val displayPayAmount = if (isSameCurrency) {
                rawAmount
            } else {
                rawAmount * conversionRate
            }

            // Clamped at zero for any fee value that would make the fee exceed the amount.
            val creditedAmount = Math.max(0.0, rawAmount - calculatedFee)

            tvPayAmount?.text = String.format(Locale.US, "%.2f", displayPayAmount)
            tvPayCurrency?.text = payCurrency

            // Whole percentages drop the decimals, so 2.0 shows as "FEE (2%)" and 2.5 as "FEE
            // (2.5%)".
            val feePercentStr = if (feePercentage % 1.0 == 0.0) {
                String.format(Locale.US, "%.0f", feePercentage)
            } else {
                String.format(Locale.US, "%.1f", feePercentage)
            }
            tvFeeLabel?.text = "FEE ($feePercentStr%)"
            tvFeeAmount?.text = "- ${String.format(Locale.US, "%.2f", calculatedFee)}"
            tvFeeCurrency?.text = userCurrencyCode

            tvGetAmount?.text = String.format(Locale.US, "%.2f", creditedAmount)
            tvGetCurrency?.text = userCurrencyCode
            
            // ── পরিমাণ ০ এর বেশি হলেই বাটন অ্যাক্টিভ হবে, নাহলে ধূসর থাকবে ──
            val isAmountValid = rawAmount > 0
            // Only a positive amount with a selected method enables confirm.
            btnConfirm?.isEnabled = isAmountValid
            btnConfirm?.apply {
                backgroundTintList = ContextCompat.getColorStateList(context, R.color.bz_accent)
                alpha = if (isAmountValid) 1.0f else 0.45f
            }

        } else {
            // মেথড সিলেক্ট করা না থাকলেও বাটন ডিজেবল থাকবে
            btnConfirm?.isEnabled = false
            // With no method selected, the button stays disabled whatever the amount.
            btnConfirm?.apply {
                backgroundTintList = ContextCompat.getColorStateList(context, R.color.bz_accent)
                alpha = 0.45f
            }
        }
    }

    private fun loadMethods() {
        val token = session.getAuthToken()
        // Without a token, no request is made and the sheet closes at once.
        if (token.isNullOrBlank()) {
            Toast.makeText(requireContext(), "Please login first", Toast.LENGTH_SHORT).show()
            dismissAllowingStateLoss()
            return
        }

        progressBar?.visibility = View.VISIBLE

        // Retrofit's enqueue runs the call off the main thread and delivers the callbacks on the
        // main thread on Android, so the views can be touched in them.
        RetrofitClient.getInstance().getRechargeMethods("Bearer $token")
            .enqueue(object : Callback<RechargeMethodsResponse> {
                override fun onResponse(
                    call: Call<RechargeMethodsResponse>,
                    response: Response<RechargeMethodsResponse>
                ) {
                    // A reply for a sheet that has closed meanwhile is dropped.
                    if (!isAdded) return
                    progressBar?.visibility = View.GONE

                    // An HTTP error shows a toast; a missing body or a false status returns
                    // silently and leaves the list unchanged.
                    if (!response.isSuccessful) {
                        Toast.makeText(requireContext(), "Methods API Error", Toast.LENGTH_SHORT).show()
                        return
                    }

                    val body = response.body() ?: return
                    if (!body.status) return

                    // A null method list is treated as empty.
                    adapter.setData(body.data ?: emptyList())
                    userCurrencyCode = body.userCurrency ?: "BDT"
                    // A missing rate defaults to 1.0, so the card then reads "1 USD = 1
                    // <currency>".
                    usdToUserRate = body.exchangeRate ?: 1.0

                    tvCurrencyPrefix?.text = userCurrencyCode
                    
                    // A rate of zero or less hides the card. Otherwise 110.0 shows as "110" and
                    // 109.75 as "109.75".
                    if (usdToUserRate > 0) {
                        cardExchangeRate?.visibility = View.VISIBLE
                        val rateDisplay = if (usdToUserRate % 1.0 == 0.0) {
                            String.format(Locale.US, "%.0f", usdToUserRate)
                        } else {
                            String.format(Locale.US, "%.2f", usdToUserRate)
                        }
                        tvExchangeRate?.text = "1 USD = $rateDisplay $userCurrencyCode"
                    } else {
                        cardExchangeRate?.visibility = View.GONE
                    }

                    // The amount group is hidden until a method is tapped; the recompute then sets
                    // the button from whatever the adapter now reports as selected.
                    groupAmount?.visibility = View.GONE
                    calculateAndDisplayUI()
                }

                override fun onFailure(call: Call<RechargeMethodsResponse>, t: Throwable) {
                    // Same guard as onResponse: a failure for a closed sheet is dropped.
                    if (!isAdded) return
                    progressBar?.visibility = View.GONE
                    Toast.makeText(
                        requireContext(),
                        "Network error",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })
    }

    private fun onConfirm() {
        val token = session.getAuthToken()
        // Each guard returns without feedback; the button state normally keeps these cases from
        // being reached.
        if (token.isNullOrBlank()) return
        val method = adapter.selected ?: return
        val amount = etAmount?.text?.toString()?.trim()?.toDoubleOrNull()

        if (amount == null || amount <= 0) return

        progressBar?.visibility = View.VISIBLE
        
        // API কল শুরু হলে বাটন তৎক্ষণাৎ ডিজেবল এবং ধূসর করে দেওয়া হবে
        btnConfirm?.isEnabled = false
        // The button is disabled while the request is in flight, so a second tap cannot start a
        // second recharge.
        btnConfirm?.apply {
            backgroundTintList = ContextCompat.getColorStateList(context, R.color.bz_accent)
            alpha = 0.45f
        }

        // Sends the method name and the amount as typed, not the converted pay amount.
        RetrofitClient.getInstance().initiateRecharge(
            "Bearer $token",
            InitiateRechargeRequest(method.name, amount)
        ).enqueue(object : Callback<InitiateRechargeResponse> {
            override fun onResponse(call: Call<InitiateRechargeResponse>, response: Response<InitiateRechargeResponse>) {
                // A reply for a sheet that has closed meanwhile is dropped.
                if (!isAdded) return
                progressBar?.visibility = View.GONE
                // Restores the button from the current selection and amount, whatever the outcome
                // below.
                calculateAndDisplayUI() // API থেকে রেসপন্স আসার পর ক্যালকুলেশন দিয়ে বাটনের অবস্থা ঠিক করবে

                val body = if (response.isSuccessful) response.body() else null

                if (!response.isSuccessful) {
                    Toast.makeText(requireContext(), "Initiate API Error", Toast.LENGTH_SHORT).show()
                    return
                }

                // A false status or a blank URL is reported the same way as a missing body.
                if (body == null || !body.status || body.payment_url.isNullOrBlank()) {
                    Toast.makeText(requireContext(), "Payment URL missing", Toast.LENGTH_SHORT).show()
                    return
                }

                // The gateway gets the URL as extra_url; its result comes back through
                // gatewayLauncher.
                val intent = Intent(requireContext(), PaymentGatewayActivity::class.java)
                intent.putExtra("extra_url", body.payment_url)
                gatewayLauncher.launch(intent)
            }

            override fun onFailure(call: Call<InitiateRechargeResponse>, t: Throwable) {
                if (!isAdded) return
                progressBar?.visibility = View.GONE
                // The button is re-enabled here as well, so the user can retry after a network
                // error.
                calculateAndDisplayUI() // নেটওয়ার্ক এরর আসলেও বাটনের অবস্থা ঠিক রাখবে
                Toast.makeText(requireContext(), "Network error", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
