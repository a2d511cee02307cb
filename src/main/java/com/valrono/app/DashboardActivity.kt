/*
 * Shows a dashboard screen with wallet, order, expense and discount totals and a list of
 * transactions. onCreate binds the views and then calls loadDashboardData. That method first draws
 * any dashboard JSON cached in SharedPreferences, then fetches fresh data over Retrofit, redraws
 * the screen and rewrites the cache. Pull-to-refresh reruns the same load. updateDashboardUI
 * formats every amount to two decimals behind the currency code and attaches a new
 * TransactionAdapter on each call.
 */
package com.valrono.app

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.valrono.app.api.DashboardResponse
import com.valrono.app.api.RetrofitClient
import com.valrono.app.api.TransactionItem
import com.valrono.app.utils.Ui

import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DashboardActivity : AppCompatActivity() {

    private lateinit var session: SessionManager
    private lateinit var tvWallet: TextView
    private lateinit var tvTotalOrder: TextView
    private lateinit var tvExpense: TextView
    private lateinit var tvDiscount: TextView
    private lateinit var rvTransactions: RecyclerView
    private lateinit var layoutNoResult: LinearLayout

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        Ui.unifyHeader(this)

        session = SessionManager(this)

        // The views must be bound first, because loadDashboardData reads these lateinit fields at
        // once, and an earlier read would throw UninitializedPropertyAccessException.
        initViews()
        loadDashboardData()
    }

    private fun initViews() {
        tvWallet = findViewById(R.id.tvWallet)
        tvTotalOrder = findViewById(R.id.tvTotalOrder)
        tvExpense = findViewById(R.id.tvExpense)
        tvDiscount = findViewById(R.id.tvDiscount)
        rvTransactions = findViewById(R.id.rvTransactions)
        layoutNoResult = findViewById(R.id.layoutNoResult)

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)

        rvTransactions.layoutManager = LinearLayoutManager(this)

        val orangeColor = androidx.core.content.ContextCompat.getColor(this, R.color.orange_brand)
        swipeRefreshLayout.setColorSchemeColors(orangeColor)

        // The spinner is already showing when this fires, so the reload skips redrawing the cache
        // and waits for the server.
        swipeRefreshLayout.setOnRefreshListener {
            loadDashboardData()
        }

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
    }

    private fun loadDashboardData() {
        val token = session.getAuthToken()

        // Without a token no request is sent: the empty state is shown and any refresh spinner is
        // stopped.
        if (token.isNullOrEmpty()) {
            layoutNoResult.visibility = View.VISIBLE
            rvTransactions.visibility = View.GONE
            swipeRefreshLayout.isRefreshing = false
            return
        }

        val prefs = getSharedPreferences("BinzoUICache", Context.MODE_PRIVATE)

        val cachedDataString = prefs.getString("cached_dashboard_data", null)
        // The callbacks capture this flag to hide error toasts when cached data exists. It is set
        // even if the cached JSON later fails to parse.
        var isDataCached = false

        // Show cached data right away unless a pull-to-refresh is in progress
        if (cachedDataString != null) {
            isDataCached = true
            if (!swipeRefreshLayout.isRefreshing) {
                try {
                    val gson = com.google.gson.Gson()
                    val cachedResponse = gson.fromJson(cachedDataString, DashboardResponse::class.java)
                    updateDashboardUI(cachedResponse)
                } catch (e: Exception) {
                    // A corrupt cache is only logged, and the network request below still runs.
                    e.printStackTrace()
                }
            }
        }

        RetrofitClient.getInstance().getDashboardData("Bearer $token")
            .enqueue(object : Callback<DashboardResponse> {
                override fun onResponse(call: Call<DashboardResponse>, response: Response<DashboardResponse>) {
                    // The spinner is stopped before the outcome is checked, so it clears on
                    // success and on server errors alike.
                    swipeRefreshLayout.isRefreshing = false

                    // Both an HTTP 2xx and status == true are required. Because status is read
                    // through body()?, passing this check means the body was not null, which keeps
                    // the !! on the next line from throwing.
                    if (response.isSuccessful && response.body()?.status == true) {
                        val data = response.body()!!
                        updateDashboardUI(data)

                        // These cached values use the currency symbol and the raw wallet string,
                        // not the formatted currency code shown on screen. With currency and
                        // wallet both null, balance becomes "৳ 0.00".
                        val cur = data.currency ?: "৳"
                        val balance = "$cur ${data.wallet ?: "0.00"}"
                        val points = data.bnPoints ?: 0

                        val gson = com.google.gson.Gson()
                        val jsonToCache = gson.toJson(data)

                        // apply() writes in the background, so a read right after may still see
                        // the old values.
                        prefs.edit()
                            .putString("cached_dashboard_data", jsonToCache)
                            .putString("cached_balance", balance)
                            .putString("cached_currency_code", data.currencyCode ?: "BDT")
                            .putInt("cached_points", points)
                            .apply()
                    } else {
                        // This branch covers non-2xx codes and a body whose status is not true.
                        if (!isDataCached) {
                            Toast.makeText(this@DashboardActivity, "Server Error", Toast.LENGTH_SHORT).show()
                        }
                    }
                }

                override fun onFailure(call: Call<DashboardResponse>, t: Throwable) {
                    swipeRefreshLayout.isRefreshing = false
                    if (!isDataCached) {
                        Toast.makeText(this@DashboardActivity, "Network Error: ${t.message}", Toast.LENGTH_LONG).show()
                    }
                }
            })
    }

    /**
     * Each amount is parsed as a double, and a null or non-numeric string becomes 0.0. For
     * example, wallet "1234.5" with code null shows "BDT 1234.50". Locale.US keeps the decimal
     * separator a dot.
     */
    private fun updateDashboardUI(data: DashboardResponse) {
        val cur = data.currencyCode ?: "BDT"

        val walletAmt = data.wallet?.toDoubleOrNull() ?: 0.0
        val expenseAmt = data.totalExpense?.toDoubleOrNull() ?: 0.0
        val discountAmt = data.totalDiscount?.toDoubleOrNull() ?: 0.0

        val formattedWallet = String.format(Locale.US, "%.2f", walletAmt)
        val formattedExpense = String.format(Locale.US, "%.2f", expenseAmt)
        val formattedDiscount = String.format(Locale.US, "%.2f", discountAmt)

        tvWallet.text = "$cur $formattedWallet"
        tvTotalOrder.text = "${data.totalOrders}"
        tvExpense.text = "$cur $formattedExpense"
        tvDiscount.text = "$cur $formattedDiscount"

        val transactionList = data.transactions ?: emptyList()
        // An empty or null list hides the RecyclerView and shows the no-result layout instead.
        if (transactionList.isNotEmpty()) {
            layoutNoResult.visibility = View.GONE
            rvTransactions.visibility = View.VISIBLE
            // A new adapter replaces the old one on every update, so cached rows are fully swapped
            // out when server data arrives.
            rvTransactions.adapter = TransactionAdapter(transactionList, cur)
        } else {
            layoutNoResult.visibility = View.VISIBLE
            rvTransactions.visibility = View.GONE
        }
    }

    /**
     * Binds each TransactionItem to an item_transaction row, with its title, its date and its
     * amount after the currency code passed in.
     */
    inner class TransactionAdapter(
        private val list: List<TransactionItem>,
        private val currencyCode: String
    ) : RecyclerView.Adapter<TransactionAdapter.TransViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_transaction, parent, false)
            return TransViewHolder(v)
        }

        override fun onBindViewHolder(holder: TransViewHolder, position: Int) {
            val item = list[position]

            holder.tvTitle.text = item.title
            holder.tvDate.text = item.date

            // The amount is formatted the same way as the totals: unparsable text becomes 0.00,
            // and "50" shows as "50.00".
            val rawAmount = item.amount?.toDoubleOrNull() ?: 0.0
            val formattedAmount = String.format(Locale.US, "%.2f", rawAmount)
            holder.tvAmount.text = "$currencyCode $formattedAmount"
        }

        override fun getItemCount() = list.size

        inner class TransViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
            val tvDate: TextView = itemView.findViewById(R.id.tvDate)
            val tvAmount: TextView = itemView.findViewById(R.id.tvAmount)
        }
    }
}
