// Stand-in for the shop's server (NOT the real one): the /api/ routes — one per call in the app's
// ApiService — answering in the shapes the app's models read, computed from the ShopState.
package com.valrono.stub

import com.google.gson.JsonParser
import com.valrono.stub.ShopState.Companion.DEAD
import com.valrono.stub.ShopState.Companion.money
import com.valrono.stub.ShopState.Companion.round2

object ApiRoutes {

    private const val MAX_UPLOAD = 10 * 1024 * 1024

    fun register(r: Router) {
        // catalogue (no token)
        r.get("/api/app/home-data", ::homeData)
        r.get("/api/app/slider", ::slider)
        r.get("/api/app/all-products", ::allProducts)
        r.get("/api/app/v1/product-slug/([^/]+)", ::productSlug)
        r.post("/api/app/v1/product-slug/([^/]+)/query", ::submitQuestion)
        r.get("/api/app/v1/product-slug/([^/]+)/reviews", ::reviews)
        r.get("/api/app/v1/product/(\\d+)/module", ::productModule)
        r.post("/api/app/v1/stock-notify/(\\d+)", ::stockNotify)
        r.post("/api/app/ping", ::ping)
        // account
        r.post("/api/app/v1/auth/google", ::googleLogin)
        r.get("/api/app/v1/currencies", ::currencies)
        r.post("/api/app/v1/wallet/setup", ::walletSetup)
        r.get("/api/app/dashboard-data", ::dashboard)
        r.get("/api/app/v1/me", ::me)
        r.post("/api/app/v1/me/update", ::meUpdate)
        r.post("/api/user/update-fcm-token", ::fcmToken)
        r.get("/api/v1/user/level-info", ::levelInfo)
        // orders
        r.post("/api/app/v1/order/preview", ::previewOrder)
        r.post("/api/app/v1/order/confirm", ::confirmOrder)
        r.get("/api/v1/user/orders", ::orders)
        r.get("/api/v1/user/orders/([^/]+)", ::orderDetails)
        r.get("/api/app/v1/recently-purchased", ::recentlyPurchased)
        r.post("/api/app/v1/upload", ::upload)
        // wallet
        r.get("/api/v1/user/wallet-summary", ::walletSummary)
        r.get("/api/v1/user/wallet-balance", ::walletSummary)
        r.get("/api/v1/user/recharges", ::rechargeHistory)
        r.get("/api/v1/user/transactions", ::transactions)
        r.get("/api/app/recharge/methods", ::rechargeMethods)
        r.post("/api/app/recharge/initiate", ::initiateRecharge)
        // notifications
        r.get("/api/user/notifications", ::notifications)
        r.get("/api/user/notifications/read-all", ::readAll)
        r.get("/api/user/notifications/read/([^/]+)", ::readOne)
        // support
        r.post("/api/app/v1/user/tickets", ::createTicket)
        r.get("/api/app/v1/user/tickets", ::tickets)
        r.get("/api/app/v1/user/tickets/(\\d+)", ::ticketDetail)
        r.post("/api/app/v1/user/tickets/(\\d+)/reply", ::replyTicket)
        // telegram
        r.get("/api/app/v1/telegram/enabled", ::telegramEnabled)
        r.get("/api/app/v1/telegram/status", ::telegramStatus)
    }

    // ------------------------------------------------------------ shared bits

    /** The signed-in account, or an immediate 401. */
    private fun Req.account(): Account = st.accountByToken(bearer())
        ?: throw Halt(Res.json(401, mapOf("status" to false, "message" to "Unauthenticated.")))

    private fun Req.int(name: String): Int = field(name)?.trim()?.toIntOrNull() ?: halt(422, "The $name field is required.")

    private fun <T> paged(list: List<T>, page: Int, per: Int): Triple<List<T>, Int, Int> {
        val last = maxOf(1, (list.size + per - 1) / per)
        return Triple(list.drop((page - 1) * per).take(per), last, list.size)
    }

    private fun pageJson(page: Int, last: Int, total: Int, per: Int, data: List<Any?>) =
        linkedMapOf("current_page" to page, "last_page" to last, "per_page" to per, "total" to total, "data" to data)

    /** "created_at.desc" (default), "created_at.asc", "amount.desc", "amount.asc". */
    private fun <T> sorted(list: List<T>, sort: String?, date: (T) -> Long, amount: (T) -> Double): List<T> {
        val key = sort?.substringBefore('.')?.lowercase()
        val asc = sort?.substringAfter('.', "desc")?.lowercase() == "asc"
        val cmp: Comparator<T> = if (key == "amount") compareBy(amount) else compareBy(date)
        return list.sortedWith(if (asc) cmp else cmp.reversed())
    }

    private fun abs(q: Req, path: String?) = path?.let { if (it.startsWith("/")) q.site + it else it }

    private fun tile(s: SlugRec) = linkedMapOf<String, Any?>(
        "id" to s.id, "name" to s.name, "slug" to s.slug, "small_image" to s.smallImage, "big_image" to s.bigImage,
    )

    private fun minPrice(s: SlugRec) = s.brands.flatMap { it.products }.flatMap { it.variants }.minOfOrNull { it.unitPrice } ?: 0.0

    private fun content(c: Content?) = c?.let {
        linkedMapOf("short_desc" to it.shortDesc, "long_desc" to it.longDesc, "long_desc_bn" to it.longDescBn,
            "how_to" to it.howTo, "how_to_bn" to it.howToBn)
    }

    private fun ShopState.variantJson(v: Variant, cur: String) = linkedMapOf<String, Any?>(
        "id" to v.id,
        "name" to v.name,
        "quantity" to v.available.toString(),
        "price" to money(fromBase(v.price, cur)),
        "buy_rate" to v.buyRate?.let { money(fromBase(it, cur)) },
        "discounted_price" to v.discountedPrice?.let { money(fromBase(it, cur)) },
        "delivery_time" to v.deliveryTime,
        "has_deliverables" to (v.codes != null),
        "api_service_type" to v.apiServiceType,
        "preorder" to v.preorder,
    )

    private fun variantLabel(o: Order) =
        if (o.slug.brands.sumOf { it.products.size } > 1) "${o.product.name} – ${o.variant.name}" else o.variant.name

    private fun ShopState.orderItem(o: Order) = linkedMapOf<String, Any?>(
        "id" to o.id, "status" to o.status, "amount" to money(o.total), "quantity" to o.quantity,
        "date" to fmt(o.createdAt), "product_name" to o.slug.name, "variant_name" to variantLabel(o),
        "image" to (o.slug.smallImage ?: o.slug.bigImage), "codes" to o.codes.joinToString("\n").ifEmpty { null },
    )

    private fun ShopState.txnJson(t: Txn) = linkedMapOf<String, Any?>(
        "id" to t.id, "title" to t.title, "date" to fmt(t.createdAt), "amount" to money(t.amount),
        "balance" to money(t.balanceAfter), "type" to t.type, "is_positive" to t.positive, "is_negative" to !t.positive,
    )

    private fun ShopState.txnsOf(acc: Account) =
        transactions.filter { it.accountId == acc.id }.sortedWith(compareByDescending<Txn> { it.createdAt }.thenByDescending { it.id })

    private fun ShopState.ticketJson(t: Ticket) = linkedMapOf<String, Any?>(
        "id" to t.id, "ticket_id" to t.number, "subject" to t.subject, "order_id" to t.orderId, "status" to t.status,
        "details" to t.details, "formatted_date" to fmt(t.createdAt),
        "has_admin_reply" to (t.replies.lastOrNull()?.isAdmin == true),
        "replies" to t.replies.map {
            linkedMapOf("id" to it.id, "reply" to it.text, "is_admin" to (if (it.isAdmin) 1 else 0), "formatted_date" to fmt(it.createdAt))
        },
    )

    private fun meJson(a: Account) = linkedMapOf("full_name" to a.name, "email" to a.email, "phone" to a.phone, "whatsapp" to a.whatsapp)

    // ------------------------------------------------------------ catalogue

    private fun homeData(q: Req): Res = with(q.st) {
        Res.ok(linkedMapOf("status" to true, "data" to linkedMapOf(
            "sliders" to sliders.map { sliderJson(q, it) },
            "categories" to categories.map { linkedMapOf("id" to it.id, "name" to it.name, "image" to it.image) },
            "exclusive_products" to slugs.filter { it.exclusive }.sortedByDescending { it.popularity }
                .map { tile(it) + ("price" to money(minPrice(it))) },
        )))
    }

    private fun sliderJson(q: Req, s: Slider) = linkedMapOf("image" to s.image, "image_url" to abs(q, s.image), "link" to abs(q, s.link))

    private fun slider(q: Req) = Res.ok(linkedMapOf("status" to true, "data" to q.st.sliders.map { sliderJson(q, it) }))

    private fun allProducts(q: Req): Res = with(q.st) {
        val search = q.query["search"]?.trim().orEmpty().lowercase()
        val cat = q.query["category"]?.toIntOrNull()
        var list = slugs.filter { cat == null || it.categoryId == cat }
        if (search.isNotEmpty()) list = list.filter { s ->
            val words = listOf(s.name, s.slug, categories.firstOrNull { it.id == s.categoryId }?.name.orEmpty()) +
                s.brands.map { it.name } + s.brands.flatMap { b -> b.products.map { it.name } }
            words.any { it.lowercase().contains(search) }
        }
        list = when (q.query["sort"]) {
            "name_asc" -> list.sortedBy { it.name.lowercase() }
            "name_desc" -> list.sortedByDescending { it.name.lowercase() }
            "newest", "latest" -> list.sortedByDescending { it.id }
            "price_asc" -> list.sortedBy { minPrice(it) }
            "price_desc" -> list.sortedByDescending { minPrice(it) }
            else -> list.sortedWith(compareByDescending<SlugRec> { it.popularity }.thenBy { it.id })
        }
        val page = q.page()
        val (items, last, total) = paged(list, page, catalogPageSize)
        Res.ok(linkedMapOf(
            "status" to true,
            "categories" to categories.map { linkedMapOf("id" to it.id, "name" to it.name, "image" to it.image) },
            "products" to pageJson(page, last, total, catalogPageSize, items.map(::tile)),
        ))
    }

    private fun productSlug(q: Req): Res = with(q.st) {
        val s = slugBySlug(q.params[0]) ?: halt(404, "Product not found.", mapOf("data" to null))
        // Signed-out deep links send no (or an unknown) token: answer without the user's bits.
        val acc = accountByToken(q.bearer())
        val cur = acc?.currency ?: baseCurrency
        val approved = reviews.filter { it.slugId == s.id && it.approved }.sortedByDescending { it.createdAt }
        val related = (s.related.mapNotNull(::slugBySlug) + slugs.filter { it.categoryId == s.categoryId })
            .filter { it.id != s.id }.distinctBy { it.id }.take(6)
        val canReview = acc != null && orders.any { it.accountId == acc.id && it.slug.id == s.id && it.status !in DEAD }
        Res.ok(linkedMapOf("status" to true, "data" to linkedMapOf(
            "pslug" to tile(s) + linkedMapOf(
                "content" to content(s.content),
                "brands" to s.brands.map { b ->
                    linkedMapOf("id" to b.id, "name" to b.name, "products" to b.products.map { p ->
                        linkedMapOf("id" to p.id, "name" to p.name, "module" to p.module, "content" to content(p.content),
                            "variants" to p.variants.map { variantJson(it, cur) })
                    })
                },
            ),
            "related_slugs" to related.map(::tile),
            "queries" to approved.take(5).map {
                linkedMapOf("id" to it.id, "query" to it.query, "reply" to it.reply,
                    "user" to linkedMapOf("id" to (it.accountId ?: 0), "full_name" to it.author))
            },
            "reviews_total" to approved.size,
            "can_review" to canReview,
            "currency" to cur,
        )))
    }

    private fun submitQuestion(q: Req): Res = with(q.st) {
        val acc = q.account()
        val s = slugBySlug(q.params[0]) ?: halt(404, "Product not found.")
        val text = q.field("query")?.trim().orEmpty()
        if (text.length < 3) halt(422, "Please write a few words.")
        newReview(s, acc, acc.name, text, null, now(), approved = false)
        Res.ok(linkedMapOf("status" to true, "order_id" to null, "message" to "Thanks! Your review will appear after a quick check."))
    }

    private fun reviews(q: Req): Res = with(q.st) {
        val s = slugBySlug(q.params[0]) ?: halt(404, "Product not found.", mapOf("data" to emptyList<Any>()))
        val list = reviews.filter { it.slugId == s.id && it.approved }.sortedByDescending { it.createdAt }
        val page = q.page()
        val (items, last, total) = paged(list, page, reviewsPageSize)
        Res.ok(linkedMapOf("status" to true, "total" to total, "current_page" to page, "last_page" to last,
            "data" to items.map {
                linkedMapOf("id" to it.id, "query" to it.query, "reply" to it.reply, "created_at" to fmt(it.createdAt),
                    "user" to linkedMapOf("full_name" to it.author))
            }))
    }

    private fun productModule(q: Req): Res = with(q.st) {
        val (_, p) = q.params[0].toIntOrNull()?.let(::productById) ?: halt(404, "Product not found.", mapOf("data" to null))
        val m = p.module?.let { modules[it] } ?: halt(404, "This product has no form.", mapOf("data" to null))
        Res.ok(linkedMapOf("status" to true, "data" to linkedMapOf(
            "module" to linkedMapOf("name" to m.name, "form_template" to m.formTemplate),
            "template" to linkedMapOf("name" to m.name, "template" to m.template, "conditions" to m.conditions),
        )))
    }

    /** While the account hasn't linked Telegram (and Telegram is on), asks for it via needs_telegram / telegram_link. */
    private fun stockNotify(q: Req): Res = with(q.st) {
        val acc = q.account()
        val (_, p, v) = q.params[0].toIntOrNull()?.let(::findVariant) ?: halt(404, "Package not found.")
        if (v.available > 0) return Res.ok(linkedMapOf("status" to false, "message" to "This package is in stock — you can buy it now."))
        if (telegram.enabled && acc.telegram == null) {
            val link = q.site + "/app-telegram/start?mode=connect&link=" + webCode(acc)
            return Res.ok(linkedMapOf(
                "status" to false, "message" to "Connect Telegram to get stock alerts.",
                "needs_telegram" to true, "telegram_link" to link,
            ))
        }
        if (stockAlerts.none { it.accountId == acc.id && it.variantId == v.id }) stockAlerts += StockAlert(acc.id, v.id, now())
        Res.ok(linkedMapOf("status" to true, "message" to "We'll tell you when ${p.name} – ${v.name} is back."))
    }

    private fun ping(q: Req): Res = with(q.st) {
        val device = q.field("device_id")?.trim().orEmpty()
        if (device.isEmpty()) halt(422, "The device_id field is required.")
        val version = q.field("app_version").orEmpty()
        pings[device]?.apply { appVersion = version; lastSeen = now(); count++ } ?: run { pings[device] = Ping(device, version, now()) }
        Res.ok(linkedMapOf("status" to true, "message" to "pong"))
    }

    // ------------------------------------------------------------ account

    /** Can't verify a Google token here: trusts the email and name fields. */
    private fun googleLogin(q: Req): Res = with(q.st) {
        val email = q.field("email")?.trim().orEmpty()
        if (email.isEmpty() || !email.contains('@')) {
            return Res.json(422, linkedMapOf("status" to false, "token" to null, "message" to "A valid email is required.", "user" to null))
        }
        val name = q.field("name")?.trim().orEmpty().ifEmpty { email.substringBefore('@') }
        val acc = accountByEmail(email) ?: createAccount(name, email)
        q.field("fcm_token")?.trim()?.takeIf { it.isNotEmpty() && it != "null" }?.let { acc.fcmToken = it }
        Res.ok(linkedMapOf(
            "status" to true, "token" to tokenFor(acc), "message" to "Signed in.",
            "user" to linkedMapOf("id" to acc.id, "name" to acc.name, "email" to acc.email, "balance" to acc.balance),
        ))
    }

    private fun currencies(q: Req): Res = with(q.st) {
        val acc = q.account()
        Res.ok(linkedMapOf("status" to true, "suggested_currency" to (acc.currency ?: suggestedCurrency),
            "currencies" to currencies.map { linkedMapOf("code" to it.code, "symbol" to it.symbol) }))
    }

    private fun walletSetup(q: Req): Res = with(q.st) {
        val acc = q.account()
        val c = currency(q.field("currency")?.trim()) ?: halt(422, "Unsupported currency.")
        when (acc.currency) {
            null -> acc.currency = c.code
            c.code -> return Res.ok(linkedMapOf("status" to true, "message" to "Wallet currency is already ${c.code}."))
            else -> halt(409, "Wallet currency is already set to ${acc.currency} and can't be changed.")
        }
        Res.ok(linkedMapOf("status" to true, "message" to "Wallet currency set to ${c.code}."))
    }

    private fun dashboard(q: Req): Res = with(q.st) {
        val acc = q.account()
        val cur = acc.currency
        val live = orders.filter { it.accountId == acc.id && it.status !in DEAD }
        Res.ok(linkedMapOf(
            "status" to true,
            "message" to if (cur == null) "Choose your wallet currency." else null,
            "currency" to symbolOf(cur),
            "currency_code" to cur,
            "wallet" to money(acc.balance),
            "bn_points" to acc.points,
            "user_level" to levelOf(acc).name,
            "total_orders" to orders.count { it.accountId == acc.id },
            "total_expense" to money(live.sumOf { it.total }),
            "total_discount" to money(live.sumOf { it.discount }),
            "transactions" to txnsOf(acc).take(5).map { txnJson(it) },
            "needs_currency_setup" to (cur == null),
        ))
    }

    private fun me(q: Req): Res = Res.ok(linkedMapOf("status" to true, "message" to null, "data" to meJson(q.account())))

    private fun meUpdate(q: Req): Res {
        val acc = q.account()
        val phone = q.field("phone")?.trim()
        val whatsapp = q.field("whatsapp")?.trim()
        val ok = Regex("^\\+?[0-9][0-9 \\-]{5,19}$")
        for ((label, v) in listOf("phone" to phone, "WhatsApp" to whatsapp)) {
            if (!v.isNullOrEmpty() && !ok.matches(v)) halt(422, "Enter a valid $label number.")
        }
        phone?.let { acc.phone = it.ifEmpty { null } }
        whatsapp?.let { acc.whatsapp = it.ifEmpty { null } }
        return Res.ok(linkedMapOf("status" to true, "message" to "Profile updated.", "data" to meJson(acc)))
    }

    private fun fcmToken(q: Req): Res {
        val acc = q.account()
        val t = q.field("fcm_token")?.trim().orEmpty()
        if (t.isEmpty()) halt(422, "The fcm_token field is required.")
        acc.fcmToken = t
        return Res.ok(linkedMapOf("status" to true, "message" to "FCM token saved."))
    }

    private fun levelInfo(q: Req): Res = with(q.st) {
        val acc = q.account()
        val cur = acc.currency ?: baseCurrency
        val spent = expenseBase(acc)
        val level = levelOf(acc)
        val next = nextLevelOf(acc)
        val progress = if (next == null) 100 else
            (((spent - level.threshold) / (next.threshold - level.threshold)) * 100).toInt().coerceIn(0, 100)
        Res.ok(linkedMapOf("status" to true, "data" to linkedMapOf(
            "current_level" to level.name,
            "next_level" to (next ?: level).name,
            "progress" to progress,
            "expense_needed" to (next?.let { "$cur ${money(fromBase(it.threshold - spent, cur))}" } ?: ""),
            "all_levels" to levels.map { linkedMapOf("level" to it.name, "threshold" to money(fromBase(it.threshold, cur))) },
        )))
    }

    // ------------------------------------------------------------ orders

    private fun previewOrder(q: Req): Res = with(q.st) {
        val acc = q.account()
        val quote = quote(acc, q.int("slug"), q.int("product"), q.int("variant"), q.int("quantity"), q.field("module_data"), q.field("coupon"))
        val pv = previews.values.lastOrNull { it.accountId == acc.id } ?: newPreview(acc)
        val short = quote.price > quote.balance + 1e-9
        Res.ok(linkedMapOf("status" to true, "message" to null, "data" to linkedMapOf(
            "order_id" to pv.id,
            "currency" to quote.currency,
            "balance" to quote.balance,
            "main_price" to quote.mainPrice,
            "discount" to quote.discount,
            "price" to quote.price,
            "balance_insufficient" to short,
            "remaining_balance" to if (short) 0.0 else round2(quote.balance - quote.price),
            "static_discounts" to quote.staticDiscounts,
            "preorder" to quote.preorder,
        )))
    }

    private fun confirmOrder(q: Req): Res = with(q.st) {
        val acc = q.account()
        val id = q.field("id")?.trim().orEmpty().ifEmpty { halt(422, "The id field is required.") }
        val (order, again) = confirm(acc, id, q.int("slug"), q.int("product"), q.int("variant"), q.int("quantity"),
            q.field("module_data"), q.field("coupon"), q.field("preorder_accept")?.trim() == "1")
        Res.ok(linkedMapOf("status" to true, "order_id" to order.id,
            "message" to if (again) "This order was already placed." else "Order placed."))
    }

    private fun orders(q: Req): Res = with(q.st) {
        val acc = q.account()
        val status = q.query["status"]?.trim()?.takeIf { it.isNotEmpty() && !it.equals("all", true) }
        val list = ordersOf(acc).filter { status == null || it.status.equals(status, true) }
        val page = q.page()
        val (items, last, total) = paged(list, page, pageSize)
        Res.ok(linkedMapOf<String, Any?>("status" to true) + pageJson(page, last, total, pageSize, items.map { orderItem(it) }))
    }

    private fun orderDetails(q: Req): Res = with(q.st) {
        val acc = q.account()
        val o = orders.firstOrNull { it.id.equals(q.params[0], true) && it.accountId == acc.id }
            ?: halt(404, "Order not found.", mapOf("data" to null))
        val label = if (o.variant.codes != null) o.variant.name else "Code"
        Res.ok(linkedMapOf("status" to true, "message" to null, "data" to linkedMapOf(
            "id" to o.id, "status" to o.status, "created_at" to fmt(o.createdAt),
            "total_price" to money(o.mainPrice), "discount" to money(o.discount), "total_payment" to money(o.total),
            "currency" to o.currency,
            "product_name" to o.slug.name, "variant_name" to variantLabel(o), "quantity" to o.quantity,
            "image" to (o.slug.bigImage ?: o.slug.smallImage), "user_name" to acc.name,
            "timelines" to o.timeline.map { (s, t) -> linkedMapOf("status" to s, "date" to fmt(t)) },
            "vouchers" to o.codes.mapIndexed { i, c -> linkedMapOf("label" to "$label #${i + 1}", "code" to c) },
            "comments" to o.comments.map { (t, text) -> linkedMapOf("date" to fmt(t), "text" to text) },
            "instructions" to o.product.instructions,
            "module_data" to runCatching { JsonParser.parseString(o.moduleData) }.getOrNull(),
        )))
    }

    private fun recentlyPurchased(q: Req): Res = with(q.st) {
        val acc = q.account()
        Res.ok(linkedMapOf("status" to true, "message" to null,
            "data" to ordersOf(acc).filter { it.status !in DEAD }.map { it.slug }.distinctBy { it.id }.take(10).map(::tile)))
    }

    private fun upload(q: Req): Res = with(q.st) {
        val acc = q.account()
        val part = q.parts.firstOrNull { it.name == "file" } ?: q.parts.firstOrNull { it.fileName != null }
            ?: return Res.json(422, linkedMapOf("status" to false, "url" to null, "message" to "The file field is required."))
        if (part.data.size > MAX_UPLOAD) return Res.json(413, linkedMapOf("status" to false, "url" to null, "message" to "The file is too large (max 10 MB)."))
        val name = (part.fileName ?: "upload").replace(Regex("[^A-Za-z0-9._-]"), "_").ifEmpty { "upload" }
        val u = newUpload(acc, name, part.contentType ?: "application/octet-stream", part.data)
        Res.ok(linkedMapOf("status" to true, "url" to "${q.site}/uploads/${u.id}/${u.fileName}"))
    }

    // ------------------------------------------------------------ wallet

    private fun walletSummary(q: Req): Res = with(q.st) {
        val acc = q.account()
        Res.ok(linkedMapOf("status" to true, "currency" to symbolOf(acc.currency), "currency_code" to acc.currency,
            "wallet" to money(acc.balance), "expiration_date" to walletExpiry(acc),
            "message" to if (acc.currency == null) "Wallet currency not set yet." else null))
    }

    private fun rechargeHistory(q: Req): Res = with(q.st) {
        val acc = q.account()
        val search = q.query["search"]?.trim().orEmpty().lowercase()
        val per = q.query["per_page"]?.toIntOrNull()?.coerceIn(1, 50) ?: 8
        var list = recharges.filter { it.accountId == acc.id }
        if (search.isNotEmpty()) list = list.filter {
            it.id.toString().contains(search) || it.method.lowercase().contains(search) || it.status.lowercase().contains(search)
        }
        list = sorted(list.sortedBy { it.id }, q.query["sort"], { it.createdAt }, { it.amount })
        val page = q.page()
        val (items, last, total) = paged(list, page, per)
        Res.ok(linkedMapOf(
            "status" to true, "currency" to symbolOf(acc.currency), "wallet" to money(acc.balance),
            "expiration_date" to walletExpiry(acc), "current_page" to page, "last_page" to last, "per_page" to per, "total" to total,
            "data" to items.map {
                linkedMapOf("id" to it.id.toString(), "method" to it.method, "date" to fmt(it.createdAt), "amount" to money(it.amount),
                    "src_currency" to it.currency, "approval" to it.status)
            },
            "message" to null,
        ))
    }

    private fun transactions(q: Req): Res = with(q.st) {
        val acc = q.account()
        val search = q.query["search"]?.trim().orEmpty().lowercase()
        var list = transactions.filter { it.accountId == acc.id }
        if (search.isNotEmpty()) list = list.filter {
            it.id.lowercase().contains(search) || it.title.lowercase().contains(search) || it.type.lowercase().contains(search)
        }
        list = sorted(list.sortedBy { it.id }, q.query["sort"], { it.createdAt }, { it.amount })
        val page = q.page()
        val (items, last, total) = paged(list, page, pageSize)
        Res.ok(linkedMapOf<String, Any?>("status" to true, "message" to null) + pageJson(page, last, total, pageSize, items.map { txnJson(it) }))
    }

    private fun rechargeMethods(q: Req): Res = with(q.st) {
        val acc = q.account()
        val cur = currency(acc.currency) ?: currency(baseCurrency)!!
        Res.ok(linkedMapOf(
            "status" to true,
            "data" to payMethods.map {
                val rate = (currency(it.currency)?.rate ?: 1.0) / cur.rate
                linkedMapOf("name" to it.name, "fee" to it.fee, "logo" to it.logo, "currency" to it.currency,
                    "conversion_rate" to Math.round(rate * 1_000_000) / 1_000_000.0)
            },
            "user_currency" to cur.code,
            "exchange_rate" to cur.rate,
        ))
    }

    private fun initiateRecharge(q: Req): Res = with(q.st) {
        val acc = q.account()
        val cur = acc.currency ?: halt(422, "Set up your wallet currency first.")
        val name = q.json?.s("method") ?: q.field("method")
        val method = payMethods.firstOrNull { it.name.equals(name?.trim(), true) } ?: halt(422, "Unknown payment method.")
        val amount = (runCatching { q.json?.get("amount")?.asDouble }.getOrNull() ?: q.field("amount")?.toDoubleOrNull())
            ?.takeIf { it > 0 && it.isFinite() } ?: halt(422, "Enter a valid amount.")
        val min = fromBase(minRecharge, cur)
        if (amount + 1e-9 < min) halt(422, "The minimum recharge is $cur ${money(min)}.")
        val r = newRecharge(acc, method, amount)
        Res.ok(linkedMapOf("status" to true, "recharge_id" to r.id, "payment_url" to "${q.site}/pay/${r.id}",
            "message" to "Complete the payment to add $cur ${money(r.credit)} to your wallet."))
    }

    // ------------------------------------------------------------ notifications

    private fun notifications(q: Req): Res = with(q.st) {
        val acc = q.account()
        val list = notifications.filter { it.accountId == acc.id }
            .sortedWith(compareByDescending<Notice> { it.createdAt }.thenByDescending { it.id.toIntOrNull() ?: 0 })
        val page = q.page()
        val (items, last, total) = paged(list, page, pageSize)
        Res.ok(linkedMapOf(
            "status" to true,
            "unread" to list.count { !it.read },
            "data" to pageJson(page, last, total, pageSize, items.map {
                linkedMapOf("id" to it.id, "title" to it.title, "message" to it.message, "date" to fmt(it.createdAt), "read" to it.read)
            }),
        ))
    }

    private fun readAll(q: Req): Res = with(q.st) {
        val acc = q.account()
        notifications.filter { it.accountId == acc.id }.forEach { it.read = true }
        Res.ok(linkedMapOf("status" to true, "message" to "All notifications marked as read."))
    }

    private fun readOne(q: Req): Res = with(q.st) {
        val acc = q.account()
        val n = notifications.firstOrNull { it.id == q.params[0] && it.accountId == acc.id } ?: halt(404, "Notification not found.")
        n.read = true
        Res.ok(linkedMapOf("status" to true, "message" to "Marked as read."))
    }

    // ------------------------------------------------------------ support

    private fun createTicket(q: Req): Res = with(q.st) {
        val acc = q.account()
        val subject = q.field("subject")?.trim().orEmpty()
        val details = q.field("details")?.trim().orEmpty()
        if (subject.isEmpty() || details.isEmpty()) halt(422, "Subject and details are required.")
        val orderId = q.field("order_id")?.trim()?.takeIf { it.isNotEmpty() }
        if (orderId != null && orders.none { it.id == orderId && it.accountId == acc.id }) halt(422, "Order not found.")
        val whatsapp = q.field("whatsapp")?.trim()?.takeIf { it.isNotEmpty() }
        if (acc.whatsapp == null && whatsapp != null) acc.whatsapp = whatsapp
        val t = newTicket(acc, subject, orderId, whatsapp, q.field("email")?.trim(), details)
        Res.ok(linkedMapOf("status" to true, "message" to "Ticket #${t.number} created."))
    }

    private fun tickets(q: Req): Res = with(q.st) {
        val acc = q.account()
        Res.ok(linkedMapOf(
            "status" to true,
            "tickets" to tickets.filter { it.accountId == acc.id }.sortedByDescending { it.createdAt }.map { ticketJson(it) },
            "recent_orders" to ordersOf(acc).take(5).map {
                linkedMapOf("id" to it.id, "product_name" to it.slug.name, "variant_name" to variantLabel(it))
            },
            "user" to linkedMapOf("name" to acc.name, "email" to acc.email, "whatsapp" to acc.whatsapp),
        ))
    }

    private fun ticketOf(q: Req, acc: Account): Ticket =
        q.st.tickets.firstOrNull { it.id == q.params[0].toIntOrNull() && it.accountId == acc.id }
            ?: halt(404, "Ticket not found.", mapOf("ticket" to null))

    private fun ticketDetail(q: Req): Res = with(q.st) {
        Res.ok(linkedMapOf("status" to true, "ticket" to ticketJson(ticketOf(q, q.account()))))
    }

    private fun replyTicket(q: Req): Res = with(q.st) {
        val t = ticketOf(q, q.account())
        val text = q.field("reply")?.trim().orEmpty()
        if (text.isEmpty()) halt(422, "The reply field is required.")
        if (t.status == "Resolved") halt(422, "This ticket is resolved and closed.")
        addReply(t, text)
        Res.ok(linkedMapOf("status" to true, "message" to "Reply sent."))
    }

    // ------------------------------------------------------------ telegram

    private fun ShopState.telegramJson(acc: Account?) = linkedMapOf(
        "status" to true, "enabled" to telegram.enabled, "connected" to (acc?.telegram != null), "username" to acc?.telegram,
        "bot_username" to telegram.botUsername, "support_url" to telegram.supportUrl, "channel_url" to telegram.channelUrl,
    )

    private fun telegramEnabled(q: Req) = Res.ok(q.st.telegramJson(null))

    private fun telegramStatus(q: Req) = Res.ok(q.st.telegramJson(q.account()))
}
