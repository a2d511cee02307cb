/*
 * Shows a bottom sheet of contact rows and fills it in two passes. show inflates the sheet and
 * builds the rows without Telegram links. It then asks the server for Telegram status and, if the
 * sheet is still open and at least one link came back, rebuilds the same list with the Telegram
 * rows added. build clears the list and adds rows through row in a fixed order, and each row
 * dismisses the sheet before running its action. If the status call fails, the first list stays.
 */
package com.valrono.app.utils

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.valrono.app.R
import com.valrono.app.SupportActivity
import com.valrono.app.api.RetrofitClient
import com.valrono.app.api.TelegramStatusResponse
import com.google.android.material.bottomsheet.BottomSheetDialog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * the help / contact list as a bottom sheet.
 */
object HelpSheet {

    // WhatsApp rows are always shown; the Telegram rows only once the server sends their links
    private const val WHATSAPP_HELP = "https://wa.me/message/EXAMPLEHELP"
    private const val WHATSAPP_CHANNEL = "https://whatsapp.com/channel/EXAMPLECHANNEL"

    fun show(activity: Activity) {
        val sheet = BottomSheetDialog(activity)
        val view = activity.layoutInflater.inflate(R.layout.sheet_help, null)
        val list = view.findViewById<LinearLayout>(R.id.helpRows)
        sheet.setContentView(view)

        // The first pass passes nulls, so only the WhatsApp and support-ticket rows appear while
        // the request is running.
        build(list, activity, sheet, supportTg = null, channelTg = null)
        sheet.show()

        // rebuild with the Telegram links if the sheet is still open
        RetrofitClient.getInstance().telegramEnabled().enqueue(object : Callback<TelegramStatusResponse> {
            override fun onResponse(call: Call<TelegramStatusResponse>, r: Response<TelegramStatusResponse>) {
                // A missing body, such as from a non-2xx response, or a sheet already dismissed
                // leaves everything as it is; there is no point rebuilding a list the user can no
                // longer see.
                val body = r.body() ?: return
                if (!sheet.isShowing) return
                // The list is rebuilt only when at least one link is present, and build still
                // skips any link that is blank.
                if (body.supportUrl != null || body.channelUrl != null) {
                    build(list, activity, sheet, body.supportUrl, body.channelUrl)
                }
            }
            // A network failure is ignored, so the first-pass rows stay.
            override fun onFailure(call: Call<TelegramStatusResponse>, t: Throwable) {}
        })
    }

    private fun row(
        activity: Activity, list: LinearLayout, sheet: BottomSheetDialog,
        icon: Int, title: String, sub: String, tint: Int, action: () -> Unit
    ) {
        // The row is inflated without being attached (false), so list.addView alone decides when
        // and where it appears. tint is a color resource id, resolved before use.
        val v = activity.layoutInflater.inflate(R.layout.item_menu_row, list, false)
        v.findViewById<ImageView>(R.id.menuIcon).apply {
            setImageResource(icon)
            setColorFilter(ContextCompat.getColor(activity, tint))
        }
        v.findViewById<TextView>(R.id.menuTitle).text = title
        v.findViewById<TextView>(R.id.menuSub).apply { text = sub; visibility = View.VISIBLE }
        // The sheet is dismissed before the action runs, so it is already closed when a browser or
        // another activity opens.
        v.setOnClickListener { sheet.dismiss(); action() }
        list.addView(v)
    }

    private fun build(
        list: LinearLayout, activity: Activity, sheet: BottomSheetDialog,
        supportTg: String?, channelTg: String?
    ) {
        // Clearing first lets build be called again: the second pass replaces the first-pass rows
        // instead of adding duplicates.
        list.removeAllViews()
        // When both links exist, the order is Telegram chat, WhatsApp help line, support ticket,
        // Telegram channel, WhatsApp channel.
        if (!supportTg.isNullOrBlank()) {
            row(activity, list, sheet, R.drawable.bzi_telegram,
                "Chat on Telegram",
                "Fastest way to reach us",
                R.color.bz_telegram) { Ui.openBrowser(activity, supportTg) }
        }
        row(activity, list, sheet, R.drawable.bzi_whatsapp,
            "WhatsApp help line",
            "Message our team",
            R.color.bz_ok) { Ui.openBrowser(activity, WHATSAPP_HELP) }
        row(activity, list, sheet, R.drawable.bzi_support,
            "Open a support ticket",
            "For order problems and refunds",
            R.color.bz_accent) {
            // The support ticket row opens a screen inside the app rather than a browser link.
            activity.startActivity(Intent(activity, SupportActivity::class.java))
        }

        if (!channelTg.isNullOrBlank()) {
            row(activity, list, sheet, R.drawable.bzi_bell,
                "Telegram channel",
                "Offers and stock news",
                R.color.bz_telegram) { Ui.openBrowser(activity, channelTg) }
        }
        row(activity, list, sheet, R.drawable.bzi_chat,
            "WhatsApp channel",
            "Offers and news",
            R.color.bz_ok) { Ui.openBrowser(activity, WHATSAPP_CHANNEL) }
    }
}
