package com.valrono.app

import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.valrono.app.utils.Auth
import com.valrono.stub.ShopState
import com.valrono.stub.StubServer
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** Test support: the stub shop server, a signed-in session, and waiting for the app's calls. */
object Shop {

    /**
     * Starts the stub server (once per run) and seeds its state anew. The phone is a returning
     * user's: the first-run tour done and notification access granted, so no overlay or prompt
     * covers the screens (the tests of those two turn them back). Firebase is off until
     * [startFirebase], as Robolectric starts no content provider of the manifest.
     */
    fun fresh(): ShopState {
        StubServer.start()
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("BinzoTour", Context.MODE_PRIVATE).edit().putBoolean("done_v3", true).commit()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        FirebaseApp.clearInstancesForTest()
        return StubServer.reset()
    }

    /** Starts Firebase as Android does at process start, through the manifest's FirebaseInitProvider. */
    fun startFirebase() {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.valrono.app.firebaseinitprovider")
    }

    /** The Location a page of the stub answers with, unfollowed, as the WebView sees the redirect. */
    fun redirectOf(url: String): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        try { return c.getHeaderField("Location") } finally { c.disconnect() }
    }

    /** A WebView's request for [url], to hand to a WebViewClient as the WebView would. */
    fun webRequest(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = true
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    val state: ShopState get() = StubServer.state

    /** Saves the session of a seeded account, as a finished sign-in does. */
    fun signIn(email: String = "rina@example.com") {
        val account = state.accountByEmail(email)!!
        Auth.saveLogin(RuntimeEnvironment.getApplication(), account.name, account.email, state.tokenFor(account))
    }

    /** Runs the main looper, letting the app's calls to the stub come back, until [done] holds. */
    fun until(what: String = "the app to finish", timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Lets pending calls and posted work run for [ms], for checks that something did not happen. */
    fun settle(ms: Long = 500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }
}
