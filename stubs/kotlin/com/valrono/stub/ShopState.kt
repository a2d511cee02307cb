// Stand-in for the shop's server (NOT the real one): the in-memory store, seeded from
// stubs/shop.json, and the shop rules the handlers share (prices, levels, coupons, orders,
// wallet credits). Callers synchronize on the ShopState instance.
package com.valrono.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class Slider(val image: String, val link: String?)

/** A priced order, as preview shows it and confirm charges it. Amounts are in [currency]. */
class Quote(
    val slug: SlugRec, val product: ProductRec, val variant: Variant, val quantity: Int, val currency: String,
    val mainPrice: Double, val discount: Double, val price: Double, val balance: Double,
    val coupon: Coupon?, val staticDiscounts: Map<String, String>, val preorder: Boolean, val moduleData: String,
)

class ShopState {
    var siteName = "Demo Shop"
    var baseCurrency = "BDT"
    var suggestedCurrency = "BDT"
    var zone: ZoneId = ZoneId.of("UTC")
    var pageSize = 10
    var catalogPageSize = 4
    var reviewsPageSize = 5
    var minRecharge = 50.0
    var appVersionCode = 1
    var appDownloadUrl = "/downloads/app-release.apk"
    val maintenance = Maintenance(false, "Maintenance is in progress.", "রক্ষণাবেক্ষণের কাজ চলছে।", "")
    val telegram = TelegramSettings(false, null, null, null)

    /** Test-only switch: while false (always, unless test code sets it) the payment page answers unpaid. */
    @Volatile var payAnswersPaid = false

    val currencies = mutableListOf<Currency>()
    val payMethods = mutableListOf<PayMethod>()
    val levels = mutableListOf<Level>()
    val coupons = mutableListOf<Coupon>()
    val giftCards = mutableListOf<GiftCard>()
    val categories = mutableListOf<CategoryRec>()
    val modules = linkedMapOf<String, FormModule>()
    val slugs = mutableListOf<SlugRec>()
    val sliders = mutableListOf<Slider>()
    val reviews = mutableListOf<Review>()
    val accounts = mutableListOf<Account>()
    val orders = mutableListOf<Order>()
    val transactions = mutableListOf<Txn>()
    val recharges = mutableListOf<Recharge>()
    val notifications = mutableListOf<Notice>()
    val tickets = mutableListOf<Ticket>()
    val stockAlerts = mutableListOf<StockAlert>()
    val uploads = linkedMapOf<String, Upload>()
    val pings = linkedMapOf<String, Ping>()
    val previews = linkedMapOf<String, Preview>()
    /** One-time codes that carry a signed-in account through web forms (WebViews drop headers). */
    val webCodes = linkedMapOf<String, Int>()

    private var nextAccount = 1
    private var nextOrder = 100001
    private var nextTxn = 500001
    private var nextRecharge = 1
    private var nextNotice = 1001
    private var nextTicket = 1
    private var nextReply = 1
    private var nextReview = 1
    private var nextUpload = 1
    private val random = SecureRandom()

    // ---------------------------------------------------------------- helpers

    fun now() = System.currentTimeMillis()

    fun fmt(ms: Long): String = DateTimeFormatter.ofPattern("dd MMM yyyy, hh:mm a", Locale.US).withZone(zone).format(Instant.ofEpochMilli(ms))

    fun fmtDay(ms: Long): String = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.US).withZone(zone).format(Instant.ofEpochMilli(ms))

    fun currency(code: String?): Currency? = currencies.firstOrNull { it.code.equals(code, ignoreCase = true) }

    fun symbolOf(code: String?): String? = currency(code)?.symbol

    fun convert(amount: Double, from: String, to: String): Double {
        if (from.equals(to, true)) return round2(amount)
        val f = currency(from)?.rate ?: 1.0
        val t = currency(to)?.rate ?: 1.0
        return round2(amount / f * t)
    }

    fun fromBase(amount: Double, to: String?) = convert(amount, baseCurrency, to ?: baseCurrency)

    fun newToken(): String = ByteArray(20).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    fun webCode(acc: Account): String = newToken().take(16).also { webCodes[it] = acc.id }

    fun account(id: Int?): Account? = accounts.firstOrNull { it.id == id }

    fun accountByToken(token: String?): Account? = token?.let { t -> accounts.firstOrNull { t in it.tokens } }

    fun accountByEmail(email: String?): Account? = accounts.firstOrNull { it.email.equals(email?.trim(), ignoreCase = true) }

    fun tokenFor(acc: Account): String = acc.tokens.firstOrNull() ?: newToken().also { acc.tokens += it }

    fun createAccount(name: String, email: String): Account =
        Account(nextAccount++, name, email.trim().lowercase(), null, 0.0).also {
            accounts += it
            notify(it, "Welcome to $siteName", "Pick your wallet currency to start shopping.")
        }

    fun slugBySlug(s: String): SlugRec? = slugs.firstOrNull { it.slug.equals(s, ignoreCase = true) }

    fun productById(id: Int): Pair<SlugRec, ProductRec>? =
        slugs.firstNotNullOfOrNull { s -> s.brands.flatMap { it.products }.firstOrNull { it.id == id }?.let { s to it } }

    fun findVariant(id: Int): Triple<SlugRec, ProductRec, Variant>? = slugs.firstNotNullOfOrNull { s ->
        s.brands.flatMap { it.products }.firstNotNullOfOrNull { p -> p.variants.firstOrNull { it.id == id }?.let { Triple(s, p, it) } }
    }

    fun ordersOf(acc: Account) = orders.filter { it.accountId == acc.id }.sortedWith(compareByDescending<Order> { it.createdAt }.thenByDescending { it.id })

    /** What the account has spent on orders that were not cancelled or refunded, in the base currency. */
    fun expenseBase(acc: Account): Double = orders.filter { it.accountId == acc.id && it.status !in DEAD }
        .sumOf { convert(it.total, it.currency, baseCurrency) }

    fun levelOf(acc: Account): Level {
        val spent = expenseBase(acc)
        return levels.lastOrNull { spent + 1e-9 >= it.threshold } ?: levels.first()
    }

    fun nextLevelOf(acc: Account): Level? = levels.firstOrNull { it.threshold > levelOf(acc).threshold }

    fun notify(acc: Account, title: String, message: String?, at: Long = now(), read: Boolean = false): Notice =
        Notice((nextNotice++).toString(), acc.id, title, message, at, read).also { notifications += it }

    /** Records a wallet movement; the account balance must already hold the new value. */
    fun addTxn(acc: Account, title: String, amount: Double, positive: Boolean, type: String, at: Long = now()): Txn =
        Txn("TX${nextTxn++}", acc.id, title, round2(abs(amount)), positive, type, acc.balance, at).also { transactions += it }

    /** Wallet money expires a year after the last completed recharge (or after sign-up). */
    fun walletExpiry(acc: Account): String {
        val last = recharges.filter { it.accountId == acc.id && it.status == "Completed" }.maxOfOrNull { it.finishedAt ?: it.createdAt }
        return fmtDay((last ?: acc.createdAt) + 365L * DAY)
    }

    /** Two points per unit of the order's total in the account's currency, rounded down, as the app's success screen shows. */
    fun pointsFor(total: Double): Int = floor(total * 2).toInt()

    // ---------------------------------------------------------------- catalogue rules

    private fun capped(v: Variant) = v.apiServiceType == "Auto Topup" || v.apiServiceType == "UC Voucher"

    /** Same limits the app applies on the quantity stepper. */
    fun maxQty(v: Variant): Int = when {
        v.preorder && v.available <= 0 -> 5
        capped(v) -> min(v.available, 5).coerceAtLeast(1)
        else -> v.available.coerceAtLeast(1)
    }

    /** Checks the module form answers against the template (required fields that are shown). */
    fun validateModule(p: ProductRec, moduleData: String?): String {
        val m = p.module?.let { modules[it] } ?: return "{}"
        val data = runCatching { JsonParser.parseString(moduleData.orEmpty()).asJsonObject }.getOrNull()
            ?: halt(422, "Please fill in the account info.")
        fun value(name: String?) = data.get(name ?: "")?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
        val conds = m.conditions.map { it.asJsonObject }
        for (f in m.template.map { it.asJsonObject }) {
            val name = f.s("name") ?: continue
            val own = conds.filter { it.s("field") == name }
            val shown = own.isEmpty() || own.any { value(it.s("dep")) == it.s("value").orEmpty() }
            if (shown && f.b("required") && value(name).isEmpty()) halt(422, "Please fill in ${f.s("label") ?: name}.")
        }
        return data.toString()
    }

    fun quote(acc: Account, slugId: Int, productId: Int, variantId: Int, qty: Int, moduleData: String?, couponCode: String?): Quote {
        val cur = acc.currency ?: halt(422, "Set up your wallet currency first.")
        val slug = slugs.firstOrNull { it.id == slugId } ?: halt(404, "Product not found.")
        val product = slug.brands.flatMap { it.products }.firstOrNull { it.id == productId } ?: halt(404, "Product not found.")
        val v = product.variants.firstOrNull { it.id == variantId } ?: halt(404, "Package not found.")
        val out = v.available <= 0
        if (out && !v.preorder) halt(422, "This package is out of stock.")
        if (qty < 1) halt(422, "Quantity must be at least 1.")
        val limit = maxQty(v)
        if (qty > limit) halt(422, if (out || capped(v)) "Up to $limit per order." else "Only $limit in stock.")
        val module = validateModule(product, moduleData)

        val main = round2(fromBase(v.unitPrice, cur) * qty)
        val level = levelOf(acc)
        val levelOff = round2(main * level.discountPercent / 100.0)
        val statics = linkedMapOf<String, String>()
        if (levelOff > 0) statics["Level ${level.name} (${pct(level.discountPercent)}% off)"] = "$cur ${money(levelOff)}"
        var coupon: Coupon? = null
        var couponOff = 0.0
        if (!couponCode.isNullOrBlank()) {
            val c = coupons.firstOrNull { it.code.equals(couponCode.trim(), true) } ?: halt(422, "Invalid coupon code.")
            if (c.expires != null && LocalDate.now(zone).isAfter(c.expires)) halt(422, "This coupon has expired.")
            if (c.slugs.isNotEmpty() && c.slugs.none { it.equals(slug.slug, true) }) halt(422, "This coupon is not valid for this product.")
            val base = main - levelOff
            val minOrder = fromBase(c.minOrder, cur)
            if (base + 1e-9 < minOrder) halt(422, "This coupon needs an order of at least $cur ${money(minOrder)}.")
            if (c.usesPerUser != null && (c.uses[acc.id] ?: 0) >= c.usesPerUser) halt(422, "You have already used this coupon.")
            var off = if (c.type == "percent") base * c.value / 100.0 else fromBase(c.value, cur)
            c.maxDiscount?.let { off = min(off, fromBase(it, cur)) }
            coupon = c
            couponOff = round2(min(off, base))
            statics["Coupon ${c.code}"] = "$cur ${money(couponOff)}"
        }
        val discount = round2(levelOff + couponOff)
        val price = round2(max(0.0, main - discount))
        return Quote(slug, product, v, qty, cur, main, discount, price, acc.balance, coupon, statics, out, module)
    }

    fun newPreview(acc: Account): Preview = Preview("ORD${nextOrder++}", acc.id, now()).also { previews[it.id] = it }

    /**
     * Places the order reserved by preview [id]: debits the wallet, takes codes or stock, records
     * the order, its transaction and a notification. Returns (order, alreadyPlaced).
     */
    fun confirm(
        acc: Account, id: String, slugId: Int, productId: Int, variantId: Int, qty: Int,
        moduleData: String?, couponCode: String?, preorderAccepted: Boolean,
    ): Pair<Order, Boolean> {
        orders.firstOrNull { it.id == id && it.accountId == acc.id }?.let { return it to true }
        val pv = previews[id]
        if (pv == null || pv.accountId != acc.id) halt(422, "This checkout has expired. Please review your order again.")
        val q = quote(acc, slugId, productId, variantId, qty, moduleData, couponCode)
        if (q.preorder && !preorderAccepted) halt(422, "This package is out of stock. Accept the pre-order terms to continue.")
        if (q.price > acc.balance + 1e-9) {
            halt(422, "Insufficient balance. Add ${q.currency} ${money(q.price - acc.balance)} to continue.")
        }
        val t = now()
        acc.balance = round2(acc.balance - q.price)
        val v = q.variant
        val order = Order(
            id, acc.id, q.slug, q.product, v, qty, q.currency, q.mainPrice, q.discount, q.price,
            q.coupon?.code, q.moduleData, q.preorder, "Processing", t,
        )
        order.timeline += "Order placed" to t
        when {
            q.preorder -> {
                order.timeline += "Pre-order accepted" to t
                order.comments += t to "Out of stock right now: our team delivers this pre-order by hand within 2–24 hours. " +
                    "If it can't be delivered, the full amount goes back to your wallet."
            }
            v.codes != null -> {
                repeat(qty) { order.codes += v.codes.removeFirst() }
                order.status = "Completed"
                order.timeline += "Codes delivered" to t
                order.timeline += "Completed" to t
            }
            else -> {
                v.stock -= qty
                if (v.apiServiceType != null) {
                    order.status = "Completed"
                    order.timeline += "Top-up sent" to t
                    order.timeline += "Completed" to t
                } else {
                    order.timeline += "Processing" to t
                }
            }
        }
        q.coupon?.let { it.uses[acc.id] = (it.uses[acc.id] ?: 0) + 1 }
        order.pointsEarned = pointsFor(q.price)
        acc.points += order.pointsEarned
        orders += order
        previews.remove(id)
        addTxn(acc, orderTitle(order), q.price, false, "order", t)
        if (order.status == "Completed") {
            notify(acc, "Order #$id completed", "${order.product.name} – ${v.name} × $qty is delivered. Open the order to see it.", t)
        } else {
            notify(acc, "Order #$id received", "${order.product.name} – ${v.name} × $qty is being processed.", t)
        }
        return order to false
    }

    fun orderTitle(o: Order) = "Order #${o.id} · ${o.product.name} – ${o.variant.name}"

    /** For tests: finish a processing order by hand, optionally with codes. */
    fun deliverOrder(orderId: String, codes: List<String> = emptyList()): Order {
        val o = orders.first { it.id == orderId }
        o.codes += codes
        o.status = "Completed"
        o.timeline += "Completed" to now()
        account(o.accountId)?.let { notify(it, "Order #${o.id} completed", "${o.product.name} – ${o.variant.name} is delivered.") }
        return o
    }

    /** For tests: a reply from the support team. */
    fun adminReply(ticketId: Int, text: String, status: String = "Processing"): Ticket {
        val t = tickets.first { it.id == ticketId }
        t.replies += TicketReply(nextReply++, text, true, now())
        t.status = status
        return t
    }

    fun addReply(t: Ticket, text: String, admin: Boolean = false, at: Long = now()) {
        t.replies += TicketReply(nextReply++, text, admin, at)
    }

    fun newTicket(acc: Account, subject: String, orderId: String?, whatsapp: String?, email: String?, details: String, status: String = "Pending", at: Long = now()): Ticket {
        val id = nextTicket++
        return Ticket(id, (100000 + id).toString(), acc.id, subject, orderId, whatsapp, email, details, status, at).also { tickets += it }
    }

    fun newReview(slug: SlugRec, acc: Account?, author: String, query: String, reply: String?, at: Long, approved: Boolean) =
        Review(nextReview++, slug.id, acc?.id, author, query, reply, at, approved).also { reviews += it }

    fun newUpload(acc: Account, name: String, type: String, bytes: ByteArray): Upload =
        Upload("${nextUpload++}-${newToken().take(8)}", acc.id, name, type, bytes, now()).also { uploads[it.id] = it }

    // ---------------------------------------------------------------- wallet

    fun newRecharge(acc: Account, method: PayMethod, amount: Double, status: String = "Pending", at: Long = now()): Recharge {
        val cur = acc.currency ?: baseCurrency
        val credit = round2(amount * 100.0 / (100.0 + method.fee))
        return Recharge(nextRecharge++, acc.id, method.name, round2(amount), round2(amount - credit), credit, cur, status, at)
            .also { recharges += it }
    }

    /** The payment page's "finish": credits only when test code has set [payAnswersPaid]. */
    fun finishRecharge(r: Recharge): String {
        if (r.status == "Pending") {
            val acc = account(r.accountId)!!
            r.finishedAt = now()
            if (payAnswersPaid) {
                r.status = "Completed"
                acc.balance = round2(acc.balance + r.credit)
                addTxn(acc, "Wallet recharge #${r.id} via ${r.method}", r.credit, true, "recharge")
                notify(acc, "Wallet recharged", "${r.currency} ${money(r.credit)} was added to your wallet.")
            } else {
                r.status = "Failed"
                notify(acc, "Recharge failed", "Your recharge #${r.id} of ${r.currency} ${money(r.amount)} was not paid.")
            }
        }
        return paymentWord(r.status)
    }

    fun cancelRecharge(r: Recharge): String {
        if (r.status == "Pending") { r.status = "Cancelled"; r.finishedAt = now() }
        return paymentWord(r.status)
    }

    fun paymentWord(status: String) = when (status) {
        "Completed" -> "success"
        "Cancelled" -> "cancelled"
        "Pending" -> "pending"
        else -> "failed"
    }

    /** Returns a message for the page; throws Halt-free errors as IllegalArgumentException. */
    fun redeemGiftCard(acc: Account, code: String): String {
        val g = giftCards.firstOrNull { it.code.equals(code.trim(), true) } ?: throw IllegalArgumentException("Invalid gift card code.")
        require(g.redeemedBy == null) { "This gift card has already been used." }
        val cur = acc.currency ?: throw IllegalArgumentException("Set up your wallet currency in the app first.")
        val amount = fromBase(g.amount, cur)
        g.redeemedBy = acc.id
        g.redeemedAt = now()
        acc.balance = round2(acc.balance + amount)
        addTxn(acc, "Gift card ${g.code} redeemed", amount, true, "gift_card")
        notify(acc, "Gift card redeemed", "$cur ${money(amount)} was added to your wallet.")
        return "$cur ${money(amount)} was added to your wallet."
    }

    // ---------------------------------------------------------------- telegram

    /** Login by Telegram username: the linked account, or a new Telegram-only one. */
    fun telegramLogin(username: String, displayName: String?): Account {
        accounts.firstOrNull { it.telegram.equals(username, true) }?.let { return it }
        val acc = createAccount(displayName?.takeIf { it.isNotBlank() } ?: username, "${username.lowercase()}@telegram.local")
        acc.telegram = username
        return acc
    }

    fun telegramConnect(acc: Account, username: String) {
        val other = accounts.firstOrNull { it.telegram.equals(username, true) && it.id != acc.id }
        require(other == null) { "This Telegram account is already linked to another account." }
        acc.telegram = username
        notify(acc, "Telegram connected", "Stock alerts and updates will come to @$username.")
    }

    // ---------------------------------------------------------------- loading

    companion object {
        const val DAY = 24L * 60 * 60 * 1000
        private const val HOUR = 60L * 60 * 1000
        val DEAD = setOf("Cancelled", "Refunded")

        fun dataFile(): File = File(System.getProperty("stub.data") ?: "stubs/shop.json")

        fun load(file: File = dataFile()): ShopState {
            require(file.isFile) { "Stub data file not found: ${file.absolutePath} (set -Dstub.data=...)" }
            return ShopState().apply { seed(JsonParser.parseString(file.readText(Charsets.UTF_8)).asJsonObject) }
        }

        fun round2(x: Double): Double = BigDecimal.valueOf(x).setScale(2, RoundingMode.HALF_UP).toDouble()

        fun money(x: Double): String = String.format(Locale.US, "%.2f", x)

        fun pct(x: Double): String = if (x % 1.0 == 0.0) "%.0f".format(Locale.US, x) else "%.1f".format(Locale.US, x)
    }

    private fun daysAgo(d: Double): Long = now() - (d * DAY).toLong()

    private fun content(o: JsonObject?): Content? = o?.let {
        Content(it.s("short_desc"), it.s("long_desc"), it.s("long_desc_bn"), it.s("how_to"), it.s("how_to_bn"))
    }

    private fun seed(j: JsonObject) {
        siteName = j.s("site_name") ?: siteName
        baseCurrency = j.s("base_currency") ?: baseCurrency
        suggestedCurrency = j.s("suggested_currency") ?: baseCurrency
        zone = ZoneId.of(j.s("timezone") ?: "UTC")
        pageSize = j.i("page_size", pageSize)
        catalogPageSize = j.i("catalog_page_size", catalogPageSize)
        reviewsPageSize = j.i("reviews_page_size", reviewsPageSize)
        minRecharge = j.d("min_recharge", minRecharge)
        j.obj("app_update")?.let { appVersionCode = it.i("versionCode", 1); appDownloadUrl = it.s("downloadUrl") ?: appDownloadUrl }
        j.obj("maintenance")?.let {
            maintenance.enabled = it.b("enabled")
            maintenance.message = it.s("message") ?: maintenance.message
            maintenance.messageBn = it.s("message_bn") ?: maintenance.messageBn
            maintenance.endTime = it.s("end_time") ?: ""
        }
        j.obj("telegram")?.let {
            telegram.enabled = it.b("enabled")
            telegram.botUsername = it.s("bot_username")
            telegram.supportUrl = it.s("support_url")
            telegram.channelUrl = it.s("channel_url")
        }
        j.arr("currencies").forEach { currencies += Currency(it.s("code")!!, it.s("symbol") ?: it.s("code")!!, it.d("rate", 1.0)) }
        j.arr("payment_methods").forEach { payMethods += PayMethod(it.s("name")!!, it.d("fee"), it.s("logo"), it.s("currency") ?: baseCurrency) }
        j.arr("levels").forEach { levels += Level(it.s("level")!!, it.d("threshold"), it.d("discount_percent")) }
        levels.sortBy { it.threshold }
        if (levels.isEmpty()) levels += Level("Member", 0.0, 0.0)
        j.arr("coupons").forEach {
            coupons += Coupon(
                it.s("code")!!, it.s("type") ?: "percent", it.d("value"), it.d("min_order"),
                it.get("max_discount")?.takeIf { e -> !e.isJsonNull }?.asDouble,
                it.s("expires")?.let(LocalDate::parse), it.get("uses_per_user")?.takeIf { e -> !e.isJsonNull }?.asInt,
                it.strs("slugs"), it.b("public", true), it.s("description") ?: "",
            )
        }
        j.arr("categories").forEach { categories += CategoryRec(it.i("id"), it.s("name")!!, it.s("image")) }
        j.arr("modules").forEach {
            val tpl = it.getAsJsonArray("template") ?: JsonArray()
            val name = it.s("name")!!
            modules[name] = FormModule(name, it.s("form_template") ?: Json.gson.toJson(tpl), tpl, it.getAsJsonArray("conditions") ?: JsonArray())
        }
        j.arr("sliders").forEach { sliders += Slider(it.s("image")!!, it.s("link")) }
        j.arr("slugs").forEach { s ->
            slugs += SlugRec(
                s.i("id"), s.s("name")!!, s.s("slug")!!, s.i("category"), s.s("small_image"), s.s("big_image"), content(s.obj("content")),
                s.arr("brands").map { b ->
                    Brand(b.i("id"), b.s("name")!!, b.arr("products").map { p ->
                        ProductRec(p.i("id"), p.s("name")!!, p.s("module"), content(p.obj("content")), p.strs("instructions"),
                            p.arr("variants").map { v ->
                                Variant(
                                    v.i("id"), v.s("name")!!, v.d("price"), v.get("discounted_price")?.takeIf { !it.isJsonNull }?.asDouble,
                                    v.i("stock"), if (v.has("codes")) ArrayDeque(v.strs("codes")) else null, v.b("preorder"),
                                    v.s("delivery_time"), v.s("api_service_type"), v.get("buy_rate")?.takeIf { !it.isJsonNull }?.asDouble,
                                )
                            })
                    })
                },
                s.strs("related"), s.b("exclusive"), s.i("popularity"),
            )
        }
        j.arr("accounts").forEach {
            val a = Account(it.i("id", nextAccount), it.s("name")!!, it.s("email")!!.lowercase(), it.s("currency"), it.d("balance"))
            a.points = it.i("points")
            a.phone = it.s("phone")
            a.whatsapp = it.s("whatsapp")
            a.telegram = it.s("telegram")
            a.tokens += it.strs("tokens") + listOfNotNull(it.s("token"))
            a.createdAt = daysAgo(it.d("created_days_ago", 90.0))
            accounts += a
            nextAccount = max(nextAccount, a.id + 1)
        }
        j.arr("gift_cards").forEach {
            giftCards += GiftCard(it.s("code")!!, it.d("amount")).apply {
                redeemedBy = accountByEmail(it.s("redeemed_by"))?.id
                if (redeemedBy != null) redeemedAt = daysAgo(30.0)
            }
        }
        j.arr("reviews").forEach {
            val slug = slugBySlug(it.s("slug")!!)!!
            val acc = accountByEmail(it.s("account"))
            newReview(slug, acc, it.s("name") ?: acc?.name ?: "Customer", it.s("query")!!, it.s("reply"),
                daysAgo(it.d("days_ago", 1.0)), it.b("approved", true))
        }
        seedHistory(j)
        j.arr("notifications").forEach { n ->
            val targets = if (n.s("account") == "*") accounts else listOfNotNull(accountByEmail(n.s("account")))
            targets.forEach { notify(it, n.s("title")!!, n.s("message"), daysAgo(n.d("days_ago")), n.b("read")) }
        }
        j.arr("tickets").forEach { t ->
            val acc = accountByEmail(t.s("account"))!!
            val at = daysAgo(t.d("days_ago", 1.0))
            val ticket = newTicket(acc, t.s("subject")!!, t.s("order_id"), acc.whatsapp, acc.email, t.s("details")!!, t.s("status") ?: "Pending", at)
            t.arr("replies").forEach { r -> addReply(ticket, r.s("text")!!, r.b("admin"), at + (r.d("hours_after", 1.0) * HOUR).toLong()) }
        }
    }

    /**
     * Seeded orders and recharges, replayed in time order so every transaction carries the
     * running balance; the account's balance from shop.json is the balance after all of them
     * (an "Opening balance" entry makes up the difference).
     */
    private fun seedHistory(j: JsonObject) {
        class Ev(val acc: Account, val at: Long, val effect: Double, val apply: () -> Unit)
        val evs = mutableListOf<Ev>()
        for (o in j.arr("seed_orders").sortedByDescending { it.d("days_ago") }) {
            val acc = accountByEmail(o.s("account"))!!
            val (slug, product, v) = findVariant(o.i("variant")) ?: error("seed order: unknown variant ${o.i("variant")}")
            val qty = o.i("qty", 1)
            val cur = acc.currency ?: baseCurrency
            val main = round2(fromBase(v.unitPrice, cur) * qty)
            val disc = fromBase(o.d("discount"), cur)
            val at = daysAgo(o.d("days_ago"))
            val status = o.s("status") ?: "Completed"
            val order = Order("ORD${nextOrder++}", acc.id, slug, product, v, qty, cur, main, disc, round2(main - disc),
                o.s("coupon"), o.s("module_data") ?: "{}", o.b("preorder"), status, at)
            order.timeline += "Order placed" to at
            when (status) {
                "Completed" -> {
                    if (v.codes != null) repeat(qty) { order.codes += "SEED-${order.id}-${it + 1}" }
                    order.timeline += "Completed" to at + 10 * 60_000L
                }
                "Processing" -> order.timeline += "Processing" to at + 60_000L
                else -> {
                    order.timeline += status to at + HOUR
                    order.comments += (at + HOUR) to "The order could not be delivered; the amount went back to your wallet."
                }
            }
            o.s("comment")?.let { order.comments += (at + 30 * 60_000L) to it }
            if (status !in DEAD) order.pointsEarned = pointsFor(order.total)
            orders += order
            evs += Ev(acc, at, -order.total) {
                addTxn(acc, orderTitle(order), order.total, false, "order", at)
                notify(acc, if (status == "Completed") "Order #${order.id} completed" else "Order #${order.id} received",
                    "${product.name} – ${v.name} × $qty", at)
            }
            if (status in DEAD) evs += Ev(acc, at + HOUR, order.total) {
                addTxn(acc, "Refund for order #${order.id}", order.total, true, "refund", at + HOUR)
                notify(acc, "Order #${order.id} refunded", "${order.currency} ${money(order.total)} went back to your wallet.", at + HOUR)
            }
        }
        for (r in j.arr("seed_recharges").sortedByDescending { it.d("days_ago") }) {
            val acc = accountByEmail(r.s("account"))!!
            val method = payMethods.first { it.name.equals(r.s("method"), true) }
            val status = r.s("status") ?: "Completed"
            val at = daysAgo(r.d("days_ago"))
            val rc = newRecharge(acc, method, r.d("amount"), status, at)
            if (status != "Pending") rc.finishedAt = at + 5 * 60_000L
            evs += Ev(acc, at, if (status == "Completed") rc.credit else 0.0) {
                if (status == "Completed") {
                    addTxn(acc, "Wallet recharge #${rc.id} via ${rc.method}", rc.credit, true, "recharge", at)
                    notify(acc, "Wallet recharged", "${rc.currency} ${money(rc.credit)} was added to your wallet.", at)
                } else if (status == "Failed") {
                    notify(acc, "Recharge failed", "Your recharge #${rc.id} of ${rc.currency} ${money(rc.amount)} was not paid.", at)
                }
            }
        }
        val old = now() - 3 * DAY
        for (acc in accounts) {
            val mine = evs.filter { it.acc === acc }.sortedBy { it.at }
            val final = acc.balance
            val opening = round2(final - mine.sumOf { it.effect })
            acc.balance = 0.0
            if (abs(opening) >= 0.005) {
                acc.balance = opening
                addTxn(acc, "Opening balance", opening, opening > 0, "adjustment", acc.createdAt)
            }
            for (e in mine) { acc.balance = round2(acc.balance + e.effect); e.apply() }
            acc.balance = final
        }
        notifications.forEach { if (it.createdAt < old) it.read = true }
    }
}

// ---------------------------------------------------------------- JSON reading helpers

internal fun JsonObject.s(k: String): String? = get(k)?.takeIf { !it.isJsonNull }?.asString
internal fun JsonObject.i(k: String, d: Int = 0): Int = get(k)?.takeIf { !it.isJsonNull }?.asInt ?: d
internal fun JsonObject.d(k: String, d: Double = 0.0): Double = get(k)?.takeIf { !it.isJsonNull }?.asDouble ?: d
internal fun JsonObject.b(k: String, d: Boolean = false): Boolean = get(k)?.takeIf { !it.isJsonNull }?.asBoolean ?: d
internal fun JsonObject.obj(k: String): JsonObject? = get(k)?.takeIf { it.isJsonObject }?.asJsonObject
internal fun JsonObject.arr(k: String): List<JsonObject> = get(k)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject } ?: emptyList()
internal fun JsonObject.strs(k: String): List<String> = get(k)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString } ?: emptyList()
