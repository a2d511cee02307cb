/*
 * Shows a bottom sheet that the user cannot dismiss, loads the list of currencies from the server,
 * puts the suggested currency on a card and lays out the rest in a three-column grid. Once the
 * list arrives, a 10-second countdown fills a progress bar across the confirm area and saves the
 * suggested currency when it runs out. Tapping the card or a grid cell cancels the timer and saves
 * that code at once. saveCurrency sets isSaving, which stops further manual picks and the timer's
 * own save, and a failed save clears it and shows the list again. On a successful save the code is
 * stored in the session, the sheet closes and onSuccess runs half a second later, while onDismiss
 * cancels the timer and calls any listener given to setOnDismissListener.
 */
package com.valrono.app.ui

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valrono.app.R
import com.valrono.app.SessionManager
import com.valrono.app.api.CommonResponse
import com.valrono.app.api.CurrencyListResponse
import com.valrono.app.api.CurrencyModel
import com.valrono.app.api.RetrofitClient
import com.valrono.app.utils.bzHex
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * onSuccess runs on the main looper 500 ms after a successful save closes the sheet; by default it
 * does nothing.
 */
class WalletSetupBottomSheet(
    private val onSuccess: () -> Unit = {},
) : BottomSheetDialogFragment() {

    private lateinit var session: SessionManager
    private var countDownTimer: CountDownTimer? = null
    // Starts as USD and is replaced in setupUI by the server's suggestion, or USD again if none
    // comes; the timer text and the automatic save both read it.
    private var suggestedCurrency: String = "USD"
    // True from the start of saveCurrency until a save fails; while true, manualSelect returns at
    // once and onFinish skips its save.
    private var isSaving = false
    // Only one listener is kept, so a later setOnDismissListener call replaces the earlier one; it
    // fires on every dismissal, whatever the cause.
    private var onDismissListener: (() -> Unit)? = null
    fun setOnDismissListener(listener: () -> Unit) {
        onDismissListener = listener
    }

    // UI References
    private lateinit var layoutLoading: LinearLayout
    private lateinit var layoutContent: LinearLayout
    private lateinit var tvLoadingText: TextView
    private lateinit var cardSuggested: CardView
    private lateinit var tvSuggestedCode: TextView
    private lateinit var tvSuggestedSymbol: TextView
    private lateinit var rvOtherCurrencies: RecyclerView
    // Its measured width is the full length the progress bar grows to.
    private lateinit var btnConfirmContainer: FrameLayout
    private lateinit var viewProgress: View
    private lateinit var tvTimerText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Rebuilt by the system (rotation, process restore), the sheet has lost its callbacks. It
        // goes, and the rebuilt main screen opens a new one if the dashboard still asks.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Back, outside taps and swiping cannot close the sheet, so it only goes away through
        // dismissAllowingStateLoss after a successful save or a failed currency list (the main
        // screen asks again on its next dashboard). The fragment's own flag is the one
        // DialogFragment puts on the dialog.
        isCancelable = false
        dialog.setCanceledOnTouchOutside(false)
        // Lock sheet visibility
        dialog.behavior.isHideable = false
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // The sheet's container view exists only once the dialog is shown, so its background is
        // cleared here, leaving the inflated layout to paint the sheet.
        dialog.setOnShowListener {
            val bottomSheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            bottomSheet?.setBackgroundColor(Color.TRANSPARENT)
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.bottom_sheet_currency_setup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireContext()
        session = SessionManager(context)

        // Bind Views
        layoutLoading = view.findViewById(R.id.layoutLoading)
        layoutContent = view.findViewById(R.id.layoutContent)
        cardSuggested = view.findViewById(R.id.cardSuggested)
        tvSuggestedCode = view.findViewById(R.id.tvSuggestedCode)
        tvSuggestedSymbol = view.findViewById(R.id.tvSuggestedSymbol)
        rvOtherCurrencies = view.findViewById(R.id.rvOtherCurrencies)
        btnConfirmContainer = view.findViewById(R.id.btnConfirmContainer)
        viewProgress = view.findViewById(R.id.viewProgress)
        tvTimerText = view.findViewById(R.id.tvTimerText)
        tvLoadingText = view.findViewById(R.id.tvLoadingText)


        // RecyclerView Setup (3 Columns)
        cardSuggested.descendantFocusability =
            ViewGroup.FOCUS_BLOCK_DESCENDANTS
        rvOtherCurrencies.layoutManager = GridLayoutManager(requireContext(), 3)

        // Start Logic
        fetchCurrencyData()
    }

    // Shows the loading layout, then asks the server for the currency list with the session's
    // bearer token. Without a token it returns with the loading layout still showing. A status of
    // true builds the UI, while an error status, an HTTP error or a network failure shows a toast
    // and closes the sheet.
    private fun fetchCurrencyData() {
        layoutLoading.visibility = View.VISIBLE
        layoutContent.visibility = View.GONE
        tvLoadingText.text = "Preparing Wallet Setup..."

        val token = session.getAuthToken() ?: return
        RetrofitClient.getInstance().getCurrencies("Bearer $token").enqueue(object : Callback<CurrencyListResponse> {
            override fun onResponse(call: Call<CurrencyListResponse>, response: Response<CurrencyListResponse>) {
                // A reply for a sheet that has closed meanwhile is dropped.
                if (!isAdded) return
                // status == true is false when the body is missing, so the non-null assertion on
                // the next line is reached only with a body present.
                if (response.isSuccessful && response.body()?.status == true) {
                    setupUI(response.body()!!)
                } else {
                    Toast.makeText(requireContext(), "Failed to load currencies", Toast.LENGTH_SHORT).show()
                    dismissAllowingStateLoss()
                }
            }
            override fun onFailure(call: Call<CurrencyListResponse>, t: Throwable) {
                if (!isAdded) return
                Toast.makeText(requireContext(), "Network Error", Toast.LENGTH_SHORT).show()
                dismissAllowingStateLoss()
            }
        })
    }

    // Example: suggested_currency "EUR" with USD, EUR and GBP in the list puts EUR on the card and
    // USD and GBP in the grid. If the suggested code is not in the list, the card is hidden, yet
    // the countdown still runs and saves that code. The timer starts in a post on the confirm
    // container, so the container has been laid out and has a width before the first tick reads
    // it.
    private fun setupUI(data: CurrencyListResponse) {
        layoutLoading.visibility = View.GONE
        layoutContent.visibility = View.VISIBLE

        // 1. Setup Suggested Card
        suggestedCurrency = data.suggested_currency ?: "USD"
        // find takes the first entry whose code matches; the filter below drops every entry with
        // that code from the grid.
        val suggestedModel = data.currencies.find { it.code == suggestedCurrency }

        if (suggestedModel != null) {
            tvSuggestedCode.text = suggestedModel.code
            tvSuggestedSymbol.text = suggestedModel.symbol

            // Click Suggested -> Confirm Immediate
            cardSuggested.setOnClickListener { manualSelect(suggestedModel.code) }
        } else {
            cardSuggested.visibility = View.GONE
        }

        // 2. Setup Grid List (Exclude Suggested)
        val otherList = data.currencies.filter { it.code != suggestedCurrency }
        rvOtherCurrencies.adapter = CurrencyGridAdapter(otherList) { selectedCode ->
            manualSelect(selectedCode)
        }

        // 3. Start Timer
        btnConfirmContainer.post { startSmartTimer() }
    }

    // Ticks about every 16 ms for 10 000 ms. Example: at 3 400 ms left, ceil(3.4) shows 3s and
    // progress is 1 − 0.34 = 0.66, so on a 300 px container the bar is 198 px wide.
    private fun startSmartTimer() {
        val totalTime = 10000L
        countDownTimer = object : CountDownTimer(totalTime, 16) {
            override fun onTick(millisUntilFinished: Long) {

                if (!isAdded || isDetached) {
                    return   // fragment no longer attached
                }

                // Rounding up makes the text read 10s at the start and 1s during the last second,
                // never 0s.
                val secondsLeft = Math.ceil(millisUntilFinished / 1000.0).toInt()
                tvTimerText.text = "Confirming $suggestedCurrency in ${secondsLeft}s"

                val progress = 1f - (millisUntilFinished.toFloat() / totalTime)
                val maxWidth = btnConfirmContainer.width
                viewProgress.layoutParams.width = (maxWidth * progress).toInt()
                viewProgress.requestLayout()
            }
            // The isSaving check keeps the timer from starting a second save after one is already
            // under way.
            override fun onFinish() {
                if (!isSaving) saveCurrency(suggestedCurrency)
            }
        }.start()
    }
    // Ignored while a save is in flight. Otherwise it stops the countdown, fills the bar to the
    // full container width and saves the chosen code.
    private fun manualSelect(code: String) {
        if (isSaving) return
        countDownTimer?.cancel()
        viewProgress.layoutParams.width = btnConfirmContainer.width
        viewProgress.requestLayout()
        tvTimerText.text = "Setting up $code..."
        saveCurrency(code)
    }

    // Being internal, it can also be called from elsewhere in the module. It sets isSaving first
    // so that clicks and the timer stop competing, then swaps to the loading layout and sends the
    // code. A failed save brings the list back but does not restart the countdown, so the user
    // then has to pick by hand.
    internal fun saveCurrency(code: String) {
        isSaving = true
        countDownTimer?.cancel()

        layoutContent.visibility = View.GONE
        layoutLoading.visibility = View.VISIBLE
        tvLoadingText.text = "Securing your account ($code)..."

        val token = session.getAuthToken() ?: return

        RetrofitClient.getInstance().setupWalletCurrency("Bearer $token", code)
            .enqueue(object : Callback<CommonResponse> {
                override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
                    if (response.isSuccessful && response.body()?.status == true) {
                        // The code goes into the session before the isAdded check, so it is stored
                        // even if the sheet has already closed.
                        session.saveCurrency(code)
                        // A sheet that has closed meanwhile has nothing more to show or call.
                        if (!isAdded) return

                        // First dismiss sheet, then trigger success action
                        dismissAllowingStateLoss()

                        // onSuccess runs on the main thread half a second after the dismiss,
                        // without any further check on the fragment.
                        Handler(Looper.getMainLooper()).postDelayed({
                            onSuccess()
                        }, 500)

                    } else {
                        if (!isAdded) return
                        isSaving = false
                        layoutContent.visibility = View.VISIBLE
                        layoutLoading.visibility = View.GONE
                        // On an HTTP error the body is null, so the toast falls back to "Error".
                        Toast.makeText(requireContext(), response.body()?.message ?: "Error", Toast.LENGTH_SHORT).show()
                    }
                }
                override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                    if (!isAdded) return
                    isSaving = false
                    layoutContent.visibility = View.VISIBLE
                    layoutLoading.visibility = View.GONE
                    Toast.makeText(requireContext(), "Network Error", Toast.LENGTH_SHORT).show()
                }
            })
    }
    // Stops the countdown so no later onFinish starts a save, then tells the registered listener.
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        countDownTimer?.cancel()
        onDismissListener?.invoke()
    }
    // Cancelling here as well keeps ticks from resizing views that belong to a destroyed view
    // hierarchy.
    override fun onDestroyView() {
        super.onDestroyView()
        countDownTimer?.cancel()
    }

    // --- GRID ADAPTER ---
    inner class CurrencyGridAdapter(
        private val list: List<CurrencyModel>,
        private val onClick: (String) -> Unit
    ) : RecyclerView.Adapter<CurrencyGridAdapter.VH>() {

        /**
         * Builds each cell in code: a card holding a vertical layout with two text views. The text
         * views carry android.R.id.text1 and text2 so that VH can find them again.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            // Build CardView programmatically
            val card = CardView(parent.context).apply {
                // setMargins, setPadding and the radius take raw pixels, so the spacing does not
                // scale with screen density.
                layoutParams = ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(8, 8, 8, 8) }
                radius = 24f
                cardElevation = 0f
                setCardBackgroundColor(bzHex(context, "#F3F4F6"))
                isClickable = true
                isFocusable = true

                val typedValue = TypedValue()
                // Resolves the theme's selectableItemBackground to a drawable and sets it as the
                // card's foreground, so the cell shows the theme's touch feedback.
                parent.context.theme.resolveAttribute(
                    android.R.attr.selectableItemBackground,
                    typedValue,
                    true
                )
                foreground = ContextCompat
                    .getDrawable(parent.context, typedValue.resourceId)
            }

            val layout = LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(16, 30, 16, 30)
                gravity = Gravity.CENTER
                // Blocking focus for the children leaves focus with the card, whose click listener
                // handles the selection.
                descendantFocusability =
                    ViewGroup.FOCUS_BLOCK_DESCENDANTS
            }

            val tvCode = TextView(parent.context).apply {
                id = android.R.id.text1
                textSize = 18f
                setTypeface(null, android.graphics.Typeface.BOLD)
                setTextColor(bzHex(context, "#111827"))
            }

            val tvSym = TextView(parent.context).apply {
                id = android.R.id.text2
                textSize = 12f
                setTextColor(bzHex(context, "#6B7280"))
            }

            layout.addView(tvCode); layout.addView(tvSym)
            card.addView(layout)
            return VH(card)
        }

        /**
         * The click listener is set again on every bind, so a recycled holder always reports the
         * code of the item it is showing now.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            holder.tvCode.text = item.code
            holder.tvSymbol.text = item.symbol

            holder.itemView.setOnClickListener {
                onClick(item.code)
            }
        }

        override fun getItemCount() = list.size

        /**
         * Looks up the two text views once, when the holder is created, instead of on every bind.
         */
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvCode: TextView = v.findViewById(android.R.id.text1)
            val tvSymbol: TextView = v.findViewById(android.R.id.text2)
        }
    }
}
