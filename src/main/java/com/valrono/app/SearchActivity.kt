/*
 * Runs a product search screen that switches between an idle panel (recent searches, recently
 * viewed products, popular chips) and a three-column result grid. Typed text is debounced in
 * afterTextChanged. The search key, a chip tap or the debounce timer sets query and calls load(1),
 * while the grid's scroll listener calls load(page + 1). Every load and every return to idle
 * increments requestNo, and callbacks whose captured number no longer matches are dropped, so only
 * the newest request updates items, page and the views. Recent searches are kept in shared
 * preferences as a JSON array string, newest first.
 */
package com.valrono.app

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valrono.app.adapter.StripAdapter
import com.valrono.app.adapter.TileAdapter
import com.valrono.app.adapter.TileItem
import com.valrono.app.api.AllProductsResponse
import com.valrono.app.api.RetrofitClient
import com.valrono.app.ui.GridGap
import com.valrono.app.utils.RecentViews
import com.valrono.app.utils.Ui
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.gson.Gson
import org.json.JSONArray
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Search. Two states: RECENT + POPULAR chips + recently-viewed strip when idle, and a
 * live 3-col result grid once a keyword of at least 2 chars is entered.
 */
class SearchActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())
    private var query = ""
    /**
     * Both come from the last accepted response, and the scroll listener requests the next page
     * only while page < lastPage.
     */
    private var page = 1
    private var lastPage = 1
    private var loading = false
    private var requestNo = 0          // cancels stale results when the user keeps typing
    /**
     * Accumulates every loaded page of results. load(1) clears it first, and the adapter is always
     * given a copy made with toList.
     */
    private val items = mutableListOf<TileItem>()

    private lateinit var input: EditText
    private val results = TileAdapter(emptyList(), true)

    override fun onCreate(savedInstanceState: Bundle?) {
        Ui.edgeToEdge(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        Ui.padTop(findViewById(R.id.searchHeader))
        Ui.padBottomWithKeyboard(findViewById(R.id.searchResults)) // grid clears nav bar + keyboard
        Ui.padBottom(findViewById(R.id.searchIdle))

        findViewById<View>(R.id.searchBack).setOnClickListener { finish() }

        input = findViewById(R.id.etSearchKeyword)
        val clear = findViewById<View>(R.id.searchClear)
        clear.setOnClickListener { input.setText("") }

        val grid = findViewById<RecyclerView>(R.id.searchResults)
        val lm = GridLayoutManager(this, 3)
        grid.layoutManager = lm
        grid.adapter = results
        grid.addItemDecoration(GridGap(Ui.dp(this, 6), Ui.dp(this, 14)))
        grid.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) hideKeyboard() // scrolling closes the keyboard
                // Loads the next page when the last visible tile is within six of the end. For
                // example, with 30 tiles it triggers once position 24 is visible.
                if (dy > 0 && !loading && page < lastPage &&
                    lm.findLastVisibleItemPosition() >= items.size - 6) load(page + 1)
            }
        })

        // Live search with a quiet debounce.
        input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Trimmed first, so "  a " counts as one character and keeps the idle state.
                val q = s?.toString()?.trim().orEmpty()
                clear.visibility = if (q.isEmpty()) View.GONE else View.VISIBLE
                // Cancels any pending debounced search before deciding what to do with the new
                // text.
                handler.removeCallbacksAndMessages(null)
                // Going idle also increments requestNo inside showIdle, so a response still in
                // flight for the old query is ignored.
                if (q.length < 2) {                 // <2 chars → idle suggestions
                    query = ""; showIdle(); return
                }
                // Only the last change within 350 ms reaches load(1), and query is updated only
                // when the timer fires.
                handler.postDelayed({ query = q; load(1) }, 350)   // quiet debounce
            }
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
        })
        // The search key bypasses both the debounce and the two-character minimum: any non-empty
        // text is searched at once and saved to recent. Returning true consumes the action.
        input.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val q = v.text.toString().trim()
                if (q.isNotEmpty()) {
                    handler.removeCallbacksAndMessages(null)
                    query = q; saveRecent(q); load(1)
                    hideKeyboard()   // close the keyboard so the results aren't covered
                }
                true
            } else false
        }

        findViewById<View>(R.id.recentClear).setOnClickListener {
            // Deletes the stored list, then rebuilds the idle panel so the recent box hides.
            prefs().edit().remove("recent_searches").apply(); fillIdle()
        }

        fillIdle()
        showIdle()
        // Open ready to type.
        input.requestFocus()
        input.postDelayed({
            (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
                .showSoftInput(input, 0)
        }, 250)
    }

    // The search surface fades out instead of sliding.
    override fun finish() { super.finish(); overridePendingTransition(R.anim.bz_fade_in, R.anim.bz_fade_out) }

    private fun prefs() = getSharedPreferences("BinzoUiPrefs", Context.MODE_PRIVATE)

    private fun hideKeyboard() {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(input.windowToken, 0)
    }

    /**
     * A missing key parses as an empty array. Malformed stored JSON is caught and also gives an
     * empty list.
     */
    private fun recent(): List<String> = try {
        val a = JSONArray(prefs().getString("recent_searches", "[]"))
        (0 until a.length()).map { a.getString(it) }
    } catch (e: Exception) { emptyList() }

    private fun saveRecent(q: String) {
        // Moves q to the front, drops case-insensitive duplicates and keeps at most eight. For
        // example, "Netflix" with stored [netflix, pubg] gives [Netflix, pubg].
        val list = (listOf(q) + recent().filterNot { it.equals(q, ignoreCase = true) }).take(8)
        prefs().edit().putString("recent_searches", JSONArray(list).toString()).apply()
    }

    /**
     * Rebuilds the group from scratch on every call, so repeated fillIdle calls never stack chips.
     */
    private fun chips(group: ChipGroup, words: List<String>) {
        group.removeAllViews()
        for (w in words) {
            val c = layoutInflater.inflate(R.layout.item_chip, group, false) as Chip
            c.text = w; c.isCheckable = false
            c.setOnClickListener {
                // setText also runs the text watcher, which schedules its own debounced load(1)
                // for the same word. The selection puts the cursor at the end.
                input.setText(w); input.setSelection(w.length)
                query = w; saveRecent(w); load(1); hideKeyboard()
            }
            group.addView(c)
        }
    }

    private fun fillIdle() {
        val rec = recent()
        findViewById<View>(R.id.recentBox).visibility = if (rec.isEmpty()) View.GONE else View.VISIBLE
        chips(findViewById(R.id.recentChips), rec)

        // Recently viewed.
        val viewed = RecentViews.all(this).take(10).map { TileItem(it.slug, it.name, it.image) }
        findViewById<View>(R.id.viewedBox).visibility = if (viewed.isEmpty()) View.GONE else View.VISIBLE
        findViewById<RecyclerView>(R.id.viewedList).adapter = StripAdapter(viewed)

        // Popular: fixed picks + categories from the cached product list (no extra call).
        val cats = try {
            val json = getSharedPreferences("BinzoUICache", Context.MODE_PRIVATE)
                .getString("cached_all_products", null)
            if (json != null) Gson().fromJson(json, AllProductsResponse::class.java)
                .categories.map { it.name } else emptyList()
        } catch (e: Exception) { emptyList() }
        // The fixed picks come first, and distinct drops exact duplicates, so at most nine
        // category names fit under the cap of 14.
        val popular = (listOf("Free Fire", "PUBG", "Gift card", "Netflix", "Telegram Premium") + cats)
            .distinct().take(14)
        chips(findViewById(R.id.popularChips), popular)
    }

    private fun showIdle() {
        // Incrementing requestNo invalidates any in-flight load, and clearing loading leaves no
        // request marked as pending.
        requestNo++
        loading = false
        findViewById<View>(R.id.searchIdle).visibility = View.VISIBLE
        findViewById<View>(R.id.searchResults).visibility = View.GONE
        findViewById<View>(R.id.searchEmpty).visibility = View.GONE
        findViewById<View>(R.id.searchLoading).visibility = View.GONE
        // Refilled each time so that searches saved since the last visit appear.
        fillIdle()
    }

    private fun load(p: Int) {
        // This number is captured by the callbacks and compared with requestNo when they run.
        val no = ++requestNo
        loading = true
        // The spinner shows only for a first page, so later pages load without it.
        if (p == 1) findViewById<View>(R.id.searchLoading).visibility = View.VISIBLE
        findViewById<View>(R.id.searchIdle).visibility = View.GONE
        findViewById<View>(R.id.searchEmpty).visibility = View.GONE
        // A first page that fails drops the earlier query's results and stops paging, so no page
        // of this query is appended to them.
        fun dropEarlierResults() { if (p == 1) { items.clear(); results.set(emptyList()); lastPage = 0 } }
        RetrofitClient.getInstance().getAllProducts(p, query, null, null)
            .enqueue(object : Callback<AllProductsResponse> {
                override fun onResponse(c: Call<AllProductsResponse>, r: Response<AllProductsResponse>) {
                    // A newer load or a return to idle has happened since this request, so its
                    // result is discarded.
                    if (no != requestNo) return
                    loading = false
                    findViewById<View>(R.id.searchLoading).visibility = View.GONE
                    // A response without a body only hides the spinner. The current results and
                    // page stay as they were, unless it was a first page.
                    val d = r.body() ?: run { dropEarlierResults(); return }
                    page = d.products.currentPage
                    lastPage = d.products.lastPage
                    // Page 1 replaces the results, and any later page appends to them.
                    if (p == 1) items.clear()
                    items += d.products.data.map {
                        // The small image is preferred, with the big image used when it is null.
                        TileItem(it.slug, it.name, it.smallImage ?: it.bigImage)
                    }
                    results.set(items.toList())
                    val empty = items.isEmpty()
                    findViewById<View>(R.id.searchResults).visibility =
                        if (empty) View.GONE else View.VISIBLE
                    findViewById<View>(R.id.searchEmpty).visibility =
                        if (empty) View.VISIBLE else View.GONE
                    if (empty) findViewById<TextView>(R.id.searchEmptyTitle).text =
                        "Nothing found for “$query”"
                    else if (p == 1) saveRecent(query)
                }
                override fun onFailure(c: Call<AllProductsResponse>, t: Throwable) {
                    if (no != requestNo) return
                    loading = false
                    findViewById<View>(R.id.searchLoading).visibility = View.GONE
                    // The previous results and page are kept, so scrolling again can retry the
                    // next page. A failed first page drops the earlier query's results instead.
                    dropEarlierResults()
                    Ui.toast(this@SearchActivity, "No internet. Try again.")
                }
            })
    }
}
