package com.valrono.app.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.biometric.BiometricManager
import com.valrono.app.LockActivity

/**
 * The app lock: a 4-digit PIN kept in the app's preferences, a count of wrong tries with a wait
 * after five, and the biometric choice. LockActivity asks for the PIN; the Application calls
 * [onForeground] each time the app comes to the foreground.
 */
object AppLock {
    private const val PREFS = "BinzoLock"
    const val MAX_FAILS = 5
    private const val WAIT_MS = 30_000L

    /** True from the moment the lock is put up until the right PIN or fingerprint unlocks it. */
    var locked = false
        private set
    /** True while the unlock screen is on screen, so it is never opened twice. */
    private var showing = false

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun enabled(ctx: Context) = prefs(ctx).getString("pin", null) != null

    fun setPin(ctx: Context, pin: String) =
        prefs(ctx).edit().putString("pin", pin).putInt("fails", 0).putLong("wait_until", 0).apply()

    /** Checks a PIN; a wrong one is counted, and from the fifth on each starts a wait. */
    fun check(ctx: Context, pin: String): Boolean {
        val p = prefs(ctx)
        if (pin == p.getString("pin", null)) {
            p.edit().putInt("fails", 0).putLong("wait_until", 0).apply()
            return true
        }
        val fails = p.getInt("fails", 0) + 1
        p.edit().putInt("fails", fails)
            .putLong("wait_until", if (fails >= MAX_FAILS) System.currentTimeMillis() + WAIT_MS else 0)
            .apply()
        return false
    }

    fun fails(ctx: Context) = prefs(ctx).getInt("fails", 0)

    /** Seconds left before the PIN may be tried again; 0 when there is no wait. */
    fun waitSeconds(ctx: Context): Int {
        val left = prefs(ctx).getLong("wait_until", 0) - System.currentTimeMillis()
        return if (left > 0) ((left + 999) / 1000).toInt() else 0
    }

    fun bioOn(ctx: Context) = enabled(ctx) && prefs(ctx).getBoolean("bio", false)

    fun setBio(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("bio", on).apply()

    fun bioAvailable(ctx: Context) = BiometricManager.from(ctx).canAuthenticate(
        BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.BIOMETRIC_WEAK
    ) == BiometricManager.BIOMETRIC_SUCCESS

    fun unlock() { locked = false }

    fun setShowing(on: Boolean) { showing = on }

    /** Removes the PIN, the biometric choice and the counts. */
    fun disable(ctx: Context) {
        prefs(ctx).edit().clear().apply()
        locked = false
    }

    /** Puts the unlock screen over [a] when a PIN is set and the screen isn't already up. */
    fun onForeground(a: Activity) {
        if (a is LockActivity || showing || !enabled(a)) return
        locked = true
        showing = true
        a.startActivity(Intent(a, LockActivity::class.java).putExtra(LockActivity.EXTRA_MODE, LockActivity.MODE_UNLOCK))
    }
}
