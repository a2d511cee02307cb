/*
 * Shows the signed-in user's transactions in a paged list that can be searched and sorted.
 * onCreate routes the search box, sort spinner, pull-to-refresh and scroll listener into loadData.
 * loadData requests one page through RetrofitClient and feeds the rows into the inner
 * TransactionAdapter. The paging, filter and load-counter fields hold the state all these paths
 * share. The first page of the default view is kept as JSON in shared preferences, so it can
 * appear before the network reply arrives.
 */
package com.valrono.app

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valrono.app.api.RetrofitClient
import com.valrono.app.api.TransactionItem
import com.valrono.app.api.TransactionResponse
import com.valrono.app.utils.Ui
import com.valrono.app.utils.bzHex
import com.google.gson.Gson
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TransactionHistoryActivity : AppCompatActivity() {

    private lateinit var session: SessionManager
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var adapter: TransactionAdapter

    // Pagination & Filter Variables
    private var currentPage = 1
    /**
     * Starts at 1, so the scroll listener asks for no next page until a reply or the cache raises
     * it above currentPage.
     */
    private var lastPage = 1
    /**
     * Set by every loadData call. It is cleared only on the no-token path or by the callback of
     * the newest load, and while set it blocks next-page loads.
     */
    private var isLoading = false
    /** Numbers each load; a reply whose number is no longer the newest is dropped. */
    private var loadNo = 0
    /**
     * Must hold one of the sortValues strings. "created_at.desc" also marks the default view that
     * may be cached.
     */
    private var currentSort = "created_at.desc"
    private var currentSearch = ""

    // Currency code shown next to amounts
    private var currencyCode = "BDT"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transaction_history)

        Ui.unifyHeader(this)
        session = SessionManager(this)

        // Read the cached currency code
        val uiCache = getSharedPreferences("BinzoUICache", Context.MODE_PRIVATE)
        // Read once here, so a currency code cached later shows only after the activity is created
        // again.
        currencyCode = uiCache.getString("cached_currency_code", "BDT") ?: "BDT"

        // Initialize Views
        progressBar = findViewById(R.id.progressBar)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        val rvTransactions = findViewById<RecyclerView>(R.id.rvTransactions)

        val etSearch = findViewById<EditText>(R.id.etSearch)
        val spinnerSort = findViewById<Spinner>(R.id.spinnerSort)

        adapter = TransactionAdapter(mutableListOf())
        rvTransactions.layoutManager = LinearLayoutManager(this)
        rvTransactions.adapter = adapter

        // Pull to Refresh
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.orange_brand))
        // The layout is already refreshing when this runs, and loadData uses that to skip the
        // cache and keep the progress bar hidden.
        swipeRefreshLayout.setOnRefreshListener { loadData(page = 1, clearList = true) }

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        // --- SPINNER SETUP (SORTING) ---
        val sortOptions = arrayOf("Recent first", "Oldest first", "Amount high to low", "Amount low to high")
        val sortValues = arrayOf("created_at.desc", "created_at.asc", "amount.desc", "amount.asc")

        spinnerSort.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, sortOptions)
        spinnerSort.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // sortValues is indexed by the spinner position, so it must stay in the same order
                // and length as sortOptions.
                val newSort = sortValues[position]
                // The equality check stops a second load when the spinner reports the sort that is
                // already active.
                if (currentSort != newSort) {
                    currentSort = newSort
                    loadData(page = 1, clearList = true)
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // --- SEARCH FUNCTION ---
        etSearch.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                // The text is used as typed. Clearing it returns to the default view, which may be
                // served from the cache.
                currentSearch = v.text.toString()
                loadData(page = 1, clearList = true)
                true
            } else {
                false
            }
        }
        findViewById<View>(R.id.btnSearch).setOnClickListener {
            currentSearch = etSearch.text.toString()
            loadData(page = 1, clearList = true)
        }

        // --- INFINITE SCROLL LOGIC ---
        rvTransactions.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                // For example, with currentPage 2 and lastPage 5, scrolling until the last row is
                // fully visible requests page 3.
                if (!isLoading && currentPage < lastPage) {
                    val lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition()
                    if (lastVisibleItem == adapter.itemCount - 1) {
                        loadData(page = currentPage + 1, clearList = false)
                    }
                }
            }
        })

        // First load. It shows cached rows at once if there are any.
        loadData(page = 1, clearList = true)
    }

    /**
     * A next-page request made while another is in flight is dropped, not queued. A page-1 reload
     * (sort, search, refresh) goes ahead, and the reply it replaces is dropped.
     */
    private fun loadData(page: Int, clearList: Boolean) {
        // A page-1 reload still runs while another load is in flight, and it takes over isLoading.
        if (isLoading && !clearList) return
        isLoading = true
        // The callbacks compare this number with loadNo and drop any reply that a newer call has
        // replaced.
        val no = ++loadNo

        val token = session.getAuthToken()
        // Without a token there is nothing to request. The loading state is reset and the screen
        // closes.
        if (token.isNullOrBlank()) {
            isLoading = false
            progressBar.visibility = View.GONE
            swipeRefreshLayout.isRefreshing = false
            Toast.makeText(this, "Please login first", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // --- CACHING LOGIC ---
        val uiCache = getSharedPreferences("BinzoUICache", Context.MODE_PRIVATE)

        // We only cache the very first page, default sort, and no search
        val isPageOne = (page == 1)
        // Only page 1 with an empty search and the default sort counts as the default view, so
        // only that reply is written to or read from the cache.
        val isDefaultView = isPageOne && currentSearch.isEmpty() && currentSort == "created_at.desc"
        val cacheKey = "cached_transactions_data"
        val cachedData = uiCache.getString(cacheKey, null)

        // Cached rows are shown at once, but the network request below is still sent. A
        // pull-to-refresh always skips the cache.
        if (isDefaultView && cachedData != null && !swipeRefreshLayout.isRefreshing) {
            try {
                val cachedResponse = Gson().fromJson(cachedData, TransactionResponse::class.java)
                currentPage = cachedResponse.currentPage
                lastPage = cachedResponse.lastPage
                // The cached page replaces the list. The page-1 reply later clears it and adds the
                // fresh rows.
                if (clearList) adapter.clear()
                cachedResponse.data?.let { adapter.addData(it) }
                progressBar.visibility = View.GONE // Hide spinner immediately
            } catch (e: Exception) {
                e.printStackTrace()
                // If the cached JSON cannot be parsed, the screen falls back to the progress bar
                // and waits for the network.
                if (clearList && !swipeRefreshLayout.isRefreshing) progressBar.visibility = View.VISIBLE
            }
        } else {
            if (clearList && !swipeRefreshLayout.isRefreshing) progressBar.visibility = View.VISIBLE
            // On a filtered or refreshed load, the old rows go at once so they are not shown under
            // the new filter.
            if (clearList) adapter.clear()
        }

        // --- API CALL ---
        val authHeader = "Bearer $token"
        RetrofitClient.getInstance().getTransactions(authHeader, page, currentSearch, currentSort).enqueue(object : Callback<TransactionResponse> {
            override fun onResponse(call: Call<TransactionResponse>, response: Response<TransactionResponse>) {
                // For example, if the sort changes while page 2 is loading, loadNo moves from 3 to
                // 4. Reply 3 is then ignored and leaves isLoading set for load 4.
                if (no != loadNo) return
                isLoading = false
                progressBar.visibility = View.GONE
                swipeRefreshLayout.isRefreshing = false

                if (response.isSuccessful && response.body()?.status == true) {
                    // The body is known to be non-null here because the status check above read
                    // true from it.
                    val result = response.body()!!
                    currentPage = result.currentPage
                    lastPage = result.lastPage

                    // A page-1 reply replaces whatever the cache or an earlier load put in the
                    // list. Later pages are appended.
                    if (page == 1) {
                        adapter.clear()
                        // Cache the default first page
                        if (isDefaultView) {
                            // isDefaultView was captured when the request was made, so a reply for
                            // a search or sort is never cached.
                            uiCache.edit().putString(cacheKey, Gson().toJson(result)).apply()
                        }
                    }

                    result.data?.let { adapter.addData(it) }
                } else {
                    // If cached rows are on screen, the error is silent and those rows stay.
                    if (!isDefaultView || cachedData == null) {
                        Toast.makeText(this@TransactionHistoryActivity, "API Error: ${response.code()}", Toast.LENGTH_LONG).show()
                    }
                }
            }

            override fun onFailure(call: Call<TransactionResponse>, t: Throwable) {
                if (no != loadNo) return
                isLoading = false
                progressBar.visibility = View.GONE
                swipeRefreshLayout.isRefreshing = false

                // As in onResponse, the failure is shown only when no cached default page is on
                // screen.
                if (!isDefaultView || cachedData == null) {
                    Toast.makeText(this@TransactionHistoryActivity, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    // --- INNER ADAPTER CLASS ---
    inner class TransactionAdapter(private val list: MutableList<TransactionItem>) :
        RecyclerView.Adapter<TransactionAdapter.TransViewHolder>() {

        inner class TransViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
            val tvDate: TextView = itemView.findViewById(R.id.tvDate)
            val tvAmount: TextView = itemView.findViewById(R.id.tvAmount)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_transaction, parent, false)
            return TransViewHolder(view)
        }

        override fun onBindViewHolder(holder: TransViewHolder, position: Int) {
            val item = list[position]
            holder.tvTitle.text = item.title
            holder.tvDate.text = item.date

            // A null or unparseable amount shows as 0.00. For example, "12.5" becomes "12.50" and
            // is shown as "BDT 12.50".
            val amountDouble = item.amount?.toDoubleOrNull() ?: 0.0
            val formattedAmount = String.format(Locale.US, "%.2f", amountDouble)

            // Amount prefixed with the currency code
            holder.tvAmount.text = "$currencyCode $formattedAmount"

            // Green for income, red for expenses
            if (item.isIncome) {
                // The colour depends only on isIncome, not on the sign of the amount.
                holder.tvAmount.setTextColor(holder.itemView.context.bzHex("#10B981"))
            } else {
                holder.tvAmount.setTextColor(holder.itemView.context.bzHex("#EF4444"))
            }
        }

        override fun getItemCount() = list.size

        /**
         * Rows are appended at the end, and only the inserted range is notified, so rows already
         * shown stay in place.
         */
        fun addData(newList: List<TransactionItem>) {
            val startPos = list.size
            list.addAll(newList)
            notifyItemRangeInserted(startPos, newList.size)
        }

        /**
         * The old size is taken before clearing so the removed range can be reported. An empty
         * list reports a range of zero.
         */
        fun clear() {
            val size = list.size
            list.clear()
            notifyItemRangeRemoved(0, size)
        }
    }
}
