package com.valrono.app.utils

import android.os.Handler
import android.os.Looper
import com.valrono.app.api.RetrofitClient
import okhttp3.Request
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * Specific network diagnostics. Maps real exceptions to truthful
 * messages and can test both raw internet and reachability of the shop server.
 */
object NetCheck {

    // Each distinct trigger shows a different code.
    fun reason(t: Throwable?): String {
        if (t == null) return "unknown error"
        // IOException must stay after its subclasses, or they would all fall into the generic [E5]
        // branch.
        return when (t) {
            is UnknownHostException -> "cannot find shop.example (DNS) [E1]"
            is SSLException -> "secure connection failed – check phone date & time [E2]"
            is SocketTimeoutException -> "server did not answer in time [E3]"
            is ConnectException -> "connection refused / blocked [E4]"
            is IOException -> (t.message?.takeIf { it.isNotBlank() }?.take(60) ?: t.javaClass.simpleName) + " [E5]"
            else -> t.javaClass.simpleName + " [E6]"
        }
    }

    /** Off-main diagnosis: returns a message via [done] on the main thread. */
    fun diagnose(done: (String) -> Unit) {
        // probe makes blocking calls, so this must run off the main thread.
        Thread {
            val net = probe("https://www.google.com/generate_204")
            val binzo = probe(Config.SITE + "/api/app/v1/telegram/enabled")
            // Checks run from shop to internet: shop reachable means success; shop down but
            // internet up blames the shop; both down blames the app's network access.
            val msg = when {
                binzo == null -> "Connection is OK now. Please try again."
                net == null -> "This phone has internet, but cannot reach Example Shop: $binzo"
                else -> "Example Shop app has no internet on this phone ($net). " +
                        "Check Settings → Apps → Example Shop → Mobile data & Wi-Fi are allowed, " +
                        "or turn off VPN / Data saver."
            }
            Handler(Looper.getMainLooper()).post { done(msg) }
        }.start()
    }

    // Returns null if reachable (HTTP 2xx/3xx), else a short reason.
    private fun probe(url: String): String? = try {
        // Any status from 200 to 399 counts as reachable; for example, a 404 returns "HTTP 404".
        RetrofitClient.client.newCall(Request.Builder().url(url).get().build())
            .execute().use { r -> if (r.code in 200..399) null else "HTTP ${r.code}" }
    } catch (e: Throwable) { reason(e) }
}
