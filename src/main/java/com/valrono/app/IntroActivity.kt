package com.valrono.app

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.valrono.app.api.LoginResponse
import com.valrono.app.api.RetrofitClient
import com.valrono.app.api.TelegramStatusResponse
import com.valrono.app.utils.Auth
import com.valrono.app.utils.GoogleLogin
import com.valrono.app.utils.NetCheck
import com.valrono.app.utils.Ui
import com.google.android.material.button.MaterialButton
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Intro / Login screen: Continue with Google, plus Telegram sign-in when the
 * server reports it as enabled.
 */
class IntroActivity : AppCompatActivity() {

    lateinit var session: SessionManager
    private var busy = false
    private var netBar: TextView? = null   // offline banner, built on demand

    // Non-modal connectivity banner: surfaces why a call can't reach the shop and
    // starts a diagnosis via NetCheck; the bar is tappable to re-check. It appears
    // only when a call actually fails, so a good connection stays silent.
    private fun showNetProblem(first: String) {
        val section = findViewById<LinearLayout>(R.id.bottomLoginSection) ?: return
        // The banner is built once and cached in netBar, then inserted at index 0 so it sits above
        // the login buttons. Later failures reuse it instead of adding another view.
        val bar = netBar ?: TextView(this, null, 0, R.style.BzText_Small).apply {
            setBackgroundResource(R.drawable.bz_bg_danger_box)
            setTextColor(ContextCompat.getColor(context, R.color.bz_danger))
            val p = Ui.dp(context, 12); setPadding(p, p, p, p)
            // Re-running checkServer hides the banner on any response, or refreshes it through
            // showNetProblem on failure.
            setOnClickListener { text = "Checking connection…"; checkServer() }   // tap to re-check
            section.addView(this, 0, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = Ui.dp(context, 12) })
            netBar = this
        }
        bar.visibility = View.VISIBLE
        bar.text = "Can't reach Acme Market: $first\nChecking…"
        // The result can arrive after the screen starts closing, so the text is only updated while
        // it is not finishing.
        NetCheck.diagnose { r -> if (!isFinishing) bar.text = "$r\n\nTap here to try again." }
    }

    // Legacy Google sign-in flow finishes here.
    private val googleLegacy =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Registered as a property initializer because activity result launchers must be
            // registered before the activity is started.
            googleLogin.onLegacyResult(it)
        }

    /**
     * The lazy delegate delays construction until the first start or result. By then googleLegacy
     * and the activity are fully set up.
     */
    private val googleLogin: GoogleLogin by lazy {
        GoogleLogin(
            this,
            { googleLegacy.launch(it) },
            { token, email, name -> sendToServer(token, email, name) },
            { msg -> Ui.toast(this, msg) }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Ui.edgeToEdge(this)
        super.onCreate(savedInstanceState)
        session = SessionManager(this)

        if (session.isLoggedIn()) { goHome(); return }

        setContentView(R.layout.activity_intro)
        Ui.padBoth(findViewById(R.id.introRoot))
        animateIntro()

        // keep the icon's own colours instead of the button tint
        findViewById<MaterialButton>(R.id.btnGoogleLogin).iconTint = null
        findViewById<MaterialButton>(R.id.btnGoogleLogin).setOnClickListener {
            if (!busy) googleLogin.start()
        }

        // Telegram sign-in — revealed only if the server confirms it is enabled
        findViewById<MaterialButton>(R.id.btnTelegramLogin).setOnClickListener {
            startActivity(Intent(this, TelegramActivity::class.java).putExtra(TelegramActivity.EXTRA_MODE, TelegramActivity.MODE_LOGIN))
        }

        checkServer()
    }

    private fun checkServer() {
        // The Telegram button is revealed ONLY when the server answers
        // telegram/enabled; an unreachable server must NOT look like "enabled".
        RetrofitClient.getInstance().telegramEnabled()
            .enqueue(object : Callback<TelegramStatusResponse> {
                override fun onResponse(call: Call<TelegramStatusResponse>, r: Response<TelegramStatusResponse>) {
                    // Any HTTP response, even an error status, proves the server is reachable, so
                    // the banner is hidden. The button appears only when the body says enabled ==
                    // true; a null body keeps it hidden.
                    netBar?.visibility = View.GONE
                    if (r.body()?.enabled == true) {
                        findViewById<View>(R.id.btnTelegramLogin).visibility = View.VISIBLE
                    }
                }
                override fun onFailure(call: Call<TelegramStatusResponse>, t: Throwable) {
                    showNetProblem(NetCheck.reason(t))
                }
            })
    }

    override fun onResume() {
        super.onResume()
        // Catches the case where the user finished login somewhere else and came back here.
        if (::session.isInitialized && session.isLoggedIn() && !isFinishing) goHome()
    }

    /**
     * Staggered intro — the brand mark pops in with an overshoot and then floats
     * gently, two rings radiate outward behind it, and the headline + login section
     * fade up in a cascade. Only alpha / scale / translation are animated.
     */
    private fun animateIntro() {
        val mark = findViewById<View>(R.id.introMark)

        // 1) the brand mark pops in from small → full with a springy overshoot
        mark.scaleX = 0.6f; mark.scaleY = 0.6f; mark.alpha = 0f
        mark.animate().scaleX(1f).scaleY(1f).alpha(1f)
            .setDuration(650).setInterpolator(OvershootInterpolator(1.6f))
            .withEndAction {
                if (isFinishing) return@withEndAction
                // once settled, a slow gentle float keeps the mark feeling alive
                ObjectAnimator.ofFloat(mark, View.TRANSLATION_Y, 0f, -Ui.dp(this, 8).toFloat()).apply {
                    // Floats 8dp up over 1800ms, then back, forever.
                    duration = 1800; repeatCount = ObjectAnimator.INFINITE
                    repeatMode = ObjectAnimator.REVERSE
                    interpolator = AccelerateDecelerateInterpolator()
                }.start()
            }.start()

        // Expanding rings — two soft circles that radiate outward and fade, offset in phase.
        listOf(R.id.introRing1 to 0L, R.id.introRing2 to 1200L).forEach { (ringId, phase) ->
            val ring = findViewById<View>(ringId)
            // Starting at alpha 0 hides the ring during its start delay. Ring 1 begins at 500ms
            // and ring 2 at 1700ms, half of the 2400ms cycle, so they pulse alternately.
            ring.alpha = 0f
            AnimatorSet().apply {
                playTogether(
                    ObjectAnimator.ofFloat(ring, View.SCALE_X, 0.9f, 2.1f).apply { repeatCount = ObjectAnimator.INFINITE },
                    ObjectAnimator.ofFloat(ring, View.SCALE_Y, 0.9f, 2.1f).apply { repeatCount = ObjectAnimator.INFINITE },
                    ObjectAnimator.ofFloat(ring, View.ALPHA, 0.55f, 0f).apply { repeatCount = ObjectAnimator.INFINITE }
                )
                duration = 2400; startDelay = 500 + phase
                interpolator = DecelerateInterpolator(); start()
            }
        }

        // 2) headline + the login section slide/fade up in sequence
        listOf(R.id.introText, R.id.bottomLoginSection).forEachIndexed { i, id ->
            val v = findViewById<View>(id)
            // The headline starts at 350ms and the login section at 490ms, each rising 50px over
            // 560ms.
            v.alpha = 0f; v.translationY = 50f
            v.animate().alpha(1f).translationY(0f)
                .setStartDelay(350 + i * 140L).setDuration(560)
                .setInterpolator(DecelerateInterpolator()).start()
        }
    }

    fun setBusy(on: Boolean) {
        busy = on
        findViewById<MaterialButton>(R.id.btnGoogleLogin).apply {
            isEnabled = !on
            text = if (on) "Signing in…" else "Continue with Google"
        }
    }

    /** Google idToken -> backend googleLogin -> session -> home. */
    private fun sendToServer(idToken: String, email: String, name: String) {
        // Busy is set before the asynchronous token fetch, so a second tap is ignored while the
        // whole chain runs.
        setBusy(true)
        // Failing to get an FCM token does not block login. The request is still sent, with a null
        // token.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { tokenTask ->
            val fcmToken = if (tokenTask.isSuccessful) tokenTask.result else null

            RetrofitClient.getInstance().googleLogin(idToken, email, name, fcmToken)
                .enqueue(object : Callback<LoginResponse> {
                    override fun onResponse(call: Call<LoginResponse>, r: Response<LoginResponse>) {
                        setBusy(false)
                        val body = r.body()
                        if (r.isSuccessful && body?.status == true) {
                            // A missing session token is saved as an empty string.
                            Auth.saveLogin(this@IntroActivity, name, email, body.token ?: "")
                            // The token is recorded as sent only when one was actually included in
                            // the request.
                            if (fcmToken != null) {
                                session.saveFCMToken(fcmToken)
                                session.setFCMTokenSentToServer(true)
                            }
                            goHome()
                        } else {
                            // Surface the server's message instead of a bare HTTP code;
                            // the response body's message wins over the error body's.
                            val errorMessage = try {
                                // Reading errorBody consumes it. Non-JSON or absent content gives
                                // "", and a missing key also gives "".
                                JSONObject(r.errorBody()?.string().orEmpty()).optString("message")
                            } catch (_: Exception) { "" }
                            // Example: a status-false body with a null message falls back to the
                            // error body. If both are blank, the toast shows the HTTP code, even
                            // 200.
                            val reason = body?.message ?: errorMessage
                            Ui.toast(this@IntroActivity,
                                reason.ifBlank { "Sign-in could not be completed (${r.code()}). Please try again." })
                        }
                    }
                    override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                        setBusy(false)
                        showNetProblem("login failed – ${NetCheck.reason(t)}")
                    }
                })
        }
    }

    fun goHome() {
        startActivity(Intent(this, MainActivity::class.java))
        // Must follow startActivity to replace the default transition.
        overridePendingTransition(R.anim.bz_fade_in, R.anim.bz_fade_out)   // soft cross-fade
        // Finishing removes this screen, so back from Main does not return to login.
        finish()
    }
}
