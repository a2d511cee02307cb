// Stand-in for the shop's server (NOT the real one): the plain web pages the app opens —
// the Telegram sign-in/connect flow, the payment page, the coupons / BN points / reseller /
// gift-card pages, uploaded files and the update file.
package com.valrono.stub

import com.valrono.stub.ShopState.Companion.money
import com.valrono.stub.ShopState.Companion.pct
import java.time.LocalDate

object WebPages {

    private const val TELEGRAM_BACK = "valrono-app://telegram"
    private const val PAYMENT_BACK = "valrono-app://payment"
    private val USERNAME = Regex("^[A-Za-z][A-Za-z0-9_]{4,31}$")

    fun register(r: Router) {
        r.get("/", ::index)
        r.get("/app-telegram/start", ::telegramStart)
        r.any("/app-telegram/finish", ::telegramFinish)
        r.get("/pay/(\\d+)", ::payPage)
        r.any("/pay/(\\d+)/finish", ::payFinish)
        r.any("/pay/(\\d+)/cancel", ::payCancel)
        r.get("/coupons", ::coupons)
        r.get("/bn-points", ::bnPoints)
        r.get("/reseller", ::reseller)
        r.any("/redeem-gift-card", ::giftCard)
        r.get("/uploads/([^/]+)/[^/]+", ::uploaded)
        r.get("/app_update.json", ::appUpdate)
    }

    private fun page(title: String, body: String, status: Int = 200) = Res.html(status, """<!doctype html>
<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
<title>${esc(title)}</title><style>
body{font-family:sans-serif;margin:16px;color:#17130F;background:#fff}h1{font-size:20px}
.note{font-size:12px;color:#625A52}.box{border:1px solid #E8E2DA;border-radius:12px;padding:12px;margin:10px 0}
input{width:100%;padding:10px;border:1px solid #E8E2DA;border-radius:10px;box-sizing:border-box;margin:4px 0 10px}
button,.btn{display:inline-block;background:#EE5622;color:#fff;border:0;border-radius:10px;padding:10px 16px;text-decoration:none;font-size:15px}
.btn.alt{background:#625A52}table{border-collapse:collapse;width:100%}td,th{border-bottom:1px solid #E8E2DA;padding:6px;text-align:left}
.bar{background:#E8E2DA;border-radius:6px;height:10px}.bar>div{background:#EE5622;height:10px;border-radius:6px}
</style></head><body><p class="note">Stand-in page of a local test server — not the real shop.</p>
<h1>${esc(title)}</h1>
$body
</body></html>""")

    /** The signed-in account: Authorization header, or a one-time code carried through a form. */
    private fun Req.pageAccount(): Account? =
        st.accountByToken(bearer()) ?: field("link")?.let { st.account(st.webCodes[it]) }

    private fun hiddenLink(q: Req, acc: Account?) =
        acc?.let { """<input type="hidden" name="link" value="${esc(q.st.webCode(it))}">""" }.orEmpty()

    private fun signInFirst(title: String) = page(title, "<p>Please sign in in the app to see this page.</p>", 401)

    private fun index(q: Req) = page(q.st.siteName + " (stand-in)", """
        <p>API under <code>${esc(q.site)}/api/</code>.</p>
        <ul><li><a href="/coupons">Coupons</a></li><li><a href="/bn-points">BN points</a></li>
        <li><a href="/reseller">Reseller</a></li><li><a href="/redeem-gift-card">Gift card</a></li>
        <li><a href="/app_update.json">app_update.json</a></li></ul>""")

    // ------------------------------------------------------------ telegram

    private fun telegramStart(q: Req): Res {
        val mode = q.field("mode") ?: "login"
        if (mode != "login" && mode != "connect") return page("Telegram", "<p>Unknown mode.</p>", 400)
        val acc = if (mode == "connect") q.pageAccount() else null
        val who = when {
            mode == "login" -> "<p>Log in with Telegram. (This stand-in trusts the username you type.)</p>"
            acc != null -> "<p>Link Telegram to <b>${esc(acc.name)}</b> (${esc(acc.email)}).</p>"
            else -> "<p>You are not signed in, so linking will fail.</p>"
        }
        val nameField = if (mode == "login") """<label>Your name (optional)</label><input name="name">""" else ""
        return page("Telegram", """$who
            <form method="post" action="/app-telegram/finish">
              <input type="hidden" name="mode" value="$mode">${hiddenLink(q, acc)}
              <label>Telegram username</label><input name="username" placeholder="@username" autocapitalize="none">
              $nameField<button type="submit">Continue</button>
            </form>
            <p><a class="btn alt" href="/app-telegram/finish?mode=$mode&amp;cancel=1">Cancel</a></p>""")
    }

    private fun telegramFinish(q: Req): Res {
        val st = q.st
        val mode = q.field("mode") ?: "login"
        fun fail(msg: String) = Res.redirect("$TELEGRAM_BACK?ok=0&message=${enc(msg)}")
        if (q.field("cancel") == "1") return fail("Telegram sign-in was cancelled.")
        if (mode != "login" && mode != "connect") return fail("Unknown mode.")
        if (!st.telegram.enabled) return fail("Telegram is not available right now.")
        val username = q.field("username")?.trim()?.removePrefix("@").orEmpty()
        if (username.isEmpty()) return fail("Please enter your Telegram username.")
        if (!USERNAME.matches(username)) return fail("That is not a valid Telegram username.")
        if (mode == "login") {
            val acc = st.telegramLogin(username, q.field("name")?.trim())
            return Res.redirect("$TELEGRAM_BACK?ok=1&token=${enc(st.tokenFor(acc))}&name=${enc(acc.name)}&email=${enc(acc.email)}")
        }
        val acc = q.pageAccount() ?: return fail("Please sign in to the app first.")
        try {
            st.telegramConnect(acc, username)
        } catch (e: IllegalArgumentException) {
            return fail(e.message ?: "Could not link Telegram.")
        }
        q.field("link")?.let { st.webCodes.remove(it) }
        return Res.redirect("$TELEGRAM_BACK?ok=1&message=${enc("Telegram connected as @$username")}")
    }

    // ------------------------------------------------------------ payment (billing stand-in)

    private fun recharge(q: Req) = q.st.recharges.firstOrNull { it.id == q.params[0].toIntOrNull() }

    private fun payPage(q: Req): Res {
        val r = recharge(q) ?: return page("Payment", "<p>Unknown payment.</p>", 404)
        val head = """<div class="box">Recharge #${r.id} via ${esc(r.method)}<br>
            Amount: <b>${r.currency} ${money(r.amount)}</b> (fee ${r.currency} ${money(r.fee)})<br>
            Goes to your wallet: <b>${r.currency} ${money(r.credit)}</b><br>Status: ${esc(r.status)}</div>"""
        val actions = if (r.status == "Pending") """
            <form method="post" action="/pay/${r.id}/finish"><button type="submit">Pay ${r.currency} ${money(r.amount)}</button></form>
            <p><a class="btn alt" href="/pay/${r.id}/cancel">Cancel</a></p>"""
        else """<p>This payment is already ${esc(r.status.lowercase())}.</p><p><a class="btn" href="/pay/${r.id}/finish">Back to the app</a></p>"""
        return page("Payment", head + actions)
    }

    private fun payFinish(q: Req): Res {
        val r = recharge(q) ?: return page("Payment", "<p>Unknown payment.</p>", 404)
        return Res.redirect("$PAYMENT_BACK?status=${q.st.finishRecharge(r)}&recharge_id=${r.id}")
    }

    private fun payCancel(q: Req): Res {
        val r = recharge(q) ?: return page("Payment", "<p>Unknown payment.</p>", 404)
        return Res.redirect("$PAYMENT_BACK?status=${q.st.cancelRecharge(r)}&recharge_id=${r.id}")
    }

    // ------------------------------------------------------------ site pages

    private fun coupons(q: Req): Res {
        val st = q.st
        val acc = q.pageAccount() ?: return signInFirst("Coupons")
        val cur = acc.currency ?: st.baseCurrency
        val today = LocalDate.now(st.zone)
        val live = st.coupons.filter { it.public && (it.expires == null || !today.isAfter(it.expires)) }
        if (live.isEmpty()) return page("Coupons", "<p>No coupons right now.</p>")
        val rows = live.joinToString("") { c ->
            val off = if (c.type == "percent") "${pct(c.value)}% off" + (c.maxDiscount?.let { " (up to $cur ${money(st.fromBase(it, cur))})" } ?: "")
            else "$cur ${money(st.fromBase(c.value, cur))} off"
            val used = c.usesPerUser != null && (c.uses[acc.id] ?: 0) >= c.usesPerUser
            val only = if (c.slugs.isEmpty()) "" else "<br>Only for: " + c.slugs.joinToString { s -> esc(st.slugBySlug(s)?.name ?: s) }
            """<div class="box"><b>${esc(c.code)}</b> — $off<br>${esc(c.description)}<br>
               Minimum order: $cur ${money(st.fromBase(c.minOrder, cur))}${c.expires?.let { "<br>Valid until $it" }.orEmpty()}$only
               <br>${if (used) "Already used" else "Available"}</div>"""
        }
        return page("Coupons", rows)
    }

    private fun bnPoints(q: Req): Res {
        val st = q.st
        val acc = q.pageAccount() ?: return signInFirst("BN points")
        val earned = st.ordersOf(acc).filter { it.pointsEarned > 0 }
        val rows = earned.joinToString("") {
            "<tr><td>#${esc(it.id)}</td><td>${esc(st.fmt(it.createdAt))}</td><td>+${it.pointsEarned}</td></tr>"
        }
        return page("BN points", """<div class="box">Hello ${esc(acc.name)}, you have <b>${acc.points}</b> BN points.</div>
            <p>You earn 2 points for every ${esc(acc.currency ?: st.baseCurrency)} 1 spent on orders, rounded down.</p>
            ${if (rows.isEmpty()) "<p>No points earned yet.</p>" else "<table><tr><th>Order</th><th>Date</th><th>Points</th></tr>$rows</table>"}""")
    }

    private fun reseller(q: Req): Res {
        val st = q.st
        val acc = q.pageAccount() ?: return signInFirst("Reseller")
        val cur = acc.currency ?: st.baseCurrency
        val spent = st.expenseBase(acc)
        val level = st.levelOf(acc)
        val next = st.nextLevelOf(acc)
        val progress = if (next == null) 100 else (((spent - level.threshold) / (next.threshold - level.threshold)) * 100).toInt().coerceIn(0, 100)
        val rows = st.levels.joinToString("") {
            val mark = if (it.name == level.name) " ◀ you" else ""
            "<tr><td>${esc(it.name)}$mark</td><td>$cur ${money(st.fromBase(it.threshold, cur))}</td><td>${pct(it.discountPercent)}%</td></tr>"
        }
        val target = next?.let { "Spend <b>$cur ${money(st.fromBase(it.threshold - spent, cur))}</b> more to reach ${esc(it.name)}." }
            ?: "You are at the top level."
        return page("Reseller", """<div class="box">${esc(acc.name)} — level <b>${esc(level.name)}</b> (${pct(level.discountPercent)}% off every order)<br>
            Spent so far: $cur ${money(st.fromBase(spent, cur))}<br>$target
            <div class="bar"><div style="width:$progress%"></div></div></div>
            <table><tr><th>Level</th><th>Spend from</th><th>Discount</th></tr>$rows</table>""")
    }

    private fun giftCard(q: Req): Res {
        val st = q.st
        val acc = q.pageAccount() ?: return signInFirst("Redeem a gift card")
        val code = q.field("code")?.trim().orEmpty()
        val result = when {
            code.isEmpty() && q.method == "POST" -> "<div class=\"box\">Please enter a code.</div>"
            code.isEmpty() -> ""
            else -> try {
                "<div class=\"box\">✅ ${esc(st.redeemGiftCard(acc, code))}</div>"
            } catch (e: IllegalArgumentException) {
                "<div class=\"box\">❌ ${esc(e.message)}</div>"
            }
        }
        return page("Redeem a gift card", """$result
            <div class="box">Wallet: ${acc.currency ?: ""} ${money(acc.balance)}</div>
            <form method="post" action="/redeem-gift-card">${hiddenLink(q, acc)}
              <label>Gift card code</label><input name="code" autocapitalize="characters">
              <button type="submit">Redeem</button></form>""")
    }

    // ------------------------------------------------------------ files

    private fun uploaded(q: Req): Res {
        val u = q.st.uploads[q.params[0]] ?: return page("Not found", "<p>No such file.</p>", 404)
        return Res(200, u.contentType, u.bytes)
    }

    private fun appUpdate(q: Req): Res {
        val url = q.st.appDownloadUrl.let { if (it.startsWith("/")) q.site + it else it }
        return Res.ok(linkedMapOf("versionCode" to q.st.appVersionCode, "downloadUrl" to url))
    }
}
