package com.valrono.app.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.valrono.app.BnPointsActivity
import com.valrono.app.BnResellerActivity
import com.valrono.app.DashboardActivity
import com.valrono.app.LockActivity
import com.valrono.app.R
import com.valrono.app.TelegramActivity
import com.valrono.app.WalletRechargeActivity

/** The app menu shared by the side drawer and the Account page, and the theme switch. */
object AppMenu {

    /** Refills [menu] with the menu rows; [close] runs before a row acts (it closes the drawer). */
    fun fill(a: Activity, menu: LinearLayout, close: () -> Unit = {}) {
        menu.removeAllViews()
        fun row(icon: Int, title: String, sub: String? = null, action: () -> Unit) {
            val v = a.layoutInflater.inflate(R.layout.item_menu_row, menu, false)
            v.findViewById<ImageView>(R.id.menuIcon).setImageResource(icon)
            v.findViewById<TextView>(R.id.menuTitle).text = title
            v.findViewById<TextView>(R.id.menuSub).apply {
                text = sub; visibility = if (sub == null) View.GONE else View.VISIBLE
            }
            v.setOnClickListener { close(); action() }
            menu.addView(v)
        }
        fun open(c: Class<*>) = a.startActivity(Intent(a, c))
        row(R.drawable.bzi_crown, "Reseller") { open(BnResellerActivity::class.java) }
        row(R.drawable.bzi_coins, "BN Points") { open(BnPointsActivity::class.java) }
        row(R.drawable.bzi_telegram, "Telegram") {
            a.startActivity(Intent(a, TelegramActivity::class.java)
                .putExtra(TelegramActivity.EXTRA_MODE, TelegramActivity.MODE_CONNECT))
        }
        row(R.drawable.bzi_lock, "App lock", if (AppLock.enabled(a)) "On" else "Off") {
            if (AppLock.enabled(a)) lockSheet(a)
            else a.startActivity(Intent(a, LockActivity::class.java).putExtra(LockActivity.EXTRA_MODE, LockActivity.MODE_SETUP))
        }
        row(R.drawable.bzi_support, "Help") { HelpSheet.show(a) }
        row(R.drawable.bzi_dashboard, "Dashboard") { open(DashboardActivity::class.java) }
        row(R.drawable.bzi_history, "Recharge history") { open(WalletRechargeActivity::class.java) }
        row(R.drawable.bzi_logout, "Log out") { Auth.logout(a) }
    }

    /** App lock settings once a PIN is set: turn off, fingerprint, change PIN. */
    private fun lockSheet(a: Activity) {
        val sheet = BottomSheetDialog(a)
        val v = a.layoutInflater.inflate(R.layout.sheet_app_lock, null)
        fun lock(mode: String) {
            sheet.dismiss()
            a.startActivity(Intent(a, LockActivity::class.java).putExtra(LockActivity.EXTRA_MODE, mode))
        }
        v.findViewById<CompoundButton>(R.id.lockSwitch).apply {
            isChecked = true
            // Turning it off asks for the PIN first; LockActivity removes it.
            setOnCheckedChangeListener { _, on -> if (!on) lock(LockActivity.MODE_DISABLE) }
        }
        v.findViewById<View>(R.id.lockBioRow).visibility = if (AppLock.bioAvailable(a)) View.VISIBLE else View.GONE
        v.findViewById<CompoundButton>(R.id.lockBioSwitch).apply {
            isChecked = AppLock.bioOn(a)
            setOnCheckedChangeListener { _, on -> AppLock.setBio(a, on) }
        }
        v.findViewById<View>(R.id.lockChange).setOnClickListener { lock(LockActivity.MODE_CHANGE) }
        sheet.setContentView(v)
        sheet.show()
    }

    /** Binds view_theme_switch: light, dark or system, saved through ThemePrefs. */
    fun bindThemeSwitch(a: Activity, view: View) {
        val options = mapOf(R.id.themeLight to ThemePrefs.LIGHT, R.id.themeDark to ThemePrefs.DARK,
            R.id.themeSystem to ThemePrefs.SYSTEM)
        fun mark() = options.forEach { (id, mode) -> view.findViewById<View>(id).isSelected = ThemePrefs.get(a) == mode }
        options.forEach { (id, mode) ->
            view.findViewById<View>(id).setOnClickListener { ThemePrefs.set(a, mode); mark() }
        }
        mark()
    }

    /** The app's version as shown to users and sent with the ping, e.g. "v3.2". */
    fun version(ctx: Context) = "v" + ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
}
