/*
 * Runs a web-based Telegram link or login flow in a WebView and watches its navigations for a URL
 * on the custom return scheme. The mode extra picks the flow: login opens the web page at once,
 * while connect first shows an info panel and asks the server for the current link status.
 * startFlow swaps the info panel for the WebView and loads the start page. The WebViewClient
 * catches the return URL and passes it to finishFlow, which either saves a session and restarts
 * into MainActivity or refreshes the status. showInfo goes back from the WebView to the panel, and
 * the back callback passes through it.
 */
package com.valrono.app

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

import com.valrono.app.api.RetrofitClient
import com.valrono.app.api.TelegramStatusResponse
import com.valrono.app.utils.Auth
import com.valrono.app.utils.Config
import com.valrono.app.utils.Ui
import com.google.android.material.button.MaterialButton


import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Runs the web Telegram flow inside a WebView.
 *
 * MODE_CONNECT — logged-in user links their Telegram. The web page finishes back to
 * valrono-app://…?ok=1&message=…
 *
 * MODE_LOGIN — no session: the return URL carries a token (plus name and email), which is
 * saved so the user is logged in.
 */
class TelegramActivity : AppCompatActivity() {

    companion object {
        const val MODE_CONNECT = "connect"
        const val MODE_LOGIN = "login"
        const val EXTRA_MODE = "mode"

        private const val RETURN_SCHEME = "valrono-app"
    }

    private lateinit var web: WebView
    /**
     * onCreate replaces this from the intent extra, and a missing extra also means connect.
     */
    private var mode = MODE_CONNECT

    override fun onCreate(savedInstanceState: Bundle?) {
        Ui.edgeToEdge(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_telegram)

        mode = intent.getStringExtra(EXTRA_MODE) ?: MODE_CONNECT
        Ui.header(this, if (mode == MODE_LOGIN) "Log in with Telegram" else "Telegram")

        Ui.padBottom(findViewById(R.id.tgInfo))
        web = findViewById(R.id.tgWeb)
        setupWeb()

        // Plain perks list (no destinations — purely informational).
        val perks = findViewById<LinearLayout>(R.id.tgPerks)
        // Each row reuses the menu row layout but hides the arrow and turns off clicks and the
        // background, so it reads as a plain list.
        val rows = listOf(
            R.drawable.bzi_bolt to "One-tap login, no code needed",
            R.drawable.bzi_bell to "Stock alerts when a package is back",
            R.drawable.bzi_crown to "Binzo Reseller target and level updates",
        )
        for ((icon, title) in rows) {
            val v = layoutInflater.inflate(R.layout.item_menu_row, perks, false)
            v.findViewById<ImageView>(R.id.menuIcon).setImageResource(icon)
            v.findViewById<TextView>(R.id.menuTitle).text = title
            v.findViewById<View>(R.id.menuArrow).visibility = View.GONE
            v.isClickable = false
            v.background = null
            perks.addView(v)
        }

        findViewById<MaterialButton>(R.id.tgGo).setOnClickListener { startFlow() }

        // Back first steps through the WebView history, then leaves the WebView for the info
        // panel; only when the WebView is hidden does the callback disable itself and re-dispatch,
        // so the default back handling runs.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (web.visibility == View.VISIBLE) {
                    if (web.canGoBack()) {
                        web.goBack()
                    } else {
                        showInfo()
                    }
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })

        // Only connect mode asks for the link status; login mode goes straight into the web flow.
        if (mode == MODE_LOGIN) {
            findViewById<TextView>(R.id.tgTitle).text = "Log in with Telegram"
            findViewById<MaterialButton>(R.id.tgGo).text = "Continue with Telegram"
            startFlow()
        } else {
            loadStatus()
        }
    }

    private fun loadStatus() {
        // Without a stored token no request is made, and the panel keeps its layout defaults.
        val token = SessionManager(this).getAuthToken() ?: return
        RetrofitClient.getInstance()
            .telegramStatus("Bearer $token")
            .enqueue(object : Callback<TelegramStatusResponse> {
                override fun onResponse(call: Call<TelegramStatusResponse>, resp: Response<TelegramStatusResponse>) {
                    // A response without a body, such as a non-2xx status, leaves the panel
                    // unchanged.
                    val s = resp.body() ?: return
                    val go = findViewById<MaterialButton>(R.id.tgGo)
                    // The button is disabled only when the feature is off and the account is not
                    // already linked, so a linked account keeps a working button.
                    if (!s.enabled && !s.connected) {
                        go.isEnabled = false
                        go.text = "Telegram is not available right now"
                    }
                    if (s.connected) {
                        findViewById<View>(R.id.tgStatus).visibility = View.VISIBLE
                        // A username "abc" shows as "@abc"; a null username shows "Connected".
                        findViewById<TextView>(R.id.tgUser).text = s.username?.let { "@$it" } ?: "Connected"
                        findViewById<TextView>(R.id.tgTitle).text = "Telegram is connected"
                        go.text = "Open Telegram"
                        // This replaces the startFlow listener, so the button now opens the bot's
                        // link; a null or blank bot name falls back to the bare t.me address.
                        go.setOnClickListener {
                            val name = s.botUsername
                            Ui.openBrowser(
                                this@TelegramActivity,
                                if (!name.isNullOrBlank()) "https://t.me/$name" else "https://t.me",
                            )
                        }
                    }
                }

                override fun onFailure(call: Call<TelegramStatusResponse>, t: Throwable) {
                    // Keep the plain connect info page visible.
                }
            })
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWeb() {
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                val u = req.url
                // The return URL never loads; its query carries the result into finishFlow.
                if (u.scheme == RETURN_SCHEME) {
                    finishFlow(u)
                    return true
                }
                // Telegram links open in the Telegram app itself.
                if (u.scheme == "tg" || u.host == "t.me") {
                    // If no app can handle the link, the exception is swallowed; returning true
                    // keeps the WebView from loading it either way.
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, u))
                    } catch (_: Exception) {
                    }
                    return true
                }
                return false // other pages stay inside the WebView
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // This fires for every finished page, including the about:blank that showInfo
                // loads.
                findViewById<View>(R.id.tgLoading).visibility = View.GONE
            }
        }
    }

    private fun startFlow() {
        findViewById<View>(R.id.tgInfo).visibility = View.GONE
        findViewById<View>(R.id.tgLoading).visibility = View.VISIBLE
        web.visibility = View.VISIBLE

        val headers = HashMap<String, String>()
        // Only the connect flow sends the session token.
        SessionManager(this).getAuthToken()?.takeIf { mode == MODE_CONNECT }?.let {
            headers["Authorization"] = "Bearer $it"
        }
        // The extra headers go only with this first request; later navigations inside the WebView
        // rely on the cookies enabled in setupWeb.
        web.loadUrl(Config.web("/app-telegram/start?mode=$mode"), headers)
    }

    private fun showInfo() {
        web.visibility = View.GONE
        // Loading about:blank drops the flow's page. In login mode there is no panel to go back
        // to, so the activity finishes.
        web.loadUrl("about:blank")
        findViewById<View>(R.id.tgInfo).visibility = View.VISIBLE
        if (mode == MODE_LOGIN) finish()
    }

    private fun finishFlow(u: Uri) {
        // Only an exact "1" counts as success; a missing value or any other value takes the
        // failure path.
        val ok = u.getQueryParameter("ok") == "1"
        val message = u.getQueryParameter("message")
        if (!ok) {
            Ui.toast(this, message ?: "Telegram could not be verified. Please try again.")
            showInfo()
            return
        }

        if (mode == MODE_LOGIN) {
            val token = u.getQueryParameter("token").orEmpty()
            // A missing token becomes an empty string through orEmpty, so both cases are rejected
            // here.
            if (token.isBlank()) {
                Ui.toast(this, "Login failed. Please try again.")
                showInfo()
                return
            }
            // A missing name falls back to a fixed label, and a missing email is stored as an
            // empty string.
            Auth.saveLogin(
                this,
                u.getQueryParameter("name") ?: "Binzo customer",
                u.getQueryParameter("email").orEmpty(),
                token,
            )
            // NEW_TASK with CLEAR_TASK drops the existing back stack, so MainActivity becomes the
            // root and back cannot return to this login screen.
            startActivity(
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
            )
            finish()
        } else {
            Ui.toast(this, message ?: "Telegram connected")
            // The activity stays open after reporting success; loadStatus then turns the button
            // into "Open Telegram" once the server reports the link.
            setResult(Activity.RESULT_OK)
            web.visibility = View.GONE
            findViewById<View>(R.id.tgInfo).visibility = View.VISIBLE
            loadStatus()
        }
    }
}
