/*
 * Shows a custom dialog asking for the notification permission on Android 13 and later. It shows
 * at most once per calendar day for the home screen, and once per day for all other screens
 * together. Each group keeps its own date and count in shared preferences. The dialog's turn-on
 * button makes the system permission request. A stored flag and the rationale check decide when
 * that request can no longer appear, and then the app's notification settings open instead.
 */
package com.valrono.app.utils

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.valrono.app.R
import com.google.android.material.button.MaterialButton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object NotificationPermissionHelper {

    private const val PREFS_NAME = "BinzoNotificationPrefs"
    private const val KEY_HOME_COUNT = "home_prompt_count"
    private const val KEY_HOME_DATE = "home_prompt_date"
    private const val KEY_OTHER_COUNT = "other_prompt_count"
    private const val KEY_OTHER_DATE = "other_prompt_date"

    /**
     * Does nothing below API 33 or when the permission is already granted. For example, if the
     * stored home date is yesterday and the count is 1, the count resets to 0, today's date is
     * saved and the dialog shows once.
     */
    fun checkAndPromptForPermission(activity: Activity, isHome: Boolean = false) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return // Already granted, no need to prompt
        }

        val prefs = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE)
        // Dates are compared as yyyy-MM-dd strings in the device's time zone, so a stored date
        // that is missing or from another day starts a new daily count.
        val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

        // Logic for home
        if (isHome) {
            val homeDate = prefs.getString(KEY_HOME_DATE, "")
            var homeCount = prefs.getInt(KEY_HOME_COUNT, 0)

            if (homeDate != todayStr) {
                homeCount = 0
                prefs.edit().putString(KEY_HOME_DATE, todayStr).apply()
            }

            // The count is saved before the dialog opens, so a second call on the same day reads 1
            // and skips the prompt.
            if (homeCount < 1) {
                prefs.edit().putInt(KEY_HOME_COUNT, homeCount + 1).apply()
                showPremiumPermissionDialog(activity)
            }
        } else {
            // Logic for other (non-home) activities
            val otherDate = prefs.getString(KEY_OTHER_DATE, "")
            var otherCount = prefs.getInt(KEY_OTHER_COUNT, 0)

            if (otherDate != todayStr) {
                otherCount = 0
                prefs.edit().putString(KEY_OTHER_DATE, todayStr).apply()
            }

            // Same rule as the home branch, but with its own keys, so a home prompt and a non-home
            // prompt can both show on the same day.
            if (otherCount < 1) {
                prefs.edit().putInt(KEY_OTHER_COUNT, otherCount + 1).apply()
                showPremiumPermissionDialog(activity)
            }
        }
    }

    private fun showPremiumPermissionDialog(activity: Activity) {
        val inflater = activity.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_notification_permission, null)

        val builder = AlertDialog.Builder(activity)
            .setView(dialogView)
            .setCancelable(false) // Prevent back button/outside tap cancel

        val dialog = builder.create()
        // A transparent window background lets only the inflated layout's own background show.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val btnLater = dialogView.findViewById<MaterialButton>(R.id.btnLater)
        val btnTurnOn = dialogView.findViewById<MaterialButton>(R.id.btnTurnOn)

        btnLater.setOnClickListener {
            dialog.dismiss()
        }

        btnTurnOn.setOnClickListener {
            val prefs = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE)
            // system_asked is only set when a system request is made below. Once it is set and the
            // platform no longer wants a rationale shown, the system dialog is treated as unable
            // to appear, and settings open instead.
            val hasAskedBefore = prefs.getBoolean("system_asked", false)
            val shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(
                activity, Manifest.permission.POST_NOTIFICATIONS
            )

            var canRequestSystemPrompt = true
            if (hasAskedBefore && !shouldShow) {
                canRequestSystemPrompt = false
            }

            // The permission result goes to the activity's onRequestPermissionsResult with request
            // code 901.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && canRequestSystemPrompt) {
                // Mark that the system prompt has been requested
                prefs.edit().putBoolean("system_asked", true).apply()
                // Request proper native system permission prompt for Android 13+
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    901
                )
            } else {
                // The system prompt can no longer be shown, so open the app's notification settings
                openAppSettings(activity)
            }
            // The dialog closes on both paths, after the request or the settings screen has been
            // started.
            dialog.dismiss()
        }

        dialog.show()
    }

    private fun openAppSettings(activity: Activity) {
        // Opens this app's notification settings page. If starting that intent throws, it falls
        // back to the general app details screen for the package.
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
        try {
            activity.startActivity(intent)
        } catch (ex: Exception) {
            val fallbackIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            fallbackIntent.data = Uri.parse("package:${activity.packageName}")
            activity.startActivity(fallbackIntent)
        }
    }
}
