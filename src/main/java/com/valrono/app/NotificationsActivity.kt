/*
 * Shows the signed-in user's notifications as a paged list backed by a cached first page. The
 * session token from preferences goes as a Bearer header on every request, and the screen closes
 * at once when no token is stored. Page 1 draws from a JSON cache when one exists and is then
 * refreshed from the network. Later pages are appended as the user scrolls, and pull-to-refresh or
 * mark-all-read restart from page 1. The fields currentPage, lastPage and isLoading are shared by
 * the scroll listener and the request callbacks, which together decide when to fetch and which
 * responses to drop.
 */
package com.valrono.app

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.valrono.app.adapter.NotificationAdapter
import com.valrono.app.api.CommonResponse
import com.valrono.app.api.NotificationItem
import com.valrono.app.api.NotificationResponse
import com.valrono.app.api.RetrofitClient
import com.valrono.app.utils.NotificationPermissionHelper
import com.valrono.app.utils.Ui
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotificationsActivity : AppCompatActivity() {

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var btnMarkAllRead: TextView

    private lateinit var adapter: NotificationAdapter
    /**
     * Holds the token read in onCreate. An empty value means no login, and the activity finishes
     * before any request is sent.
     */
    private var userToken: String = ""

    /**
     * Highest page requested so far. The scroll listener moves it forward, and refresh or failure
     * moves it back.
     */
    private var currentPage = 1
    /**
     * Last page number reported by the server or the cache. Paging stops once currentPage reaches
     * it.
     */
    private var lastPage = 1
    /**
     * Set while a list request is in flight, so that the scroll listener does not start a second
     * one.
     */
    private var isLoading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)
        Ui.unifyHeader(this)

        initViews()

        val sharedPref = getSharedPreferences("BinzoPrefs", Context.MODE_PRIVATE)
        userToken = sharedPref.getString("auth_token", "") ?: ""

        // The return is needed because finish() does not stop this method. Without it, the code
        // below would set up the list and send a request with an empty token.
        if (userToken.isEmpty()) {
            Toast.makeText(this, "Please Login First", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // The adapter must exist before loadNotifications runs, because that method clears it and
        // fills it.
        setupRecyclerView()
        loadNotifications(page = 1)
        setupListeners()

        NotificationPermissionHelper.checkAndPromptForPermission(this)
    }

    private fun initViews() {
        recyclerView = findViewById(R.id.recyclerView)
        progressBar = findViewById(R.id.progressBar)
        tvEmpty = findViewById(R.id.tvEmpty)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        btnMarkAllRead = findViewById(R.id.btnMarkAllRead)

        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            finish()
        }

        swipeRefresh.setColorSchemeColors(ContextCompat.getColor(this, R.color.orange_brand))
    }

    private fun setupRecyclerView() {
        adapter = NotificationAdapter(this, ArrayList()) { notification ->
            // Show Pop-Up when clicked
            showNotificationDialog(notification)

            // Mark as read in the background if it's unread
            if (!notification.read) {
                markAsRead(notification.id)
            }
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val totalItemCount = layoutManager.itemCount
                val lastVisibleItem = layoutManager.findLastVisibleItemPosition()

                // Load the next page when the list is within two items of its end
                if (!isLoading && currentPage < lastPage) {
                    // For example, with 20 rows (positions 0 to 19), the next page is requested
                    // once position 18 becomes visible, since 18 >= 20 - 2.
                    if (lastVisibleItem >= totalItemCount - 2) {
                        // The page number is advanced before the request starts, and put back if
                        // the page fails. The response then appends to the list instead of
                        // replacing it.
                        currentPage++
                        loadNotifications(currentPage)
                    }
                }
            }
        })
    }

    private fun setupListeners() {
        swipeRefresh.setOnRefreshListener {
            // Moving currentPage back to 1 makes the callbacks drop the response of any later page
            // still in flight, through their page > currentPage check.
            currentPage = 1
            loadNotifications(1)
        }

        btnMarkAllRead.setOnClickListener {
            markAllRead()
        }
    }

    private fun loadNotifications(page: Int) {
        // Cleared again in both callbacks, unless the response is dropped as overtaken.
        isLoading = true

        // This UI cache is a separate preferences file from the one holding the token.
        val sharedPref = getSharedPreferences("BinzoUICache", Context.MODE_PRIVATE)
        val cachedDataString = sharedPref.getString("cached_notifications_data", null)

        // The cache holds the whole page-1 response as JSON, written on each successful page-1
        // load. It is shown only on a plain first-page load, not during pull-to-refresh. The
        // network request below is still sent either way.
        if (page == 1 && cachedDataString != null && !swipeRefresh.isRefreshing) {
            try {
                val gson = Gson()
                val cachedData = gson.fromJson(cachedDataString, NotificationResponse::class.java).data

                if (cachedData != null) {
                    lastPage = cachedData.lastPage
                    adapter.clear()
                    adapter.addData(cachedData.data)
                    tvEmpty.visibility = if (cachedData.data.isEmpty()) View.VISIBLE else View.GONE
                }
                progressBar.visibility = View.GONE
            } catch (e: Exception) {
                e.printStackTrace()
                if (page == 1 && !swipeRefresh.isRefreshing) progressBar.visibility = View.VISIBLE
            }
        } else if (page == 1 && !swipeRefresh.isRefreshing) {
            progressBar.visibility = View.VISIBLE
        } else if (page > 1) {
            progressBar.visibility = View.VISIBLE
        }

        RetrofitClient.getInstance().getNotifications("Bearer $userToken", page)
            .enqueue(object : Callback<NotificationResponse> {
                override fun onResponse(call: Call<NotificationResponse>, response: Response<NotificationResponse>) {
                    // A later page that a pull-to-refresh has overtaken is dropped.
                    if (page > currentPage) return
                    isLoading = false
                    progressBar.visibility = View.GONE
                    if (page == 1 && swipeRefresh.isRefreshing) {
                        // The refresh spinner is stopped after a 500 ms delay rather than at once.
                        Handler(Looper.getMainLooper()).postDelayed({ swipeRefresh.isRefreshing = false }, 500)
                    }

                    if (response.isSuccessful && response.body()?.status == true) {
                        val data = response.body()?.data
                        if (data != null) {
                            lastPage = data.lastPage

                            // Page 1 replaces the list and overwrites the cache. Later pages only
                            // append.
                            if (page == 1) {
                                adapter.clear()
                                sharedPref.edit().putString("cached_notifications_data", Gson().toJson(response.body())).apply()
                            }

                            if (data.data.isNotEmpty()) {
                                adapter.addData(data.data)
                                tvEmpty.visibility = View.GONE
                            } else if (page == 1) {
                                tvEmpty.visibility = View.VISIBLE
                            }
                        }
                    } else {
                        // When a cached string was found, its rows stay on screen and the empty
                        // message is not shown.
                        if (page == 1 && cachedDataString == null) tvEmpty.visibility = View.VISIBLE
                        // Rolls the page back so that a later scroll asks for the same page again.
                        // For example, if page 3 fails, currentPage returns to 2.
                        if (page > 1) currentPage = page - 1
                    }
                }

                override fun onFailure(call: Call<NotificationResponse>, t: Throwable) {
                    if (page > currentPage) return
                    isLoading = false
                    if (page > 1) currentPage = page - 1
                    progressBar.visibility = View.GONE
                    if (swipeRefresh.isRefreshing) swipeRefresh.isRefreshing = false
                    // The error toast is skipped for page 1 when a cached copy was found, because
                    // that copy is what the user sees.
                    if (page > 1 || cachedDataString == null) Toast.makeText(this@NotificationsActivity, "Network Error", Toast.LENGTH_SHORT).show()
                }
            })
    }

    // Shows a styled Bottom Sheet
    private fun showNotificationDialog(notification: NotificationItem) {
        // A null or empty message opens no sheet and shows a toast instead.
        if (!notification.message.isNullOrEmpty()) {

            // Create the Bottom Sheet
            val bottomSheetDialog = BottomSheetDialog(this)

            // Inflate our custom layout
            val view = layoutInflater.inflate(R.layout.bottom_sheet_notification, null)

            val tvDialogTitle = view.findViewById<TextView>(R.id.tvDialogTitle)
            val tvDialogMessage = view.findViewById<TextView>(R.id.tvDialogMessage)
            val btnClose = view.findViewById<MaterialButton>(R.id.btnCloseDialog)

            // 1. Formatting Text Logic: highlight #tags in the title
            val rawTitle = notification.title ?: "Notification"
            // Wraps each # followed by letters or digits in a bold coloured font tag. For example,
            // "Order #A12 ready" becomes "Order <font color='#EE5622'><b>#A12</b></font> ready"
            // before HTML parsing.
            val highlightedTitle = rawTitle.replace(Regex("#[A-Za-z0-9]+")) { "<font color='#EE5622'><b>${it.value}</b></font>" }
            tvDialogTitle.text = HtmlCompat.fromHtml(highlightedTitle, HtmlCompat.FROM_HTML_MODE_COMPACT)
            // The message is also read as HTML, so its tags are rendered rather than shown as
            // text.
            tvDialogMessage.text = HtmlCompat.fromHtml(notification.message, HtmlCompat.FROM_HTML_MODE_COMPACT)

            // 2. Click Listeners
            btnClose.setOnClickListener { bottomSheetDialog.dismiss() }

            // 3. Attach Layout and Show
            bottomSheetDialog.setContentView(view)
            bottomSheetDialog.show()

        } else {
            // Fallback for safety
            Toast.makeText(this, "No additional details available.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Runs in the background, and both results are ignored. The row's read flag in the adapter is
     * not changed here, so it updates only when the list is next loaded.
     */
    private fun markAsRead(notificationId: String) {
        RetrofitClient.getInstance().markNotificationRead("Bearer $userToken", notificationId)
            .enqueue(object : Callback<CommonResponse> {
                override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {}
                override fun onFailure(call: Call<CommonResponse>, t: Throwable) {}
            })
    }

    /**
     * A response that is not successful gives no feedback. Only a transport failure shows the
     * "Failed" toast.
     */
    private fun markAllRead() {
        Toast.makeText(this, "Marking all as read...", Toast.LENGTH_SHORT).show()
        RetrofitClient.getInstance().markAllNotificationsRead("Bearer $userToken")
            .enqueue(object : Callback<CommonResponse> {
                override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
                    if (response.isSuccessful) {
                        // When a cache exists, the page-1 reload first shows the cached rows from
                        // before the change. The network response then replaces them with the
                        // server's read state.
                        currentPage = 1
                        adapter.clear()
                        loadNotifications(1)
                    }
                }
                override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                    Toast.makeText(this@NotificationsActivity, "Failed", Toast.LENGTH_SHORT).show()
                }
            })
    }
}
