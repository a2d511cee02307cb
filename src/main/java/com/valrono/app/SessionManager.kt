/*
 * Keeps the login session, a currency symbol, the last wallet figures and push-token state in one
 * private SharedPreferences file, and reads each value back with a fallback default. Every write
 * method puts its values on one shared Editor and then calls apply, so the disk write happens in
 * the background. logout instead clears every key in the file and commits synchronously. Readers
 * query prefs directly, so a getter returns its default until the matching save method has run.
 */
package com.valrono.app

import android.content.Context
import android.content.SharedPreferences

@Suppress("unused")
class SessionManager(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("BinzoPrefs", Context.MODE_PRIVATE)
    /**
     * Created once and reused by every write method, so puts stay pending on this one Editor until
     * the next apply or commit.
     */
    private val editor: SharedPreferences.Editor = prefs.edit()

    companion object {
        private const val KEY_IS_LOGGED_IN = "is_logged_in"
        private const val KEY_USER_NAME    = "user_name"
        private const val KEY_USER_EMAIL   = "user_email"
        private const val KEY_AUTH_TOKEN   = "auth_token"
        private const val KEY_USER_LEVEL   = "user_level"
        private const val KEY_CURRENCY     = "currency"
        private const val KEY_LAST_WALLET_BALANCE = "last_wallet_balance"
        private const val KEY_LAST_BN_POINTS = "last_bn_points"
        private const val KEY_FCM_TOKEN    = "fcm_token"
    }

    /**
     * The level defaults to "BR-F1" when a caller passes none, which differs from the "BR-F0" that
     * userLevel reads when nothing is stored.
     */
    fun saveLoginSession(name: String, email: String, token: String, level: String = "BR-F1") {
        editor.putBoolean(KEY_IS_LOGGED_IN, true)
        editor.putString(KEY_USER_NAME, name)
        editor.putString(KEY_USER_EMAIL, email)
        editor.putString(KEY_USER_LEVEL, level)
        editor.putString(KEY_AUTH_TOKEN, token)
        editor.apply()
    }

    fun isLoggedIn(): Boolean {
        return prefs.getBoolean(KEY_IS_LOGGED_IN, false)
    }

    /**
     * The "Guest User" fallback appears only when no name has been stored.
     */
    val userName: String? get() {
        return prefs.getString(KEY_USER_NAME, "Guest User")
    }

    val userEmail: String? get() {
        return prefs.getString(KEY_USER_EMAIL, "")
    }

    val userLevel: String get() {
        return prefs.getString(KEY_USER_LEVEL, "BR-F0") ?: "BR-F0"
    }

    /**
     * clear removes every key in this file, not only the session keys, so the currency, cached
     * wallet values and push-token flags reset too; commit blocks until the write finishes.
     */
    fun logout() {
        editor.clear()
        editor.commit()
    }

    fun getAuthToken(): String? = prefs.getString(KEY_AUTH_TOKEN, null)

    fun getCurrency(): String = prefs.getString(KEY_CURRENCY, "৳") ?: "৳"

    fun saveCurrency(currency: String) {
        editor.putString(KEY_CURRENCY, currency)
        editor.apply()
    }

    /**
     * The balance is stored as the caller's already-formatted string; before the first save, the
     * getters return "0.00" and 0.
     */
    fun saveWalletData(balance: String, points: Int) {
        editor.putString(KEY_LAST_WALLET_BALANCE, balance)
        editor.putInt(KEY_LAST_BN_POINTS, points)
        editor.apply()
    }

    fun getLastWalletBalance(): String = prefs.getString(KEY_LAST_WALLET_BALANCE, "0.00") ?: "0.00"

    fun getLastBnPoints(): Int = prefs.getInt(KEY_LAST_BN_POINTS, 0)

    fun saveFCMToken(token: String) {
        editor.putString(KEY_FCM_TOKEN, token)
        editor.apply()
    }

    fun getFCMToken(): String? = prefs.getString(KEY_FCM_TOKEN, null)

    /**
     * This flag uses a literal key rather than a companion constant, and logout clears it like the
     * rest.
     */
    fun setFCMTokenSentToServer(isSent: Boolean) {
        editor.putBoolean("fcm_token_sent_to_server", isSent)
        editor.apply()
    }

    fun isFCMTokenSentToServer(): Boolean = prefs.getBoolean("fcm_token_sent_to_server", false)
}
