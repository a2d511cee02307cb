/*
 * Shows one product page. It loads the product by its slug, drawing a cached copy at once and then
 * the network reply, which replaces the cache. The user picks a brand and a product from chip
 * groups and then a package from a grid, and the bottom bar prices that choice. Each change in
 * selection runs through selectProduct and updateState, so the chips, description tabs, package
 * grid, WebView form and bottom bar stay in step. Buying then splits by stock: checkout with the
 * form data, a confirmed pre-order, or a back-in-stock alert. The wallet balance, reviews and
 * related items load alongside.
 */
package com.valrono.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valrono.app.adapter.TileAdapter
import com.valrono.app.adapter.TileItem
import com.valrono.app.api.BrandWithProducts
import com.valrono.app.api.DashboardResponse
import com.valrono.app.api.FormCondition
import com.valrono.app.api.FormField
import com.valrono.app.api.FormTemplateData
import com.valrono.app.api.ProductModuleResponse
import com.valrono.app.api.ProductSlugDetailsResponse
import com.valrono.app.api.ProductWithVariants
import com.valrono.app.api.RetrofitClient
import com.valrono.app.api.ReviewItem
import com.valrono.app.api.ReviewUser
import com.valrono.app.api.StockNotifyResponse
import com.valrono.app.api.VariantData
import com.valrono.app.ui.AddMoneyBottomSheet
import com.valrono.app.utils.Config
import com.valrono.app.utils.HelpSheet
import com.valrono.app.utils.RecentViews
import com.valrono.app.utils.ThemePrefs
import com.valrono.app.utils.Ui
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import java.util.Locale
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProductDetailsActivity : AppCompatActivity() {

    /**
     * The slug passed in here keys the details request, the per-slug cache entry, the share text
     * and the reviews screen. A missing extra leaves the slug empty.
     */
    companion object { const val EXTRA_SLUG = "extra_slug" }

    private lateinit var session: SessionManager

    private lateinit var scroll: NestedScrollView
    private lateinit var refresh: SwipeRefreshLayout
    /**
     * Assigned in setupPackages. show and both chip listeners call it, so setupPackages must run
     * before the first fetchDetails.
     */
    private lateinit var pkgAdapter: PackageAdapter
    private lateinit var web: WebView

    /**
     * Created with the activity so setupReviews can attach it before any data arrives. show fills
     * it with at most three entries.
     */
    private val reviewsAdapter = ReviewsAdapter()
    private val relatedAdapter = TileAdapter(emptyList())

    private var slug = ""
    /**
     * Stays null until the first show. goCheckout then sends 0 in its place.
     */
    private var slugId: Int? = null
    private var productTitle = ""
    /**
     * The raw path goes to Ui.loadImg, and the full URL built from it by Config.img goes to
     * checkout.
     */
    private var heroImagePath: String? = null
    private var heroImageUrl: String? = null

    // catalogue
    private var brands: List<BrandWithProducts> = emptyList()
    /**
     * Each show matches these three by id, so a pull-to-refresh keeps what the user picked while
     * it still exists. Changing brand clears product and variant, and changing product keeps the
     * variant only when the new product has the same variant id.
     */
    private var selectedBrand: BrandWithProducts? = null
    private var selectedProduct: ProductWithVariants? = null
    private var selectedVariant: VariantData? = null
    /** True while the selected product needs a form that could not be fetched, nor found cached. */
    private var formFailed = false

    // qty / buy
    private var qty = 1
    /**
     * Upper bound for the plus button. It is recomputed only when a package is tapped, and its
     * start value of 1 keeps qty at 1 before any pick.
     */
    private var maxQty = 1
    /**
     * Comes from the server on each show and only toggles the write-review button.
     */
    private var canReview = false

    // tabs
    private var tab = 0 // 0 desc, 1 how to use
    /**
     * When true, renderTab prefers the second element of each pair and falls back to the first.
     */
    private var bangla = false
    /**
     * Reset to collapsed whenever a tab is tapped, and flipped by the read-more link.
     */
    private var expanded = false
    /**
     * The base pairs hold the slug's own texts. long and how hold what renderTab actually shows:
     * the selected product's texts, with the base texts filling each missing language.
     */
    private var baseLong: Pair<String?, String?> = null to null  // en, bn
    private var baseHow: Pair<String?, String?> = null to null
    private var long: Pair<String?, String?> = null to null
    private var how: Pair<String?, String?> = null to null

    // retries the stock alert once the user comes back from the linking screen
    private val telegramLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
            if (r.resultCode == RESULT_OK) stockNotify()
        }

    /**
     * Read on every call, which means once per package row bound and once per updateState. When no
     * code has been cached, it returns the built-in default.
     */
    private fun getCurrencyCode(): String {
        val prefs = getSharedPreferences("BinzoUICache", Context.MODE_PRIVATE)
        return prefs.getString("cached_currency_code", "BDT") ?: "BDT"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Ui.edgeToEdge(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_details)

        session = SessionManager(this)
        slug = intent.getStringExtra(EXTRA_SLUG).orEmpty()

        Ui.padTop(findViewById(R.id.pdHeader))
        Ui.padBottom(findViewById(R.id.buyBar))

        scroll = findViewById(R.id.mainScrollView)
        refresh = findViewById(R.id.swipeRefreshLayout)
        web = findViewById(R.id.webViewForm)

        findViewById<TextView>(R.id.trust1).let { Ui.iconSize(it, 13) }
        findViewById<TextView>(R.id.trust2).let { Ui.iconSize(it, 13) }

        // The order is needed. setupForm must configure the WebView before any loadForm, and
        // setupPackages must create pkgAdapter before show. Every setup step comes before
        // fetchDetails, because its cached branch can call show right away.
        setupHeader()
        setupForm()
        setupPackages()
        setupDetails()
        setupReviews()
        setupBottom()

        refresh.setColorSchemeColors(ContextCompat.getColor(this, R.color.bz_accent))
        refresh.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(this, R.color.bz_surface))
        // A pull reloads silently: no cached copy is redrawn and no overlay is shown. Both network
        // callbacks stop the spinner.
        refresh.setOnRefreshListener { fetchDetails(silent = true); loadWallet() }

        fetchDetails(silent = false)
    }

    /**
     * Reloads the balance on every return to this screen, for example coming back from checkout or
     * from the add-money sheet.
     */
    override fun onResume() { super.onResume(); loadWallet() }

    // ---------- header ----------
    private fun setupHeader() {
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<View>(R.id.btnShare).setOnClickListener {
            // Uses productTitle as it is now, which stays empty until show has run once.
            val link = "https://kestrelmart.example/product/$slug"
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, "$productTitle on Kestrel Mart\n$link")
            }, "Share"))
        }
        findViewById<View>(R.id.btnWhatsAppMenu).setOnClickListener {
            HelpSheet.show(this)
        }

        val topTitle = findViewById<TextView>(R.id.tvTopTitle)
        val title = findViewById<TextView>(R.id.tvProductName)
        // The top title fades in as the product name scrolls past. With title.top 400 and height
        // 80, y = 440 gives alpha (440 − 400) / 80 = 0.5; y ≤ 400 gives 0 and y ≥ 480 gives 1. The
        // height is floored at 1 so a zero-height title cannot divide by zero.
        scroll.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, y, _, _ ->
            val t = title.top
            topTitle.alpha = ((y - t).toFloat() / title.height.coerceAtLeast(1)).coerceIn(0f, 1f)
        })

        findViewById<View>(R.id.btnAddMoneyTop).setOnClickListener {
            // The sheet's callback reloads the balance once money is added.
            AddMoneyBottomSheet { loadWallet() }.show(supportFragmentManager, "AddMoney")
        }
    }

    /**
     * Hides the wallet chip for signed-out users. Otherwise it first shows the last cached balance
     * text, then replaces it with the server value and caches that. A failed call leaves the
     * cached text on screen.
     */
    private fun loadWallet() {
        val token = session.getAuthToken()
        val wrap = findViewById<View>(R.id.layoutWalletTop)
        if (token.isNullOrBlank()) { wrap.visibility = View.GONE; return }
        wrap.visibility = View.VISIBLE
        val prefs = getSharedPreferences("BinzoUICache", Context.MODE_PRIVATE)
        findViewById<TextView>(R.id.tvWalletBalanceTop)
            .text = prefs.getString("cached_balance", "৳ 0.00")
        RetrofitClient.getInstance().getDashboardData("Bearer $token")
            .enqueue(object : Callback<DashboardResponse> {
                override fun onResponse(c: Call<DashboardResponse>, r: Response<DashboardResponse>) {
                    val b = r.body() ?: return
                    if (b.status && b.wallet != null) {
                        // Falls back to a fixed symbol when the response has no currency. The
                        // stored text lets the next opening show a balance before the call
                        // returns.
                        val text = "${b.currency ?: "৳"} ${b.wallet}"
                        findViewById<TextView>(R.id.tvWalletBalanceTop).text = text
                        prefs.edit().putString("cached_balance", text).apply()
                    }
                }
                override fun onFailure(c: Call<DashboardResponse>, t: Throwable) { }
            })
    }

    // ---------- product load ----------
    private fun fetchDetails(silent: Boolean) {
        // A non-silent load with a readable cache entry draws it right away and skips the overlay.
        // With no cache it shows the overlay instead, and a cache entry that fails to parse is
        // ignored. A successful reply is drawn and overwrites the cache. Errors are toasted only
        // when nothing was cached, so a user viewing cached data sees no error.
        val token = session.getAuthToken()
        val prefs = getSharedPreferences("BinzoUICache", Context.MODE_PRIVATE)
        val key = "cached_product_$slug"
        val cached = prefs.getString(key, null)

        if (!silent && cached != null) {
            try { Gson().fromJson(cached, ProductSlugDetailsResponse::class.java)?.takeIf { it.data != null }?.let { show(it) } } catch (e: Exception) {}
        } else if (!silent) setLoading(true)

        // Guests send no Authorization header; signed-in users send a bearer token.
        RetrofitClient.getInstance()
            .getProductSlugDetails(if (token != null) "Bearer $token" else null, slug)
            .enqueue(object : Callback<ProductSlugDetailsResponse> {
                override fun onResponse(c: Call<ProductSlugDetailsResponse>, r: Response<ProductSlugDetailsResponse>) {
                    setLoading(false); refresh.isRefreshing = false
                    val body = r.body()
                    if (r.isSuccessful && body?.status == true && body.data != null) {
                        show(body)
                        prefs.edit().putString(key, Gson().toJson(body)).apply()
                    } else if (cached == null) Ui.toast(this@ProductDetailsActivity, "Could not load this product")
                }
                override fun onFailure(c: Call<ProductSlugDetailsResponse>, t: Throwable) {
                    setLoading(false); refresh.isRefreshing = false
                    if (cached == null) Ui.toast(this@ProductDetailsActivity, "No internet. Pull down to try again.")
                }
            })
    }

    private fun show(body: ProductSlugDetailsResponse) {
        // Returns at once when the response has no data. Otherwise it rewrites every section, so
        // it is safe to call for both the cached and the fresh copy.
        val d = body.data ?: return
        val slugInfo = d.pslug
        slugId = slugInfo.id
        productTitle = slugInfo.name
        findViewById<TextView>(R.id.tvTopTitle).text = slugInfo.name
        findViewById<TextView>(R.id.tvProductName).text = slugInfo.name

        val short = strip(slugInfo.content?.shortDesc)
        findViewById<TextView>(R.id.tvShortDesc).apply {
            text = short
            visibility = if (short.isBlank()) View.GONE else View.VISIBLE
        }

        // The hero prefers the big image; recent views prefer the small one.
        heroImagePath = slugInfo.bigImage ?: slugInfo.smallImage
        heroImageUrl = Config.img(heroImagePath)
        Ui.loadImg(findViewById(R.id.imgHero), heroImagePath)

        // remember as recently viewed
        RecentViews.add(this, slugInfo.slug, slugInfo.name, slugInfo.smallImage ?: slugInfo.bigImage)

        baseLong = slugInfo.content?.longDesc to slugInfo.content?.longDescBn
        baseHow = slugInfo.content?.howTo to slugInfo.content?.howToBn
        // Resets the shown texts to the base ones, so a product with no texts of its own never
        // keeps the texts of the one shown before.
        long = baseLong; how = baseHow

        // pick catalogue
        val prevBrand = selectedBrand?.id
        val prevProduct = selectedProduct?.id
        val prevVariant = selectedVariant?.id
        brands = slugInfo.brands
        // The brand with the previously selected id is kept. Otherwise the first brand is taken;
        // with brands [7, 9] and none chosen before, brand 7 is selected.
        selectedBrand = brands.find { it.id == prevBrand } ?: brands.firstOrNull()
        buildBrandChips()
        // Within the chosen brand the previous product is kept, or else the first one, so any
        // brand with products ends up with a product selected. selectProduct rebuilds the product
        // chips again once selectedProduct is set, so the checked chip matches.
        selectedBrand?.let { brand ->
            val product = brand.products.find { it.id == prevProduct } ?: brand.products.firstOrNull()
            buildProductChips()
            product?.let { selectProduct(it, prevVariant) }
        }
        // With no product the package grid is emptied and the tabs show the base texts.
        if (selectedProduct == null) { pkgAdapter.set(emptyList(), null); renderTab() }
        findViewById<View>(R.id.tvPickHint).visibility = if (selectedProduct == null && brands.isNotEmpty()) View.VISIBLE else View.GONE

        // related
        val related = d.relatedSlugs.map {
            TileItem(it.slug, it.name, it.smallImage ?: it.bigImage)
        }
        relatedAdapter.set(related)
        findViewById<View>(R.id.tvRelatedTitle).visibility = if (related.isEmpty()) View.GONE else View.VISIBLE
        findViewById<View>(R.id.rvRelated).visibility = if (related.isEmpty()) View.GONE else View.VISIBLE

        // reviews
        canReview = d.canReview
        // Prefers the server's total. When that is 0 it counts the queries in this response, so
        // reviewsTotal 0 with 2 queries shows "(2)".
        val total = if (d.reviewsTotal > 0) d.reviewsTotal else d.queries.size
        findViewById<TextView>(R.id.tvReviewsTitle).text =
            if (total > 0) "Customer reviews ($total)" else "Customer reviews"
        // Only the first three are listed, with no date. The full list is opened with
        // btnAllReviews.
        reviewsAdapter.set(d.queries.take(3).map {
            ReviewItem(it.id, it.query, it.reply, null, ReviewUser(it.user?.fullName))
        })
        findViewById<View>(R.id.btnAllReviews).visibility = if (total > 3) View.VISIBLE else View.GONE
        findViewById<View>(R.id.tvNoReviews).visibility = if (total == 0) View.VISIBLE else View.GONE
        findViewById<View>(R.id.btnWriteReview).visibility = if (canReview) View.VISIBLE else View.GONE

        updateState()
    }

    // ---------- chips ----------
    private fun chip(group: ChipGroup, label: String, id: Int, checked: Boolean): Chip {
        // The chip's view id is generated, and the tag carries the brand or product id. The
        // listener maps the checked view id back to an entity through that tag.
        val c = layoutInflater.inflate(R.layout.item_chip, group, false) as Chip
        c.text = label; c.isCheckable = true; c.id = View.generateViewId(); c.tag = id; c.isChecked = checked
        return c
    }

    private fun buildBrandChips() {
        val group = findViewById<ChipGroup>(R.id.chipBrands)
        findViewById<View>(R.id.brandScroll).visibility = if (brands.size > 1) View.VISIBLE else View.GONE
        // The listener is detached before the group is cleared and refilled, so adding chips with
        // isChecked set cannot run the handler with stale state. It is attached again only after
        // all chips exist.
        group.setOnCheckedStateChangeListener(null); group.removeAllViews()
        // With zero or one brand the group stays empty and its scroller stays hidden.
        if (brands.size <= 1) return
        brands.forEach { group.addView(chip(group, it.name, it.id, it.id == selectedBrand?.id)) }
        group.setOnCheckedStateChangeListener { g, ids ->
            val id = ids.firstOrNull() ?: return@setOnCheckedStateChangeListener
            val brandId = g.findViewById<Chip>(id)?.tag as? Int ?: return@setOnCheckedStateChangeListener
            val pick = brands.find { it.id == brandId } ?: return@setOnCheckedStateChangeListener
            if (pick.id == selectedBrand?.id) return@setOnCheckedStateChangeListener
            // Switching brand drops product and variant, shows the base texts again and hides the
            // form until a product brings its own.
            selectedBrand = pick; selectedProduct = null; selectedVariant = null
            long = baseLong; how = baseHow; renderTab(); hideForm()
            buildProductChips()
            // A brand with exactly one product selects it at once. With several, the grid empties
            // and the pick hint appears.
            val onlyProduct = pick.products.singleOrNull()
            if (onlyProduct != null) selectProduct(onlyProduct, null) else pkgAdapter.set(emptyList(), null)
            findViewById<View>(R.id.tvPickHint).visibility = if (selectedProduct == null) View.VISIBLE else View.GONE
            qty = 1; updateQty()
        }
    }

    private fun buildProductChips() {
        val group = findViewById<ChipGroup>(R.id.chipProducts)
        // Built from the current brand, so selectedBrand must be set before this runs.
        val products = selectedBrand?.products.orEmpty()
        findViewById<View>(R.id.productScroll).visibility = if (products.size > 1) View.VISIBLE else View.GONE
        group.setOnCheckedStateChangeListener(null); group.removeAllViews()
        if (products.size <= 1) return
        products.forEach { group.addView(chip(group, it.name, it.id, it.id == selectedProduct?.id)) }
        group.setOnCheckedStateChangeListener { g, ids ->
            val id = ids.firstOrNull() ?: return@setOnCheckedStateChangeListener
            val productId = g.findViewById<Chip>(id)?.tag as? Int ?: return@setOnCheckedStateChangeListener
            val pick = products.find { it.id == productId } ?: return@setOnCheckedStateChangeListener
            if (pick.id == selectedProduct?.id) return@setOnCheckedStateChangeListener
            // Passing null drops the variant, so the user must pick a package of the new product.
            selectProduct(pick, null)
            qty = 1; updateQty()
        }
    }

    /**
     * Selects the product, then rebuilds its chips with the right one checked. It applies the
     * product's texts per language with the base texts as fallback. For example, longDesc null and
     * longDescBn set shows the base English text with the product's Bengali. It then keeps the
     * variant only when keepVariant matches one of the product's variants, and finally loads the
     * form and refreshes the bottom bar.
     */
    private fun selectProduct(p: ProductWithVariants, keepVariant: Int?) {
        selectedProduct = p
        buildProductChips()
        findViewById<View>(R.id.tvPickHint).visibility = View.GONE
        long = (p.content?.longDesc ?: baseLong.first) to (p.content?.longDescBn ?: baseLong.second)
        how = (p.content?.howTo ?: baseHow.first) to (p.content?.howToBn ?: baseHow.second)
        renderTab()
        // find returns null for a null or unmatched id, which clears the package selection.
        selectedVariant = p.variants.find { it.id == keepVariant }
        pkgAdapter.set(p.variants, selectedVariant?.id)
        loadForm()
        updateState()
    }

    // ---------- packages ----------
    private fun setupPackages() {
        val rv = findViewById<RecyclerView>(R.id.rvPackages)
        // Packages are laid out in two columns.
        rv.layoutManager = GridLayoutManager(this, 2)
        // On a pick, maxQty follows the stock. A pre-order variant with stock 0 allows 5. A capped
        // service type allows its stock limited to 5 and at least 1, so stock 8 gives 5 and stock
        // 3 gives 3. Any other variant allows its stock with a floor of 1, so 12 gives 12 and 0
        // gives 1.
        pkgAdapter = PackageAdapter { picked ->
            selectedVariant = picked
            pkgAdapter.select(picked.id)
            val stock = stockOf(picked)
            val capped = picked.apiServiceType == "Auto Topup" || picked.apiServiceType == "UC Voucher"
            maxQty = when {
                picked.preorder == true && stock <= 0 -> 5
                capped -> minOf(stock, 5).coerceAtLeast(1)
                else -> stock.coerceAtLeast(1)
            }
            qty = 1; updateQty()
        }
        rv.adapter = pkgAdapter
    }

    /**
     * The quantity string is parsed as a decimal and truncated: "3.7" gives 3, while null or
     * unparsable text gives 0, which the rest of the screen treats as out of stock.
     */
    private fun stockOf(v: VariantData): Int = v.quantity?.toDoubleOrNull()?.toInt() ?: 0

    // ---------- WebView form ----------
    private fun setupForm() {
        // The form page runs its own script. The bridge name "Android" must match the
        // Android.sendData call in the script built by formHtml.
        web.settings.javaScriptEnabled = true
        web.webViewClient = WebViewClient()
        web.addJavascriptInterface(FormBridge(), "Android")
        // Transparent so the page's transparent body shows the screen background behind it.
        web.setBackgroundColor(Color.TRANSPARENT)
    }

    private fun hideForm() {
        web.visibility = View.GONE
        findViewById<View>(R.id.tvTopupTitle).visibility = View.GONE
    }

    /**
     * Resets formFailed for the new product and hides the form when the product has no module. A
     * cached template for the product id is drawn first. The network reply then redraws it and
     * replaces the cache.
     */
    private fun loadForm() {
        val p = selectedProduct ?: return
        formFailed = false
        if (p.module.isNullOrBlank()) { hideForm(); return }
        val prefs = getSharedPreferences("BinzoUICache", Context.MODE_PRIVATE)
        val key = "cached_module_${p.id}"
        prefs.getString(key, null)?.let {
            try { Gson().fromJson(it, ProductModuleResponse::class.java)?.data?.template?.let { t -> renderForm(t) } } catch (e: Exception) {}
        }
        RetrofitClient.getInstance().getProductModule(p.id)
            .enqueue(object : Callback<ProductModuleResponse> {
                override fun onResponse(c: Call<ProductModuleResponse>, r: Response<ProductModuleResponse>) {
                    // A reply for a product that is no longer selected is dropped.
                    if (selectedProduct?.id != p.id) return
                    val tpl = r.body()?.data?.template
                    if (r.isSuccessful && tpl != null) {
                        renderForm(tpl)
                        prefs.edit().putString(key, Gson().toJson(r.body())).apply()
                    } else if (prefs.getString(key, null) == null) hideForm()
                }
                override fun onFailure(c: Call<ProductModuleResponse>, t: Throwable) {
                    // Only a failure with no cached form sets formFailed, which goCheckout then
                    // reads to stop the purchase.
                    if (selectedProduct?.id == p.id && prefs.getString(key, null) == null) { hideForm(); formFailed = true }
                }
            })
    }

    private fun renderForm(tpl: FormTemplateData) {
        // Loading new page data replaces the whole page, so values typed into an earlier form are
        // lost.
        findViewById<View>(R.id.tvTopupTitle).visibility = View.VISIBLE
        web.visibility = View.VISIBLE
        web.loadDataWithBaseURL(null, formHtml(tpl.template, tpl.conditions), "text/html", "UTF-8", null)
    }

    /**
     * "&" must be replaced first, or the entities added by later replacements would be escaped
     * again ("<" would end up as "&amp;lt;"). Both quote kinds are escaped because the markup puts
     * attribute values in single quotes.
     */
    private fun esc(s: String?) = (s ?: "")
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("'", "&#39;").replace("\"", "&quot;")

    /** Builds the account-info form as themed HTML with its show/hide conditions. */
    private fun formHtml(fields: List<FormField>, conditions: List<FormCondition>): String {
        // The palette follows the app theme and is injected into the page's CSS.
        val dark = ThemePrefs.isDark(this)
        val c = if (dark) mapOf(
            "text" to "#F3EEE8", "sub" to "#B9AFA5", "bg" to "#1A1714",
            "line" to "#2E2823", "accent" to "#F26A3C"
        ) else mapOf(
            "text" to "#17130F", "sub" to "#625A52", "bg" to "#FFFFFF",
            "line" to "#E8E2DA", "accent" to "#EE5622"
        )
        val sb = StringBuilder()
        // Each field gets a wrapper with id "group-" plus its name, which the show/hide and submit
        // scripts use to find it. A missing name becomes "unknown". Field types other than select
        // and text produce only the label.
        fields.forEach { f ->
            val name = esc(f.name ?: "unknown")
            val req = if (f.required == true) "required" else ""
            val reqMark = if (f.required == true) " <b class='req'>*</b>" else ""
            sb.append("<div class='g' id='group-$name'><label>${esc(f.label)}$reqMark</label>")
            when (f.type) {
                "select" -> {
                    sb.append("<select class='fc' id='$name' name='$name' onchange='checkLogic()'>")
                    f.values?.forEach { v ->
                        sb.append("<option value='${esc(v.value)}' ${if (v.selected == true) "selected" else ""}>${esc(v.label)}</option>")
                    }
                    sb.append("</select>")
                }
                "text" -> {
                    // Both tel and number subtypes become numeric inputs; every other subtype
                    // becomes plain text.
                    val t = if (f.subtype == "tel" || f.subtype == "number") "number" else "text"
                    sb.append("<input type='$t' class='fc' id='$name' name='$name' placeholder='${esc(f.placeholder)}' $req oninput='checkLogic()'>")
                }
            }
            sb.append("</div>")
        }
        // The script reads field, dep and value from each serialized condition, so the JSON names
        // of FormCondition must be exactly those.
        val condJson = Gson().toJson(conditions)
        // checkLogic first hides every group named by any condition, then shows each one whose
        // dependency element's value equals the condition value. Groups named by no condition
        // always stay visible. submitFormToAndroid skips fields in hidden groups, marks empty
        // required fields, and sends either the name-to-value JSON or the string "null".
        return """<html><head><meta name="viewport" content="width=device-width, initial-scale=1.0"><style>
            body{font-family:sans-serif;margin:0;padding:0;background:transparent;color:${c["text"]}}
            .g{margin-bottom:14px}label{display:block;margin-bottom:6px;font-weight:700;font-size:14px;color:${c["text"]}}.req{color:${c["accent"]}}
            .fc{width:100%;padding:13px 14px;border:1px solid ${c["line"]};border-radius:14px;font-size:15px;box-sizing:border-box;background:${c["bg"]};color:${c["text"]};-webkit-appearance:none}
            .fc::placeholder{color:${c["sub"]}}.fc:focus{outline:none;border-color:${c["accent"]};box-shadow:0 0 0 3px ${c["accent"]}33}.bad{border-color:#C93B3B!important}
            </style></head><body><form id='dynamicForm' onsubmit='return false'>$sb</form><script>
            var conditions=$condJson;
            function checkLogic(){conditions.forEach(function(c){var t=document.getElementById('group-'+c.field);if(t)t.style.display='none'});conditions.forEach(function(c){var d=document.getElementById(c.dep),t=document.getElementById('group-'+c.field);if(d&&t&&d.value==c.value)t.style.display='block'})}
            checkLogic();
            function submitFormToAndroid(){var els=document.getElementById('dynamicForm').elements,data={},ok=true;for(var i=0;i<els.length;i++){var el=els[i],g=document.getElementById('group-'+el.name);if(g&&g.style.display!=='none'){if(el.required&&!el.value){ok=false;el.classList.add('bad')}else{el.classList.remove('bad');data[el.name]=el.value}}}Android.sendData(ok?JSON.stringify(data):'null')}
            </script></body></html>"""
    }

    /**
     * Methods marked JavascriptInterface are called on a WebView background thread, so the result
     * is handed to the UI thread. A null payload is mapped to "null", the same signal as a failed
     * validation.
     */
    inner class FormBridge {
        @JavascriptInterface
        fun sendData(json: String?) {
            runOnUiThread { onFormData(json ?: "null") }
        }
    }

    /**
     * "null" means a required field was left empty. The user is told and scrolled to the form.
     */
    private fun onFormData(json: String) {
        if (json == "null" || json.isEmpty()) {
            Ui.toast(this, "Please fill in the account info")
            // Posted so the scroll runs after pending layout. The target sits 12dp above the form
            // title and is clamped at 0.
            scroll.post { scroll.smoothScrollTo(0, (findViewById<View>(R.id.tvTopupTitle).top - Ui.dp(this, 12)).coerceAtLeast(0)) }
            return
        }
        goCheckout(json)
    }

    /**
     * A signed-out user is sent to the intro screen and the form data is dropped. These extra keys
     * must match what CheckoutActivity reads. slugId falls back to 0 when unknown, and the
     * pre-order flag uses the same rule as the buy button. A product whose form failed to load goes
     * no further.
     */
    private fun goCheckout(moduleJson: String) {
        if (session.getAuthToken().isNullOrBlank()) {
            startActivity(Intent(this, IntroActivity::class.java)); return
        }
        val variant = selectedVariant ?: return
        if (formFailed) { Ui.toast(this, "The account form didn't load. Pull down to refresh and try again."); return }
        startActivity(Intent(this, CheckoutActivity::class.java)
            .putExtra(CheckoutActivity.EXTRA_SLUG_ID, slugId ?: 0)
            .putExtra(CheckoutActivity.EXTRA_SLUG, slug)
            .putExtra(CheckoutActivity.EXTRA_PRODUCT_ID, selectedProduct!!.id)
            .putExtra(CheckoutActivity.EXTRA_VARIANT_ID, variant.id)
            .putExtra(CheckoutActivity.EXTRA_QTY, qty)
            .putExtra(CheckoutActivity.EXTRA_PRODUCT_NAME, productTitle)
            .putExtra(CheckoutActivity.EXTRA_VARIANT_NAME, variant.name)
            .putExtra(CheckoutActivity.EXTRA_IMAGE_URL, heroImageUrl)
            .putExtra(CheckoutActivity.EXTRA_MODULE_JSON, moduleJson)
            .putExtra(CheckoutActivity.EXTRA_PREORDER, variant.preorder == true && stockOf(variant) <= 0))
    }

    // ---------- bottom bar ----------
    private fun setupBottom() {
        // The minus button stops at 1.
        findViewById<View>(R.id.btnQtyMinus).setOnClickListener { if (qty > 1) { qty--; updateQty() } }
        findViewById<View>(R.id.btnQtyPlus).setOnClickListener {
            if (qty < maxQty) { qty++; updateQty() }
            else {
                val picked = selectedVariant
                // At the limit, "Up to 5" shows only when maxQty is 5 and the variant has
                // a service type or is a pre-order. A capped variant with stock 3 has maxQty 3 and
                // gets "Only 3 in stock".
                val auto = maxQty == 5 && picked != null && (picked.apiServiceType != null || picked.preorder == true)
                Ui.toast(this, if (auto) "Up to 5 per order" else "Only $maxQty in stock")
            }
        }
        findViewById<MaterialButton>(R.id.btnBuyNow).setOnClickListener {
            // The checks run in order: no package, then out of stock without pre-order (alert),
            // then out of stock with pre-order (confirmation), and only then a normal purchase.
            val picked = selectedVariant
            if (picked == null) { Ui.toast(this, "Choose a package first"); return@setOnClickListener }
            if (stockOf(picked) <= 0 && picked.preorder != true) { stockNotify(); return@setOnClickListener }
            if (stockOf(picked) <= 0) { confirmPreorder(); return@setOnClickListener }
            // The script result comes back through FormBridge.sendData, then onFormData, then
            // goCheckout. evaluateJavascript is asynchronous, so checkout never starts from this
            // line itself.
            if (web.visibility == View.VISIBLE) web.evaluateJavascript("submitFormToAndroid()", null)
            else goCheckout("{}") // no form means nothing to capture
        }
    }

    private fun updateQty() { findViewById<TextView>(R.id.tvQty).text = qty.toString(); updateState() }

    /**
     * Whole amounts drop their decimals, so 150.0 gives "150" and 149.5 gives "149.50". Locale.US
     * keeps the dot as separator.
     */
    private fun money(x: Double): String =
        if (x % 1.0 == 0.0) "%.0f".format(Locale.US, x) else "%.2f".format(Locale.US, x)

    /**
     * With no package the button is disabled and dimmed. Otherwise the total is the unit price
     * times qty: a discounted "90" with qty 3 shows 270. Missing or unparsable prices count as 0.
     */
    private fun updateState() {
        val picked = selectedVariant
        val buy = findViewById<MaterialButton>(R.id.btnBuyNow)
        val tvSel = findViewById<TextView>(R.id.tvSelectedValueBottom)
        val tvTotal = findViewById<TextView>(R.id.tvPriceBottom)
        val qtyRow = findViewById<View>(R.id.layoutQty)

        if (picked == null) {
            tvSel.text = "Choose a package"; tvTotal.text = "—"
            styleBuy(buy); buy.isEnabled = false; buy.alpha = 0.45f; buy.text = "Buy now"
            qtyRow.alpha = 0.5f
            return
        }
        buy.alpha = 1f
        val unit = (picked.discountedPrice ?: picked.price)?.toDoubleOrNull() ?: 0.0
        val total = unit * qty
        tvSel.text = if (qty > 1) "${picked.name} × $qty" else picked.name
        tvTotal.text = "${getCurrencyCode()} ${money(total)}"
        buy.isEnabled = true; qtyRow.alpha = 1f

        // The button has three states. Out of stock without pre-order shows an ink-coloured
        // "Notify me" with a bell and dims the quantity row; out of stock with pre-order shows
        // "Pre-order"; anything else shows "Buy now".
        val out = stockOf(picked) <= 0
        when {
            out && picked.preorder != true -> {
                buy.text = "Notify me"
                buy.setIconResource(R.drawable.bzi_bell)
                buy.backgroundTintList = ContextCompat.getColorStateList(this, R.color.bz_ink)
                buy.setTextColor(ContextCompat.getColor(this, R.color.bz_on_ink))
                buy.iconTint = ContextCompat.getColorStateList(this, R.color.bz_on_ink)
                qtyRow.alpha = 0.5f
            }
            out -> { styleBuy(buy); buy.text = "Pre-order" }
            else -> { styleBuy(buy); buy.text = "Buy now" }
        }
    }

    /**
     * Also clears the bell icon left by the notify state, so each non-notify branch calls it
     * first.
     */
    private fun styleBuy(btn: MaterialButton) {
        btn.icon = null
        btn.backgroundTintList = ContextCompat.getColorStateList(this, R.color.bz_accent)
        btn.setTextColor(ContextCompat.getColor(this, android.R.color.white))
    }

    /**
     * Agreeing continues on the same path as a normal purchase: the form is submitted when shown,
     * otherwise checkout gets "{}".
     */
    private fun confirmPreorder() {
        MaterialAlertDialogBuilder(this)
            .setTitle("Pre-order")
            .setMessage("This package is out of stock right now. Our team will deliver it by hand within 2–24 hours.\n\nIf it can't be delivered, the full amount goes back to your wallet.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("I agree, continue") { _, _ ->
                if (web.visibility == View.VISIBLE) web.evaluateJavascript("submitFormToAndroid()", null)
                else goCheckout("{}")
            }.show()
    }

    /**
     * Only a null token sends the user to the intro screen. The buy button stays disabled until
     * either callback runs, so a second tap cannot send a duplicate request.
     */
    private fun stockNotify() {
        val picked = selectedVariant ?: return
        val token = session.getAuthToken()
        if (token == null) { startActivity(Intent(this, IntroActivity::class.java)); return }
        val buy = findViewById<MaterialButton>(R.id.btnBuyNow)
        buy.isEnabled = false
        RetrofitClient.getInstance().stockNotify("Bearer $token", picked.id)
            .enqueue(object : Callback<StockNotifyResponse> {
                override fun onResponse(c: Call<StockNotifyResponse>, r: Response<StockNotifyResponse>) {
                    buy.isEnabled = true
                    val b = r.body()
                    when {
                        b?.status == true -> MaterialAlertDialogBuilder(this@ProductDetailsActivity)
                            .setTitle("You're on the list")
                            .setMessage("We'll notify you as soon as this item is back. Pre-ordered packages are delivered to your wallet when they arrive.")
                            .setPositiveButton("OK", null).show()
                        // When the server asks for linking first, the link opens through
                        // telegramLauncher, and a RESULT_OK return calls this method again.
                        b?.needsTelegram == true && !b.telegramLink.isNullOrBlank() ->
                            telegramLauncher.launch(Intent(Intent.ACTION_VIEW, Uri.parse(b.telegramLink)))
                        else -> Ui.toast(this@ProductDetailsActivity, b?.message ?: "Something went wrong. Try again.")
                    }
                }
                override fun onFailure(c: Call<StockNotifyResponse>, t: Throwable) {
                    buy.isEnabled = true
                    Ui.toast(this@ProductDetailsActivity, "No internet. Try again.")
                }
            })
    }

    // ---------- details tabs ----------
    private fun setupDetails() {
        // Switching tabs collapses the text. The language toggle keeps the current expansion.
        findViewById<View>(R.id.tabDesc).setOnClickListener { tab = 0; expanded = false; renderTab() }
        findViewById<View>(R.id.tabHow).setOnClickListener { tab = 1; expanded = false; renderTab() }
        findViewById<TextView>(R.id.tabLangToggle).setOnClickListener { bangla = !bangla; renderTab() }
        findViewById<View>(R.id.tvReadMore).setOnClickListener { expanded = !expanded; renderTab() }
        renderTab()
    }

    private fun renderTab() {
        // tab pills
        val active = ContextCompat.getColor(this, R.color.bz_text)
        val idle = ContextCompat.getColor(this, R.color.bz_sub)
        listOf(R.id.tabDesc, R.id.tabHow).forEachIndexed { i, id ->
            val v = findViewById<TextView>(id)
            // Only the active pill gets a background; resource 0 clears it on the other.
            v.setBackgroundResource(if (i == tab) R.drawable.bz_bg_card_plain else 0)
            v.setTextColor(if (i == tab) active else idle)
        }
        // The label names the language the toggle switches to, not the one shown.
        findViewById<TextView>(R.id.tabLangToggle).text = if (bangla) "English" else "বাংলা"

        val data = if (tab == 0) long else how
        // The preferred language falls back to the other one: with bangla on and no Bengali text,
        // the English text is shown. A blank result gives the fixed placeholder for the current
        // tab.
        val preferred = if (bangla) (data.second ?: data.first) else (data.first ?: data.second)
        val html = preferred?.takeIf { it.isNotBlank() }
            ?: if (tab == 0) "Details are coming soon."
            else "Choose a package, fill in your account info and tap Buy now. Your order is delivered automatically or by our team."

        val tv = findViewById<TextView>(R.id.tvTabContent)
        tv.text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT)
        // Collapsed text is limited to 7 lines with an ellipsis at the end.
        tv.maxLines = if (expanded) Int.MAX_VALUE else 7
        tv.ellipsize = if (expanded) null else android.text.TextUtils.TruncateAt.END
        val more = findViewById<TextView>(R.id.tvReadMore)
        more.text = if (expanded) "Show less" else "Read more"
        // Line counts exist only after layout, hence post. "Read more" shows when expanded or when
        // the last of the 7 visible lines is ellipsized; text that fits in 7 lines hides it.
        tv.post {
            val showMore = expanded || (tv.layout?.let { it.lineCount > 0 && it.getEllipsisCount(it.lineCount - 1) > 0 } ?: false)
            more.visibility = if (showMore) View.VISIBLE else View.GONE
        }
    }

    // ---------- reviews ----------
    private fun setupReviews() {
        findViewById<RecyclerView>(R.id.rvQueries).apply {
            layoutManager = LinearLayoutManager(this@ProductDetailsActivity)
            adapter = reviewsAdapter
        }
        findViewById<View>(R.id.btnAllReviews).setOnClickListener {
            startActivity(Intent(this, ReviewsActivity::class.java)
                .putExtra(ReviewsActivity.EXTRA_SLUG, slug)
                .putExtra(ReviewsActivity.EXTRA_NAME, productTitle))
        }
        findViewById<View>(R.id.btnWriteReview).setOnClickListener { writeReview() }

        // Related items scroll horizontally with 12dp of space to the right of each.
        findViewById<RecyclerView>(R.id.rvRelated).apply {
            layoutManager = LinearLayoutManager(this@ProductDetailsActivity, LinearLayoutManager.HORIZONTAL, false)
            adapter = relatedAdapter
            addItemDecoration(com.valrono.app.ui.SpaceRight(Ui.dp(this@ProductDetailsActivity, 12)))
        }
    }

    /** Opens a sheet to write a review for this product. */
    private fun writeReview() {
        // A signed-out user gets no sheet at all.
        val token = session.getAuthToken() ?: return
        val sheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.sheet_write_review, null)
        sheet.setContentView(view)
        val input = view.findViewById<android.widget.EditText>(R.id.reviewInput)
        val send = view.findViewById<MaterialButton>(R.id.reviewSend)
        send.setOnClickListener {
            val text = input.text.toString().trim()
            // Fewer than 3 characters after trimming are refused with an inline error.
            if (text.length < 3) { input.error = "Please write a few words"; return@setOnClickListener }
            // Disabled until the reply arrives, so a second tap cannot send the same text twice.
            send.isEnabled = false
            RetrofitClient.getInstance()
                .submitProductQuestion("Bearer $token", slug, text)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(c: Call<ResponseBody>, r: Response<ResponseBody>) {
                        send.isEnabled = true
                        if (r.isSuccessful) { sheet.dismiss()
                            MaterialAlertDialogBuilder(this@ProductDetailsActivity)
                                .setMessage("Thanks! Your review will appear after a quick check.")
                                .setPositiveButton("OK", null).show()
                        } else Ui.toast(this@ProductDetailsActivity, "Could not send your review")
                    }
                    override fun onFailure(c: Call<ResponseBody>, t: Throwable) {
                        send.isEnabled = true; Ui.toast(this@ProductDetailsActivity, "No internet. Try again.")
                    }
                })
        }
        sheet.show()
    }

    // ---------- helpers ----------
    private fun strip(html: String?): String =
        if (html == null) "" else HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()

    /**
     * The overlay appears only on a first load with nothing cached; both fetch callbacks hide it.
     */
    private fun setLoading(show: Boolean) {
        findViewById<View>(R.id.loadingOverlay).visibility = if (show) View.VISIBLE else View.GONE
    }

    // ======================= adapters =======================

    inner class PackageAdapter(private val onPick: (VariantData) -> Unit) :
        RecyclerView.Adapter<PackageAdapter.VH>() {
        private var items = listOf<VariantData>()
        /**
         * The id of the highlighted variant, or null for none.
         */
        private var selected: Int? = null

        /**
         * Replaces the list and the selection together and redraws every row.
         */
        fun set(list: List<VariantData>, sel: Int?) { items = list; selected = sel; notifyDataSetChanged() }
        /**
         * Redraws all rows so the highlight moves from the old row to the new one.
         */
        fun select(id: Int) { selected = id; notifyDataSetChanged() }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_package, parent, false))

        override fun onBindViewHolder(h: VH, i: Int) {
            val v = items[i]
            val ctx = h.itemView.context
            h.name.text = v.name

            // A missing discount means the sale price equals the full price. The struck-out old
            // price shows only when the two differ by more than 0.01, for example 100 against 90.
            val price = v.price?.toDoubleOrNull() ?: 0.0
            val sale = v.discountedPrice?.toDoubleOrNull() ?: price
            h.price.text = "${getCurrencyCode()} ${money(sale)}"
            if (price - sale > 0.01) {
                h.old.visibility = View.VISIBLE; h.old.text = money(price)
                h.old.paintFlags = h.old.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            } else h.old.visibility = View.GONE

            val stock = stockOf(v)
            // Only the first matching tag is shown. Out-of-stock states come first, then Instant,
            // then low stock, then delivery time. So a variant with stock 2 and a service type
            // shows "Instant", not "Only 2 left".
            when {
                stock <= 0 && v.preorder == true -> bindTag(h, ctx, "Pre-order", R.drawable.bz_bg_gold_pill, R.color.bz_gold, R.drawable.bzi_clock)
                stock <= 0 -> bindTag(h, ctx, "Out of stock", R.drawable.bz_bg_danger_pill, R.color.bz_danger, null)
                v.hasDeliverables == true || v.apiServiceType != null ->
                    bindTag(h, ctx, "Instant", R.drawable.bz_bg_ok_pill, R.color.bz_ok, R.drawable.bzi_bolt)
                stock in 1..2 -> bindTag(h, ctx, "Only $stock left", R.drawable.bz_bg_soft_pill, R.color.bz_accent, null)
                !v.deliveryTime.isNullOrBlank() ->
                    bindTag(h, ctx, v.deliveryTime!!, R.drawable.bz_bg_chip, R.color.bz_sub, R.drawable.bzi_clock)
                else -> h.tag.visibility = View.GONE
            }

            // Out-of-stock rows are dimmed unless they can be pre-ordered.
            h.itemView.alpha = if (stock <= 0 && v.preorder != true) 0.7f else 1f
            h.itemView.isSelected = selected != null && v.id == selected
            h.itemView.setOnClickListener { onPick(v) }
        }

        /**
         * Rows are recycled, so any icon from an earlier binding is cleared before the new one is
         * set.
         */
        private fun bindTag(h: VH, ctx: Context, text: String, bg: Int, color: Int, icon: Int?) {
            h.tag.visibility = View.VISIBLE
            h.tag.text = text
            h.tag.setBackgroundResource(bg)
            h.tag.setTextColor(ContextCompat.getColor(ctx, color))
            h.tag.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
            icon?.let {
                // mutate gives this row its own drawable state, so the tint does not spread to
                // other users of the same resource.
                val d = ContextCompat.getDrawable(ctx, it)!!.mutate()
                val s = Ui.dp(ctx, 12); d.setBounds(0, 0, s, s)
                d.setTint(ContextCompat.getColor(ctx, color))
                h.tag.setCompoundDrawablesRelative(d, null, null, null)
            }
        }

        override fun getItemCount() = items.size

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(R.id.pkgName)
            val price: TextView = v.findViewById(R.id.pkgPrice)
            val old: TextView = v.findViewById(R.id.pkgOld)
            val tag: TextView = v.findViewById(R.id.pkgTag)
        }
    }

    /**
     * A nested class rather than an inner one, so it does not hold the activity.
     */
    class ReviewsAdapter : RecyclerView.Adapter<ReviewsAdapter.VH>() {
        private var items = listOf<ReviewItem>()
        fun set(l: List<ReviewItem>) { items = l; notifyDataSetChanged() }
        /**
         * Appends and notifies only the inserted range, so the rows already shown are not rebound.
         */
        fun add(l: List<ReviewItem>) {
            val start = items.size
            items = items + l
            notifyItemRangeInserted(start, l.size)
        }

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val avatar: TextView = v.findViewById(R.id.tvAvatar)
            val name: TextView = v.findViewById(R.id.tvUserName)
            val date: TextView = v.findViewById(R.id.tvDate)
            val text: TextView = v.findViewById(R.id.tvQuery)
            val replyBox: View = v.findViewById(R.id.replyBox)
            val reply: TextView = v.findViewById(R.id.tvReply)
        }

        override fun onCreateViewHolder(p: ViewGroup, t: Int) =
            VH(LayoutInflater.from(p.context).inflate(R.layout.item_product_query, p, false))

        override fun onBindViewHolder(h: VH, i: Int) {
            val item = items[i]
            // Blank or missing names show "Customer", and the avatar initials come from the same
            // text.
            val who = item.user?.fullName?.takeIf { it.isNotBlank() } ?: "Customer"
            h.name.text = who
            h.avatar.text = Ui.initials(who)
            h.date.text = item.createdAt ?: ""
            h.text.text = item.query ?: ""
            Ui.iconSize(h.itemView.findViewById(R.id.tvVerified), 13)
            // The reply box shows only when there is a non-blank reply.
            h.replyBox.visibility = if (!item.reply.isNullOrBlank()) View.VISIBLE else View.GONE
            h.reply.text = item.reply ?: ""
        }

        override fun getItemCount() = items.size
    }
}
