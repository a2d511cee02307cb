/*
 * Shows a wallet screen with a balance and expiry summary above a paged, sortable list of recharge
 * history. onCreate binds the views and listeners, then starts loadWalletSummary and loadData(1).
 * Both loaders first paint JSON cached in shared preferences, then replace it with the network
 * result and rewrite the cache. loadData and the scroll listener share the paging state in
 * currentPage, lastPage and isLoading. A swipe refresh, or closing the add-money sheet through its
 * callback, restarts both loads from page 1.
 */
package com.valrono.app

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valrono.app.adapter.WalletRechargeAdapter
import com.valrono.app.api.RechargeHistoryResponse
import com.valrono.app.api.RetrofitClient
import com.valrono.app.api.WalletSummaryResponse
import com.valrono.app.ui.AddMoneyBottomSheet
import com.valrono.app.utils.Ui
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WalletRechargeActivity : AppCompatActivity() {

    private lateinit var session: SessionManager
    private lateinit var adapter: WalletRechargeAdapter
    private lateinit var progressBar: View
    private lateinit var tvEmpty: TextView
    private lateinit var tvWalletBalance: TextView
    private lateinit var tvWalletExpiry: TextView
    private lateinit var tvSort: TextView
    private lateinit var rvRecharges: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var nestedScrollView: NestedScrollView

    /**
     * Both page numbers are overwritten from the server response or the cached copy. The scroll
     * listener fetches another page only while currentPage < lastPage.
     */
    private var currentPage = 1
    private var lastPage = 1
    private var currentSearch: String? = null
    /**
     * The default here also feeds the isDefaultLoad check in loadData, so it must stay equal to
     * sortValues[0].
     */
    private var currentSort = "created_at.desc"
    /**
     * Set to true before each history request and cleared in both callbacks. While it is true,
     * loadData returns at once, so overlapping requests are never started.
     */
    private var isLoading = false

    /**
     * This array is matched by index with sortValues, so both must keep the same length and order.
     * For example, picking item 2 sends "amount.desc".
     */
    private val sortOptions = arrayOf("Recent first", "Oldest first", "Amount high to low", "Amount low to high")
    private val sortValues = arrayOf("created_at.desc", "created_at.asc", "amount.desc", "amount.asc")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_recharge)
        Ui.unifyHeader(this)

        session = SessionManager(this)
        initViews()
        setupListeners()

        // Set placeholder text immediately
        tvWalletBalance.text = "Balance: --"
        tvWalletExpiry.text = "Expiration date: --"

        // The adapter starts empty and must be attached before loadData runs, because the cache
        // path in loadData calls adapter.setData at once.
        adapter = WalletRechargeAdapter(mutableListOf())
        rvRecharges.layoutManager = LinearLayoutManager(this)
        rvRecharges.adapter = adapter

        loadWalletSummary()
        loadData(1)
    }

    private fun initViews() {
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        progressBar = findViewById(R.id.progressBar)
        tvEmpty = findViewById(R.id.tvEmpty)
        tvWalletBalance = findViewById(R.id.tvWalletBalance)
        tvWalletExpiry = findViewById(R.id.tvWalletExpiry)
        tvSort = findViewById(R.id.tvSort)
        rvRecharges = findViewById(R.id.rvRecharges)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        nestedScrollView = findViewById(R.id.nestedScrollView)
        
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.orange_brand))
    }

    private fun setupListeners() {
        findViewById<View>(R.id.btnAddMoney).setOnClickListener {
            // The lambda runs when the sheet reports an added payment, so the balance and the list
            // reload.
            val bottomSheet = AddMoneyBottomSheet {
                refreshPageData()
            }
            bottomSheet.show(supportFragmentManager, "AddMoneySheet")
        }

        swipeRefreshLayout.setOnRefreshListener { refreshPageData() }

        tvSort.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Sort by")
                .setItems(sortOptions) { _, which ->
                    currentSort = sortValues[which]
                    // The label repeats the chosen option with an arrow so it still looks
                    // tappable.
                    tvSort.text = "${sortOptions[which]} ▼"
                    loadData(1)
                }
                .show()
        }

        // Load the next page once the scroll view reaches the bottom
        nestedScrollView.setOnScrollChangeListener { v: NestedScrollView, _, scrollY, _, _ ->
            if (scrollY == (v.getChildAt(0).measuredHeight - v.measuredHeight) && !isLoading) {
                // scrollY equals the maximum offset only at the very bottom, which is the child
                // height minus the viewport height. For example, with a child of 3000 and a
                // viewport of 1200, this fires at 1800.
                if (currentPage < lastPage) loadData(currentPage + 1)
            }
        }
    }

    private fun refreshPageData() {
        // loadData(1) still returns early if a request is already running, so this reset alone
        // does not start a fetch.
        currentPage = 1
        loadWalletSummary()
        loadData(1)
        // This clears the swipe spinner after 1500 ms even if no callback has fired yet. The
        // history callbacks also clear it.
        Handler(Looper.getMainLooper()).postDelayed({
            swipeRefreshLayout.isRefreshing = false
        }, 1500)
    }

    private fun loadWalletSummary() {
        val token = session.getAuthToken()
        // Without a token nothing is read or requested, so the placeholder text stays.
        if (token.isNullOrBlank()) return
        
        // Load summary from cache first
        val prefs = getSharedPreferences("BinzoUICache", Context.MODE_PRIVATE)
        val cachedSummary = prefs.getString("cached_wallet_summary", null)
        if (cachedSummary != null) {
            try {
                // A corrupt cache entry is only logged, and the placeholders stay until the
                // network answers.
                val summary = Gson().fromJson(cachedSummary, WalletSummaryResponse::class.java)
                updateSummaryUI(summary)
            } catch (e: Exception) { e.printStackTrace() }
        }

        RetrofitClient.getInstance().getWalletSummary("Bearer $token").enqueue(object : Callback<WalletSummaryResponse> {
            override fun onResponse(call: Call<WalletSummaryResponse>, response: Response<WalletSummaryResponse>) {
                // Only successful responses with status true update the UI and the cache. A
                // failure keeps whatever the cache showed, and onFailure is silent.
                if (response.isSuccessful && response.body()?.status == true) {
                    val summary = response.body()!!
                    updateSummaryUI(summary)
                    prefs.edit().putString("cached_wallet_summary", Gson().toJson(summary)).apply()
                }
            }
            override fun onFailure(call: Call<WalletSummaryResponse>, t: Throwable) {}
        })
    }

    private fun updateSummaryUI(body: WalletSummaryResponse) {
        // Null fields fall back to defaults. For example, wallet "250" with a null currency shows
        // "Balance: 250৳".
        val currency = body.currency ?: "৳"
        val balance = body.wallet ?: "--"
        val expiry = body.expirationDate ?: "--"

        tvWalletBalance.text = "Balance: $balance$currency"
        tvWalletExpiry.text = "Expiration date: $expiry"
    }

    private fun loadData(page: Int) {
        if (isLoading) return
        val token = session.getAuthToken()
        if (token.isNullOrBlank()) return
        isLoading = true

        // Only the first page with no search and the default sort is cached, so sorted or later
        // pages always come from the network.
        val isDefaultLoad = page == 1 && currentSearch.isNullOrEmpty() && currentSort == "created_at.desc"
        val prefs = getSharedPreferences("BinzoUICache", Context.MODE_PRIVATE)
        val cachedHistory = prefs.getString("cached_recharge_history", null)

        // Cached data is shown at once, including its page numbers, and the network request below
        // still runs to replace it.
        if (isDefaultLoad && cachedHistory != null) {
            try {
                val gson = Gson()
                val cachedData = gson.fromJson(cachedHistory, RechargeHistoryResponse::class.java)
                currentPage = cachedData.currentPage
                lastPage = cachedData.lastPage
                val items = cachedData.data ?: emptyList()
                adapter.setData(items)
                tvEmpty.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
                progressBar.visibility = View.GONE
            } catch (e: Exception) {
                // When the cache cannot be parsed, the progress bar appears unless the swipe
                // spinner is already showing.
                if (page == 1 && !swipeRefreshLayout.isRefreshing) {
                    progressBar.visibility = View.VISIBLE
                }
            }
        } else if (page == 1 && !swipeRefreshLayout.isRefreshing) {
            progressBar.visibility = View.VISIBLE
            adapter.setData(emptyList())
        }

        // Retrofit on Android delivers these callbacks on the main thread, so they can touch the
        // views directly.
        RetrofitClient.getInstance().getRecharges("Bearer $token", page, currentSearch, currentSort, PER_PAGE).enqueue(object : Callback<RechargeHistoryResponse> {
            override fun onResponse(call: Call<RechargeHistoryResponse>, response: Response<RechargeHistoryResponse>) {
                isLoading = false
                progressBar.visibility = View.GONE
                swipeRefreshLayout.isRefreshing = false

                if (response.isSuccessful && response.body()?.status == true) {
                    val data = response.body()!!
                    currentPage = data.currentPage
                    lastPage = data.lastPage
                    val items = data.data ?: emptyList()

                    // Page 1 replaces the list, while later pages are appended. Only a successful
                    // default load rewrites the cache.
                    if (page == 1) {
                        adapter.setData(items)
                        if (isDefaultLoad) {
                            val gson = Gson()
                            prefs.edit().putString("cached_recharge_history", gson.toJson(data)).apply()
                        }
                    } else {
                        if (items.isNotEmpty()) adapter.addData(items)
                    }
                    tvEmpty.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
                } else if (!isDefaultLoad || cachedHistory == null) {
                    Toast.makeText(this@WalletRechargeActivity, "Failed to load", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<RechargeHistoryResponse>, t: Throwable) {
                isLoading = false
                progressBar.visibility = View.GONE
                swipeRefreshLayout.isRefreshing = false
                // The same rule as above applies, so a network error only shows a toast when no
                // cached default list is visible.
                if (!isDefaultLoad || cachedHistory == null) {
                    Toast.makeText(this@WalletRechargeActivity, "Network Error", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    companion object {
        /**
         * This page size is sent with every getRecharges request.
         */
        private const val PER_PAGE = 8
    }
}
