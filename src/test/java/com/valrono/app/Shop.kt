package com.valrono.app

import android.os.Looper
import com.valrono.app.utils.Auth
import com.valrono.stub.ShopState
import com.valrono.stub.StubServer
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test support: the stub shop server, a signed-in session, and waiting for the app's calls. */
object Shop {

    /** Starts the stub server (once per run) and seeds its state anew. */
    fun fresh(): ShopState {
        StubServer.start()
        return StubServer.reset()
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
