/*
 * Shows a three-column product grid loaded page by page from the catalog endpoint, filtered by a
 * search query, a category chip and a sort choice kept as fragment fields. Every filter change
 * calls load(1), which bumps requestNo so only the newest response updates the grid, while
 * scrolling near the end calls load(page + 1) to append. Page-1 results with no filter are saved
 * to shared preferences and painted first by showCached on the next open. A category name that
 * arrives before the view or category list exists is kept in pendingCat and resolved by the next
 * response, which then reloads with that category's id.
 */
package com.valrono.app.ui

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valrono.app.R
import com.valrono.app.adapter.TileAdapter
import com.valrono.app.adapter.TileItem
import com.valrono.app.api.AllProductsResponse
import com.valrono.app.api.Category
import com.valrono.app.api.DashboardResponse
import com.valrono.app.api.RetrofitClient
import com.valrono.app.utils.NetCheck
import com.valrono.app.utils.Ui
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The Shop page: full searchable + category-filterable product grid with
 * infinite scroll ("load more on scroll to bottom").
 */
class ShopFragment : Fragment(R.layout.fragment_shop), MainPage {

    private val adapter = TileAdapter(emptyList(), true)
    /**
     * Products gathered across all loaded pages; the adapter is always handed a fresh copy via
     * toList(), so later appends here do not alter the list it holds.
     */
    private val items = mutableListOf<TileItem>()
    private var categories: List<Category> = emptyList()

    /**
     * The current page and last page come from each response. Both start at 1, so no
     * scroll-triggered load can happen before the first response arrives.
     */
    private var page = 1
    private var lastPage = 1
    /**
     * Set at the start of every load and cleared only by the callback of the current request; it
     * blocks scroll loads while a request is in flight.
     */
    private var loading = false
    /**
     * Empty means no search; it is sent to the API as null.
     */
    private var query = ""
    /**
     * Null means the "All" chip.
     */
    private var catId: Int? = null
    /**
     * Null is the default "Popular" order, matching the first entry in sorts.
     */
    private var sort: String? = null
    private var pendingCat: String? = null          // category name to pre-select
    /**
     * Each load captures ++requestNo, and its callbacks drop the result if a newer load has
     * started. Example: a search starts request 3, then a chip tap starts request 4; when response
     * 3 arrives it is ignored.
     */
    private var requestNo = 0
    /**
     * Runs the debounced search on the main thread. removeCallbacksAndMessages(null) cancels any
     * pending search.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Pairs each label with the server sort value shown in the sort sheet.
     */
    private val sorts = listOf(
        "Popular" to null, "Name A–Z" to "name_asc", "Name Z–A" to "name_desc"
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A name staged by selectCategory before the view existed wins over the argument.
        pendingCat = pendingCat ?: arguments?.getString(ARG_CATEGORY)
        view.findViewById<View>(R.id.shopHeader).also(Ui::padTop)
        val grid = view.findViewById<RecyclerView>(R.id.shopGrid)

        // Shown standalone, the grid adds its own bottom inset.
        if (arguments?.getBoolean(ARG_STANDALONE) == true) {
            // Sets a 24dp bottom padding for the standalone case before Ui.padBottom runs on the
            // grid.
            grid.setPadding(grid.paddingLeft, grid.paddingTop, grid.paddingRight,
                Ui.dp(requireContext(), 24))
        }
        Ui.padBottom(grid)

        val lm = GridLayoutManager(requireContext(), 3)
        grid.layoutManager = lm
        grid.adapter = adapter
        grid.addItemDecoration(GridGap(Ui.dp(requireContext(), 6), Ui.dp(requireContext(), 14)))
        grid.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // Loads more only when scrolling down, with no request in flight and pages left,
                // and the last visible item within 6 of the end. Example: with 24 items loaded,
                // this fires once position 18 is visible.
                if (dy > 0 && !loading && page < lastPage &&
                    lm.findLastVisibleItemPosition() >= items.size - 6) {
                    load(page + 1)
                }
            }
        })

        // Debounced search; clear button appears with text.
        val search = view.findViewById<EditText>(R.id.shopSearch)
        val clear = view.findViewById<View>(R.id.shopClear)
        search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val q = s?.toString()?.trim().orEmpty()
                clear.visibility = if (q.isEmpty()) View.GONE else View.VISIBLE
                // Each keystroke cancels the pending search, so only the last change within the
                // delay runs.
                handler.removeCallbacksAndMessages(null)
                // Text that trims to the current query, such as an added trailing space, does not
                // trigger a reload. An empty query reloads after 150ms, and any other query after
                // 450ms.
                if (q == query) return
                // shorter delay when clearing so the grid snaps back
                // to full results sooner
                handler.postDelayed({ query = q; load(1) }, if (q.isEmpty()) 150L else 450L)
            }
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
        })
        // Confirm a real search from the keyboard (magnifying-glass / search key),
        // not just the debounced auto-search while typing.
        search.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                // Cancels the pending debounced search so the query is not loaded twice.
                handler.removeCallbacksAndMessages(null)
                query = v.text.toString().trim()
                // Unlike the debounced path, this reloads even if the query has not changed.
                load(1)
                val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE)
                    as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
                // Returning true consumes the search action.
                true
            } else false
        }
        // Emptying the field goes through the TextWatcher, which schedules the short 150ms reload.
        clear.setOnClickListener { search.setText("") }
        view.findViewById<TextView>(R.id.shopSort).setOnClickListener { pickSort() }

        // Paints the cached catalog at once, then load(1) replaces it with fresh results.
        showCached()
        load(1)
    }

    /**
     * Jump to [name]: pre-select that category chip if its list already loaded,
     * otherwise stage it as [pendingCat] so the next response applies it.
     */
    fun selectCategory(name: String?) {
        // Before the fragment is attached, the name is only staged; onViewCreated keeps it over
        // the category argument.
        if (!isAdded) { pendingCat = name; return }
        // Null clears the filter and rebuilds the chips so that "All" is checked.
        if (name == null) {  // "All"
            catId = null
            buildChips()
            load(1)
            return
        }
        // Matches the name without regard to case against the categories already loaded.
        val match = categories.firstOrNull { it.name.equals(name, true) }
        // If nothing matches yet, the name is staged and the next page-1 response resolves it. If
        // it still does not match then, it is dropped and the current filter stays.
        if (match == null) {
            pendingCat = name
            load(1)
            return
        }
        catId = match.id
        buildChips()
        load(1)
    }

    /**
     * Refetches page 1 whenever connectivity returns while the fragment is attached.
     */
    override fun onOnline() { if (isAdded) load(1) }

    private fun showCached() {
        val cached = requireContext()
            .getSharedPreferences("BinzoUICache", Context.MODE_PRIVATE)
            .getString("cached_all_products", null) ?: return
        // A cache that fails to parse is ignored, and the grid waits for the network.
        try {
            val data = Gson().fromJson(cached, AllProductsResponse::class.java)
            // Categories are taken from the cache even when a pending name exists, so
            // selectCategory can match them before any response.
            categories = data.categories
            // Only paint the cache when no category is waiting to be pre-selected.
            if (pendingCat == null) {
                buildChips()
                items.clear()
                items += data.products.data.map {
                    TileItem(it.slug, it.name, it.smallImage ?: it.bigImage)
                }
                adapter.set(items.toList())
            }
        } catch (_: Exception) {}
    }

    private fun load(pageNo: Int) {
        // Does nothing without a view, such as before onViewCreated or after the view is
        // destroyed.
        view ?: return
        val req = ++requestNo
        loading = true
        val first = pageNo == 1
        // The spinner appears only for a page-1 load into an empty grid. Refreshes with content
        // and next-page loads show none.
        if (first && items.isEmpty())
            view?.findViewById<ProgressBar>(R.id.shopLoading)?.visibility = View.VISIBLE

        // Only the unfiltered, unsorted, page-1 pull is cached as the offline
        // shop catalog.
        val cacheThis = first && query.isEmpty() && catId == null && sort == null
        // The cache decision in cacheThis is fixed when the request starts, so filter changes
        // while it is in flight do not affect it.
        RetrofitClient.getInstance().getAllProducts(
            pageNo, query.ifEmpty { null }, catId, sort
        ).enqueue(object : Callback<AllProductsResponse> {
            override fun onResponse(c: Call<AllProductsResponse>, r: Response<AllProductsResponse>) {
                // Drops responses from older requests or after the fragment is detached, without
                // clearing loading.
                if (req != requestNo || !isAdded) return
                loading = false
                val v = view ?: return
                v.findViewById<ProgressBar>(R.id.shopLoading).visibility = View.GONE
                val body = r.body()
                // On a missing body or a false status, nothing changes except the spinner and
                // loading flag, so a later scroll or reload can try again.
                if (body == null || !body.status) return

                // Categories are refreshed on every page-1 response, or when none are known yet;
                // next-page responses keep the current list.
                if (categories.isEmpty() || first) {
                    val firstLoad = categories.isEmpty()
                    categories = body.categories
                    // Pre-selected category: find + apply once, then reload
                    val want = pendingCat
                    // The staged name is used once. If it maps to a different id, the filter
                    // switches and load(1) restarts, returning early so this unfiltered page is
                    // never shown.
                    if (want != null) {
                        pendingCat = null
                        val match = categories.firstOrNull { it.name.equals(want, true) }
                        if (match != null && match.id != catId) {
                            catId = match.id
                            buildChips()
                            load(1)
                            return
                        }
                    }
                    // Chips are rebuilt only on the first category list or when the group is
                    // empty, so other page-1 reloads leave the chip row as it is.
                    if (firstLoad || v.findViewById<ChipGroup>(R.id.shopChips).childCount == 0)
                        buildChips()
                }

                page = body.products.currentPage
                lastPage = body.products.lastPage
                val list = body.products.data.map {
                    TileItem(it.slug, it.name, it.smallImage ?: it.bigImage)
                }
                // Page 1 replaces the grid, and later pages append to it.
                if (first) items.clear()
                items += list
                adapter.set(items.toList())
                v.findViewById<View>(R.id.shopEmpty).visibility =
                    if (items.isEmpty()) View.VISIBLE else View.GONE
                // A new page-1 result always starts at the top of the grid.
                if (first) v.findViewById<RecyclerView>(R.id.shopGrid).scrollToPosition(0)

                // Save unfiltered page-1 results for next offline open.
                if (cacheThis) {
                    // Stores the whole response body, including categories, which showCached later
                    // reads back.
                    requireContext()
                        .getSharedPreferences("BinzoUICache", Context.MODE_PRIVATE)
                        .edit()
                        .putString("cached_all_products", Gson().toJson(body))
                        .apply()
                }
            }
            override fun onFailure(c: Call<AllProductsResponse>, t: Throwable) {
                if (req != requestNo || !isAdded) return
                loading = false
                view?.findViewById<ProgressBar>(R.id.shopLoading)?.visibility = View.GONE
                // The toast appears only when there is nothing to show; cached or earlier items
                // stay on screen.
                if (items.isEmpty())
                    Ui.toast(requireContext(), "No connection (${NetCheck.reason(t)}). Pull to try again.")
            }
        })
    }

    private fun buildChips() {
        val group = view?.findViewById<ChipGroup>(R.id.shopChips) ?: return
        // The listener is detached during the rebuild so that checked states set on new chips do
        // not trigger a reload.
        group.setOnCheckedStateChangeListener(null)
        group.removeAllViews()
        // "All" chip
        group.addView(buildChip("All", null))
        categories.forEach { group.addView(buildChip(it.name, it.id)) }
        group.setOnCheckedStateChangeListener { g, ids ->
            val chip = ids.firstOrNull()?.let { g.findViewById<Chip>(it) } ?: return@setOnCheckedStateChangeListener
            // The tag holds the category id, or null for "All"; a reload happens only when it
            // differs from catId.
            val id = chip.tag as Int?
            if (id != catId) { catId = id; load(1) }
            // keep the selected chip scrolled into view
            chip.parent.requestChildFocus(chip, chip)
        }
    }

    private fun buildChip(name: String, id: Int?): Chip {
        // Inflated with the chip group as parent for layout params but not attached; the caller
        // adds it.
        val c = layoutInflater.inflate(R.layout.item_chip, view?.findViewById(R.id.shopChips), false) as Chip
        c.text = name
        c.isCheckable = true
        // A generated id lets the ChipGroup report the checked chip and lets findViewById locate
        // it in the listener.
        c.id = View.generateViewId()
        c.tag = id
        // Checks the chip matching the current filter, so "All" is checked when catId is null.
        c.isChecked = id == catId
        return c
    }

    private fun pickSort() {
        val sheet = BottomSheetDialog(requireContext())
        val box = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, Ui.dp(context, 20), 0, Ui.dp(context, 24))
        }
        box.addView(TextView(requireContext(), null, 0, R.style.BzText_Title).apply {
            text = "Sort products"
            setPadding(Ui.dp(context, 20), 0, Ui.dp(context, 20), Ui.dp(context, 10))
        })
        sorts.forEach { (label, value) ->
            val row = layoutInflater.inflate(R.layout.item_menu_row, box, false)
            row.findViewById<ImageView>(R.id.menuIcon)
                .setImageResource(if (value == sort) R.drawable.bzi_check else R.drawable.bzi_filter)
            row.findViewById<TextView>(R.id.menuTitle).text = label
            row.findViewById<View>(R.id.menuArrow).visibility = View.GONE
            row.setOnClickListener {
                // Closes the sheet, stores the choice, shows its label on the sort button and
                // reloads from page 1.
                sheet.dismiss(); sort = value
                view?.findViewById<TextView>(R.id.shopSort)?.text = label
                load(1)
            }
            box.addView(row)
        }
        sheet.setContentView(box)
        sheet.show()
    }

    override fun onDash(d: DashboardResponse) {}   // catalog only; no dashboard data

    companion object {
        const val ARG_CATEGORY = "category"
        const val ARG_STANDALONE = "standalone"

        /**
         * @param standalone true to give the grid its own bottom inset.
         */
        fun newInstance(category: String? = null, standalone: Boolean = false) =
            ShopFragment().apply {
                // The category is read as pendingCat in onViewCreated, and standalone decides the
                // extra bottom padding of the grid.
                arguments = Bundle().apply {
                    putString(ARG_CATEGORY, category)
                    putBoolean(ARG_STANDALONE, standalone)
                }
            }
    }
}
