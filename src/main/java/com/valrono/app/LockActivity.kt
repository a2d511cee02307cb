/*
 * PIN lock screen that unlocks the app, sets a first PIN, changes it or turns the lock off,
 * depending on the mode string in the starting intent. Each mode starts at a step of the Step
 * enum. Pad taps append digits to a shared buffer, and four dots mirror its length. At four digits
 * a delayed done() moves through CHECK, NEW and CONFIRM, calling AppLock to check, store or
 * disable the PIN. The biometric prompt and the forgot dialog are other ways out, and the
 * main-looper handler's pending posts are dropped in onDestroy.
 */
package com.valrono.app

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.valrono.app.utils.AppLock
import com.valrono.app.utils.Auth
import com.valrono.app.utils.Ui

/**
 * PIN screen over the whole app.
 * Modes: unlock, setup, change, disable.
 */
class LockActivity : AppCompatActivity() {

    /**
     * CHECK verifies the stored PIN, NEW takes the first entry of a new PIN, and CONFIRM takes the
     * repeat, which is compared with firstPin.
     */
    private enum class Step { CHECK, NEW, CONFIRM }

    /**
     * Set in onCreate before anything reads it; may be rewritten to setup there.
     */
    private lateinit var mode: String
    private lateinit var step: Step
    /**
     * Digits typed so far; type keeps it at four or fewer, and showStep and wrong empty it.
     */
    private val pin = StringBuilder()
    /**
     * First entry of a new PIN, held from NEW until CONFIRM compares against it.
     */
    private var firstPin = ""
    private val dots = mutableListOf<View>()
    /**
     * Runs the delayed PIN check and biometric prompt on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        Ui.edgeToEdge(this)
        super.onCreate(savedInstanceState)
        // Do not show PIN in screenshots or recents
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_lock)
        Ui.padBoth(findViewById(R.id.lockRoot))

        // A missing extra means unlock.
        mode = intent.getStringExtra(EXTRA_MODE) ?: MODE_UNLOCK
        // No PIN yet: change and disable fall back to setup
        if (mode != MODE_UNLOCK && mode != MODE_SETUP && !AppLock.enabled(this)) mode = MODE_SETUP
        // Only setup starts at NEW; change, disable and unlock all verify the current PIN first,
        // so with a lock on, change begins at CHECK.
        if (mode == MODE_SETUP) step = Step.NEW else step = Step.CHECK

        buildDots()
        buildPad()

        findViewById<View>(R.id.lockClose).apply {
            // INVISIBLE rather than GONE keeps the close button's space in the layout.
            visibility = if (mode == MODE_UNLOCK) View.INVISIBLE else View.VISIBLE
            setOnClickListener { finish() }
        }
        // Forgot PIN only while checking old PIN
        findViewById<View>(R.id.lockForgot).apply {
            visibility = if (step == Step.CHECK) View.VISIBLE else View.GONE
            setOnClickListener { forgot() }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // In unlock mode back sends the task to the background instead of finishing, so
                // the lock cannot be dismissed by back.
                if (mode == MODE_UNLOCK) moveTaskToBack(true) else finish()
            }
        })

        showStep()

        // try biometric once on open
        if (mode == MODE_UNLOCK && AppLock.bioOn(this)) {
            // The 250 ms post is dropped in onDestroy if the screen closes first.
            handler.postDelayed({ askBio() }, 250)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only unlock mode calls setShowing(false) when this screen goes away.
        if (mode == MODE_UNLOCK) AppLock.setShowing(false)
        // Drops pending done() and askBio posts so they do not run after destroy.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Called after every step change: sets the texts for the current step and mode, then empties
     * the buffer so a partial entry never carries into the next step.
     */
    private fun showStep() {
        val title = findViewById<TextView>(R.id.lockTitle)
        val sub = findViewById<TextView>(R.id.lockSub)
        when (step) {
            Step.CHECK -> {
                title.text = if (mode == MODE_UNLOCK) "Enter your PIN" else "Enter current PIN"
                sub.text = when (mode) {
                    MODE_DISABLE -> "To turn off app lock"
                    MODE_CHANGE -> "To set a new PIN"
                    else -> "Unlock Binzo Shop"
                }
            }
            Step.NEW -> {
                title.text = "Create a 4-digit PIN"
                sub.text = "You will enter it to open the app"
            }
            Step.CONFIRM -> {
                title.text = "Enter it again"
                sub.text = "To make sure it is right"
            }
        }
        findViewById<View>(R.id.lockForgot).apply {
            visibility = if (step == Step.CHECK) View.VISIBLE else View.GONE
        }
        pin.clear(); updateDots()
    }

    // --- Dots ---
    private fun buildDots() {
        val row = findViewById<LinearLayout>(R.id.lockDots)
        val size = Ui.dp(this, 14)
        val gap = Ui.dp(this, 9)
        // Four dots, one per PIN digit, matching the four-digit limit in type.
        repeat(4) {
            val d = View(this).apply {
                layoutParams = LinearLayout.LayoutParams(size, size).apply {
                    marginStart = gap; marginEnd = gap
                }
                setBackgroundResource(R.drawable.bz_pin_dot)
            }
            dots.add(d); row.addView(d)
        }
    }

    private fun updateDots() {
        // Dot i is lit while i is below the length; with two digits typed, dots 0 and 1 are lit.
        dots.forEachIndexed { i, v -> v.isSelected = i < pin.length }
    }

    // --- Number pad ---
    private fun buildPad() {
        val grid = findViewById<GridLayout>(R.id.lockPad)
        val cell = Ui.dp(this, 72)
        val gap = Ui.dp(this, 10)
        // Twelve keys added in this order; bio and del become icons, the rest text digits.
        val keys = listOf("1","2","3","4","5","6","7","8","9","bio","0","del")
        keys.forEach { key ->
            val p = GridLayout.LayoutParams().apply {
                width = cell; height = cell
                setMargins(gap, gap / 2, gap, gap / 2)
            }
            val v: View
            if (key == "bio" || key == "del") {
                v = ImageView(this).apply {
                    setImageResource(if (key == "del") R.drawable.bzi_backspace else R.drawable.bzi_fingerprint)
                    setColorFilter(ContextCompat.getColor(context, R.color.bz_text))
                    setPadding(Ui.dp(context, 22), Ui.dp(context, 22), Ui.dp(context, 22), Ui.dp(context, 22))
                    contentDescription = if (key == "del") "Delete" else "Use fingerprint"
                    // The fingerprint cell keeps its space but is visible only in unlock mode with
                    // biometrics on.
                    if (key == "bio") {
                        // keep the cell, hide it unless unlocking with biometrics on
                        if (mode == MODE_UNLOCK && !AppLock.bioOn(context)) visibility = View.INVISIBLE
                        else if (mode != MODE_UNLOCK) visibility = View.INVISIBLE
                    }
                }
            } else {
                v = TextView(this, null, 0, R.style.BzText_Display).apply {
                    text = key; gravity = Gravity.CENTER; textSize = 26f
                    setBackgroundResource(R.drawable.bz_circle_surface2)
                }
            }
            v.layoutParams = p
            v.isClickable = true
            v.setOnClickListener {
                it.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP)
                when (key) {
                    "del" -> {
                        // Delete is a no-op on an empty buffer and on a full one, whose check is
                        // already posted.
                        if (pin.isNotEmpty() && pin.length < 4) { pin.deleteCharAt(pin.length - 1); updateDots() }
                    }
                    "bio" -> askBio()
                    else -> type(key)
                }
            }
            if (key != "bio" && key != "del") {
                // Returning false lets the click listener still fire; this only scales the key
                // while pressed.
                v.setOnTouchListener { view, e ->
                    when (e.actionMasked) {
                        MotionEvent.ACTION_DOWN ->
                            view.animate().scaleX(0.9f).scaleY(0.9f).setDuration(70).start()
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                            view.animate().scaleX(1f).scaleY(1f).setDuration(120).start()
                    }
                    false
                }
            }
            grid.addView(v)
        }
    }

    // --- Typing ---
    private fun type(d: String) {
        // Ignores digits once four are in, including during the delayed check.
        if (pin.length >= 4) return
        // block typing while still locked out
        if (step == Step.CHECK) {
            // Lockout applies only while checking the current PIN; entering a new PIN is never
            // throttled.
            val waitSeconds = AppLock.waitSeconds(this)
            if (waitSeconds > 0) {
                error("Too many wrong tries. Wait $waitSeconds seconds.")
                return
            }
        }
        // Clears any earlier message as soon as a digit is accepted.
        error("")
        pin.append(d)
        updateDots()
        if (pin.length == 4) {
            // The check runs 120 ms later so the fourth dot is drawn first. The guard above
            // ignores further digits meanwhile, and delete ignores a full PIN.
            handler.postDelayed({ done(pin.toString()) }, 120)
        }
    }

    /**
     * Acts on a full four-digit entry according to the current step and mode.
     */
    private fun done(entered: String) {
        when (step) {
            Step.CHECK -> {
                if (!AppLock.check(this, entered)) {
                    // Tries left is the limit minus fails so far; at zero or below the count is
                    // left out of the message.
                    val left = AppLock.MAX_FAILS - AppLock.fails(this)
                    wrong(if (left > 0) "Wrong PIN. $left tries left before a short wait." else "Wrong PIN.")
                    return
                }
                when (mode) {
                    MODE_UNLOCK -> unlocked()
                    MODE_CHANGE -> { step = Step.NEW; showStep() }
                    MODE_DISABLE -> {
                        AppLock.disable(this)
                        Ui.toast(this, "App lock is off"); finish()
                    }
                }
            }
            // showStep empties the buffer, so the repeat is typed from scratch.
            Step.NEW -> { firstPin = entered; step = Step.CONFIRM; showStep() }
            Step.CONFIRM -> {
                if (entered != firstPin) {
                    // On mismatch the flow restarts at NEW; wrong runs after showStep so its
                    // message stays on screen.
                    step = Step.NEW; showStep()
                    wrong("The PINs did not match. Try again.")
                    return
                }
                // Read before setPin so it reflects whether a lock existed before this PIN was
                // saved.
                val firstTime = !AppLock.enabled(this)
                AppLock.setPin(this, entered)
                AppLock.unlock()
                // offer biometric after first PIN
                if (firstTime && AppLock.bioAvailable(this)) {
                    // Not cancelable, so one of the two buttons always runs and calls
                    // finishOk(true).
                    AlertDialog.Builder(this)
                        .setTitle("Use fingerprint too?")
                        .setMessage("Unlock Binzo Shop with your fingerprint or face. Your PIN will still work.")
                        .setPositiveButton("Yes") { _, _ -> AppLock.setBio(this, true); finishOk(true) }
                        .setNegativeButton("Not now") { _, _ -> finishOk(true) }
                        .setCancelable(false)
                        .show()
                } else {
                    finishOk(firstTime)
                }
            }
        }
    }

    /**
     * firstTime only picks the toast text; both cases close the screen.
     */
    private fun finishOk(firstTime: Boolean) {
        Ui.toast(this, if (firstTime) "App lock is on" else "PIN changed")
        finish()
    }

    private fun unlocked() {
        AppLock.unlock()
        finish()
        // Replaces the close animation with a fade-out after finish.
        overridePendingTransition(0, R.anim.bz_fade_out)
    }

    private fun wrong(msg: String) {
        error(msg)
        val row = findViewById<View>(R.id.lockDots)
        row.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS)
        // Shakes the dots 18 px right, 18 px left, then back to 0, chaining each move from the
        // previous end action, 170 ms in all.
        row.animate().translationX(18f).setDuration(50).withEndAction {
            row.animate().translationX(-18f).setDuration(70).withEndAction {
                row.animate().translationX(0f).setDuration(50).start()
            }.start()
        }.start()
        // Empties the buffer so the next try starts with no dots lit.
        pin.clear(); updateDots()
    }

    private fun error(msg: String) {
        findViewById<TextView>(R.id.lockError).text = msg
    }

    // --- Biometric ---
    private fun askBio() {
        // Covers both the delayed open call and the pad key: no prompt when biometrics are off or
        // the screen is closing.
        if (!AppLock.bioOn(this) || isFinishing) return
        val executor = ContextCompat.getMainExecutor(this)
        // Only success is handled; errors and the Use PIN button fall to the callback's empty
        // defaults and leave the pad in place.
        val prompt = BiometricPrompt(this, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                unlocked()
            }
        })
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Unlock Binzo Shop")
            .setNegativeButtonText("Use PIN")
            .setAllowedAuthenticators(
                androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG or
                androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
            )
            .build()
        prompt.authenticate(info)
    }

    // --- Forgot PIN ---
    private fun forgot() {
        // Offers logout as the only way past a forgotten PIN.
        AlertDialog.Builder(this)
            .setTitle("Forgot your PIN?")
            .setMessage("Log out to remove the app lock. Then log in again with Google or Telegram. Your wallet and orders are safe.")
            .setPositiveButton("Log out") { _, _ ->
                AppLock.disable(this)
                AppLock.setShowing(false)
                Auth.logout(this)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Intent extra key and the mode values onCreate compares against.
     */
    companion object {
        const val EXTRA_MODE = "mode"
        const val MODE_UNLOCK = "unlock"
        const val MODE_SETUP = "setup"
        const val MODE_CHANGE = "change"
        const val MODE_DISABLE = "disable"
    }
}
