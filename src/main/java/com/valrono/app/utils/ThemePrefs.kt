/*
 * Stores the chosen theme mode string and maps it onto AppCompat's default night mode. set saves
 * the mode and then applies it, while apply can also be called alone with the value from get.
 */
package com.valrono.app.utils

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate

/** Light / dark / device-follow theme, persisted in shared preferences. */
object ThemePrefs {
    private const val PREFS = "BinzoUiPrefs"
    private const val KEY = "theme_mode"
    const val SYSTEM = "system"
    const val LIGHT = "light"
    const val DARK = "dark"

    /**
     * Falls back to SYSTEM when nothing is stored.
     */
    fun get(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, SYSTEM) ?: SYSTEM

    fun set(ctx: Context, mode: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, mode).apply()
        apply(mode)
    }

    /**
     * Any string other than LIGHT or DARK, including SYSTEM, follows the device setting.
     */
    fun apply(mode: String) {
        AppCompatDelegate.setDefaultNightMode(
            when (mode) {
                LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
                DARK -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        )
    }

    /** True if the current configuration resolves to dark mode. */
    fun isDark(ctx: Context): Boolean =
        (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
}
