/*
 * Shows the signed-in user's orders in a RecyclerView, filled first from a JSON copy in shared
 * preferences and then from paged server requests. load fetches one page through Retrofit: page 1
 * clears the adapter and rewrites the saved copy, and later pages append to it. The scroll
 * listener asks for the next page near the end of the list, while pull-to-refresh, onResume and
 * onOnline reload page 1. The loading flag is set before a request and cleared in both callbacks,
 * so only one request runs at a time.
 */
package com.valrono.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valrono.app.MainActivity
import com.valrono.app.OrderDetailsActivity
import com.valrono.app.R
import com.valrono.app.SessionManager
import com.valrono.app.SupportActivity
import com.valrono.app.adapter.OrderAdapter
import com.valrono.app.api.DashboardResponse
import com.valrono.app.api.OrderListResponse
import com.valrono.app.api.RetrofitClient
import com.valrono.app.utils.NetCheck
import com.valrono.app.utils.Ui
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Orders tab — full paginated order history with a SwipeRefreshLayout pull-to-refresh.
 */
class OrdersFragment : Fragment(R.layout.fragment_orders), MainPage {

    /**
     * Reads the store again on each access through requireContext, so it must only be used while
     * the fragment is attached.
     */
    private val prefs get() = requireContext().getSharedPreferences("BinzoUICache", Context.MODE_PRIVATE)

    private lateinit var adapter: OrderAdapter
    /**
     * Holds the currentPage the server last returned; next-page requests stop once it reaches
     * lastPage.
     */
    private var page = 1
    private var lastPage = 1
    private var loading = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Ui.padTop(view.findViewById<View>(R.id.ordersHeader))

        val rv = view.findViewById<RecyclerView>(R.id.ordersList)
        // Standalone screens get extra bottom padding on the list
        if (arguments?.getBoolean("standalone") == true) {
            rv.setPadding(rv.paddingLeft, rv.paddingTop, rv.paddingRight, Ui.dp(requireContext(), 24))
        }
        Ui.padBottom(rv)

        adapter = OrderAdapter(requireContext(), ArrayList()) { orderId ->
            startActivity(Intent(requireContext(), OrderDetailsActivity::class.java).putExtra("ORDER_ID", orderId))
        }
        rv.adapter = adapter
        rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val lm = recyclerView.layoutManager as LinearLayoutManager
                // Fires only when scrolling down with three or fewer rows left below the last
                // visible one. For example, with 20 rows, a last visible position of 17 or more
                // loads page + 1.
                if (dy > 0 && !loading && page < lastPage && lm.findLastVisibleItemPosition() >= adapter.itemCount - 3) {
                    load(page + 1)
                }
            }
        })

        view.findViewById<SwipeRefreshLayout>(R.id.ordersRefresh).apply {
            setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.bz_accent))
            setProgressBackgroundColorSchemeColor(ContextCompat.getColor(requireContext(), R.color.bz_surface))
            setOnRefreshListener { load(1) }
        }

        view.findViewById<View>(R.id.ordersSupport).setOnClickListener {
            startActivity(Intent(requireContext(), SupportActivity::class.java))
        }
        view.findViewById<View>(R.id.ordersShop).setOnClickListener {
            val main = activity as? MainActivity
            // When the host is not MainActivity, closing the host activity stands in for opening
            // the shop.
            if (main != null) main.openShop(null) else activity?.finish()
        }

        // Cached orders for instant offline display
        val cached = prefs.getString("cached_orders_data", null)
        if (cached != null) {
            try {
                // A saved copy that fails to parse is ignored, and the list stays empty until the
                // network answers.
                val body = Gson().fromJson(cached, OrderListResponse::class.java)
                adapter.clearData(); adapter.addData(body.data)
            } catch (_: Exception) {}
        }
    }

    /**
     * Reloads page 1 each time the fragment returns to the foreground, which replaces any rows
     * loaded from extra pages.
     */
    override fun onResume() { super.onResume(); load(1) }
    override fun onOnline() { if (isAdded) load(1) }
    override fun onDash(d: DashboardResponse) {
    }

    private fun load(p: Int) {
        // Without a stored token no request is made and the list keeps whatever the saved copy
        // showed.
        val auth = SessionManager(requireContext()).getAuthToken() ?: return
        if (loading) return
        loading = true
        val root = view ?: return
        // The spinner shows only for a first-page load into an empty list, so saved or existing
        // rows are not covered.
        if (p == 1 && adapter.itemCount == 0) root.findViewById<View>(R.id.ordersLoading).visibility = View.VISIBLE

        RetrofitClient.getInstance().getUserOrders("Bearer $auth", p, null)
            .enqueue(object : Callback<OrderListResponse> {
                override fun onResponse(call: Call<OrderListResponse>, r: Response<OrderListResponse>) {
                    loading = false
                    // The response can arrive after the fragment has been detached, so views are
                    // touched only while it is still added.
                    if (!isAdded) return
                    val v = view ?: return
                    v.findViewById<View>(R.id.ordersLoading).visibility = View.GONE
                    v.findViewById<SwipeRefreshLayout>(R.id.ordersRefresh).isRefreshing = false
                    val body = r.body()
                    if (r.isSuccessful && body?.status == true) {
                        // Paging follows the server's numbers rather than p, so the next scroll
                        // asks for currentPage + 1.
                        page = body.currentPage
                        lastPage = body.lastPage
                        if (p == 1) {
                            adapter.clearData()
                            // Only the first page is saved, so offline display never shows rows
                            // from later pages.
                            prefs.edit().putString("cached_orders_data", Gson().toJson(body)).apply()
                        }
                        adapter.addData(body.data)
                        // The empty view is updated only after a successful response; failures
                        // leave it as it was.
                        v.findViewById<View>(R.id.ordersEmpty).visibility =
                            if (adapter.itemCount == 0) View.VISIBLE else View.GONE
                    }
                }

                override fun onFailure(call: Call<OrderListResponse>, t: Throwable) {
                    loading = false
                    if (!isAdded) return
                    view?.findViewById<View>(R.id.ordersLoading)?.visibility = View.GONE
                    view?.findViewById<SwipeRefreshLayout>(R.id.ordersRefresh)?.isRefreshing = false
                    // The toast appears only when nothing is on screen, so a failed refresh over
                    // saved rows stays silent.
                    if (adapter.itemCount == 0) {
                        Ui.toast(requireContext(), "No connection (${NetCheck.reason(t)}). Pull down to try again.")
                    }
                }
            })
    }

    companion object {
        /** standalone=true adds bottom padding to the list. */
        fun newInstance(standalone: Boolean = false) = OrdersFragment().apply {
            arguments = Bundle().apply { putBoolean("standalone", standalone) }
        }
    }
}
