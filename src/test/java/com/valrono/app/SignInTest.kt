/*
 * Covers sign-in from IntroActivity against the stub shop. This includes Google sign-in through
 * the legacy Play services screen and Telegram sign-in through TelegramActivity's WebView and the
 * redirect it intercepts. It also covers the Telegram button following the stub's switch, the
 * connection banner shown when the stub is down, and NetCheck's text for each kind of network
 * failure. setUp reseeds the stub, starts Firebase and makes the credential service unavailable,
 * so the Google button falls back to the legacy sign-in activity. Results are read back from
 * SessionManager, from the accounts in Shop.state, and from the toasts and started intents that
 * Robolectric records.
 */
package com.valrono.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import com.valrono.app.utils.Config
import com.valrono.app.utils.NetCheck
import com.valrono.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowToast
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/** Jobs 2, 3 and the login screen's connection banner (4): Google and Telegram sign-in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A new SessionManager is built on each read, so it reads what the app has saved by that time.
     */
    private val session get() = SessionManager(app)

    @Before
    fun setUp() {
        Shop.fresh()
        // fresh clears Firebase instances, so Firebase must be started after it.
        Shop.startFirebase()
        // No credential service on this "phone": the credential manager fails and the legacy screen opens.
        ShadowServiceManager.setServiceAvailability("credential", false)
    }

    private fun intro(): IntroActivity = Robolectric.buildActivity(IntroActivity::class.java).setup().get()

    /** Taps "Continue with Google" and answers Google's legacy screen with an account, as Play services would. */
    private fun googleAnswers(intro: IntroActivity, email: String, name: String) {
        intro.findViewById<View>(R.id.btnGoogleLogin).performClick()
        // The short settle lets the failed credential call fall back to the legacy screen.
        Shop.settle(200)
        val google = shadowOf(intro).nextStartedActivityForResult
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", google.intent.component?.className)
        // This pops the same launch from the plain started-activity queue. The later
        // peekNextStartedActivity then sees only what the app starts after sign-in.
        shadowOf(intro).nextStartedActivity
        // Builds a Google account carrying the given email, name and an id token.
        val account = GoogleSignInAccount.zaa("g-1", "google-id-token", email, name, null, null, null, 0L, "g-1", emptySet<Scope>())
        // Delivers that account to the intro screen as the result of the request it started.
        shadowOf(intro).receiveResult(google.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
    }

    /** What the stub's Telegram page leads the WebView to: the 302's Location. */
    private fun telegramReturn(query: String): String {
        // redirectOf does not follow the redirect. It returns the Location the WebView would be
        // sent to next.
        return Shop.redirectOf(Config.web("/app-telegram/finish?$query"))
    }

    private fun returnTo(tg: TelegramActivity, url: String) {
        val web = tg.findViewById<WebView>(R.id.tgWeb)
        // The client must take over the URL, returning true, rather than let the WebView load it.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, Shop.webRequest(url)))
    }

    private fun telegramLogin(intro: IntroActivity): TelegramActivity {
        intro.findViewById<View>(R.id.btnTelegramLogin).performClick()
        // The TelegramActivity is built from the intent that the button started.
        return Robolectric.buildActivity(TelegramActivity::class.java, shadowOf(intro).nextStartedActivity).setup().get()
    }

    @Test
    fun googleSignInSavesTheSessionAndOpensMain() {
        val intro = intro()
        googleAnswers(intro, "newcomer@example.com", "New Comer")
        // The wait is long because sign-in passes through Firebase and the stub before
        // MainActivity starts.
        Shop.until("the main screen", 30_000) { shadowOf(intro).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(intro).nextStartedActivity.component?.className)
        // The intro screen finishes once MainActivity starts.
        assertTrue(intro.isFinishing)
        // Signing in with an unknown email creates the account on the stub.
        val account = Shop.state.accountByEmail("newcomer@example.com")!!
        assertEquals("New Comer", account.name)
        assertEquals(Shop.state.tokenFor(account), session.getAuthToken())
        assertEquals("New Comer", session.userName)
        assertTrue(session.isLoggedIn())
    }

    @Test
    fun refusedGoogleSignInShowsTheErrorBodysMessageElseTheHttpCode() {
        val intro = intro()
        googleAnswers(intro, "", "No Mail")   // the server wants an email: 422 with a message
        Shop.until("the refusal", 30_000) { ShadowToast.getTextOfLatestToast() != null }
        // The toast shows the message from the error body.
        assertEquals("A valid email is required.", ShadowToast.getTextOfLatestToast())
        // After a failure the button label is restored, so the user can try again.
        assertEquals("Continue with Google", intro.findViewById<TextView>(R.id.btnGoogleLogin).text.toString())

        ShadowToast.reset()
        // With maintenance on and a blank message, the stub refuses with 503. With no message to
        // show, the toast falls back to the HTTP code.
        synchronized(Shop.state) { Shop.state.maintenance.enabled = true; Shop.state.maintenance.message = "" }
        googleAnswers(intro, "rina@example.com", "Rina Akter")
        Shop.until("the refusal", 30_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Sign-in could not be completed (503). Please try again.", ShadowToast.getTextOfLatestToast())
        // After a refusal, no session is saved.
        assertFalse(session.isLoggedIn())
    }

    @Test
    fun telegramSignInThroughTheWebFlow() {
        val intro = intro()
        val button = intro.findViewById<View>(R.id.btnTelegramLogin)
        // The Telegram button appears only after the app learns from the stub that Telegram is
        // enabled.
        Shop.until("the Telegram button") { button.visibility == View.VISIBLE }
        val tg = telegramLogin(intro)
        // The WebView opens the start page in login mode.
        assertEquals(Config.web("/app-telegram/start?mode=login"), shadowOf(tg.findViewById<WebView>(R.id.tgWeb)).lastLoadedUrl)

        // The stub's finish page redirects into the app, and returnTo hands that Location to the
        // client, which saves the session.
        returnTo(tg, telegramReturn("mode=login&username=tg_newbie&name=Tele%20Gram"))
        val account = Shop.state.accounts.first { it.telegram == "tg_newbie" }
        assertEquals(Shop.state.tokenFor(account), session.getAuthToken())
        assertEquals("Tele Gram", session.userName)
        val main = shadowOf(tg).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component?.className)
        // FLAG_ACTIVITY_CLEAR_TASK clears the existing task, so the sign-in screens are not left
        // beneath the main screen.
        assertTrue(main.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(tg.isFinishing)
    }

    @Test
    fun telegramButtonOnlyWhenEnabledAndFailedReturnsSaveNoSession() {
        synchronized(Shop.state) { Shop.state.telegram.enabled = false }
        val off = intro()
        // This is a check that something does not happen, so it settles for a fixed time instead
        // of waiting for a condition.
        Shop.settle(800)
        assertEquals(View.GONE, off.findViewById<View>(R.id.btnTelegramLogin).visibility)

        synchronized(Shop.state) { Shop.state.telegram.enabled = true }
        val on = intro()
        Shop.until("the Telegram button") { on.findViewById<View>(R.id.btnTelegramLogin).visibility == View.VISIBLE }
        // ok other than 1: the page's message, no session, the screen closes.
        val cancelled = telegramLogin(on)
        returnTo(cancelled, telegramReturn("mode=login&cancel=1"))
        // The toast shows the page's message, and the screen closes.
        assertEquals("Telegram sign-in was cancelled.", ShadowToast.getTextOfLatestToast())
        assertTrue(cancelled.isFinishing)
        // ok=1 with a blank token.
        val blank = telegramLogin(on)
        // The app-scheme URL is handed over directly, with ok=1 and a token that is only an
        // encoded space, so the token is blank.
        returnTo(blank, "valrono-app://telegram?ok=1&token=%20&name=X")
        assertEquals("Login failed. Please try again.", ShadowToast.getTextOfLatestToast())
        assertTrue(blank.isFinishing)
        // A blank token saves nothing.
        assertNull(session.getAuthToken())
        assertFalse(session.isLoggedIn())
    }

    @Test
    fun connectionBannerDiagnosesAndRetries() {
        // The stub is stopped before the intro screen opens, so its first check fails.
        StubServer.stop()
        try {
            val intro = intro()
            val section = intro.findViewById<android.widget.LinearLayout>(R.id.bottomLoginSection)
            // The banner takes the place of the section's first child, which is otherwise a
            // MaterialButton.
            Shop.until("the banner", 30_000) { section.getChildAt(0) !is com.google.android.material.button.MaterialButton }
            val banner = section.getChildAt(0) as TextView
            // A refused connection is reported with reason E4.
            assertTrue(banner.text.startsWith("Can't reach Acme Market: connection refused / blocked [E4]"))
            // The diagnosis can take a while. It ends with the retry hint, and the banner becomes
            // tappable.
            Shop.until("the diagnosis", 60_000) { banner.text.endsWith("Tap here to try again.") }

            // fresh restarts the stub before the retry tap.
            Shop.fresh()
            banner.performClick()
            // Right after the tap, the banner shows that it is checking the connection.
            assertEquals("Checking connection…", banner.text.toString())
            // Once the check succeeds, the banner hides and the Telegram button appears.
            Shop.until("the retry") { banner.visibility == View.GONE }
            assertEquals(View.VISIBLE, intro.findViewById<View>(R.id.btnTelegramLogin).visibility)
        } finally {
            // The finally block leaves the stub running and reseeded for later tests.
            Shop.fresh()
        }
    }

    @Test
    fun netCheckNamesEachKindOfFailure() {
        // A null error maps to "unknown error".
        assertEquals("unknown error", NetCheck.reason(null))
        assertEquals("cannot find shop.example (DNS) [E1]", NetCheck.reason(UnknownHostException("x")))
        assertEquals("secure connection failed – check phone date & time [E2]", NetCheck.reason(SSLException("x")))
        assertEquals("server did not answer in time [E3]", NetCheck.reason(SocketTimeoutException()))
        assertEquals("connection refused / blocked [E4]", NetCheck.reason(ConnectException()))
        // For a plain IOException, the reason is its message.
        assertEquals("unexpected end of stream [E5]", NetCheck.reason(IOException("unexpected end of stream")))
        // A blank message falls back to the exception's simple class name, still under E5.
        assertEquals("IOException [E5]", NetCheck.reason(IOException(" ")))
        // Any other exception gives its simple class name with E6.
        assertEquals("IllegalStateException [E6]", NetCheck.reason(IllegalStateException("x")))
    }
}
