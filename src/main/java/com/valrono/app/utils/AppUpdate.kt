package com.valrono.app.utils

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.TextView
import com.valrono.app.BuildConfig
import com.valrono.app.R
import com.valrono.app.api.RetrofitClient
import okhttp3.Request
import org.json.JSONObject

/** Looks for a newer build in the site's update file and offers its download. */
object AppUpdate {

    /** Reads versionCode and downloadUrl off the main thread; a failed check stays silent. */
    fun check(a: Activity) {
        Thread {
            val json = try {
                RetrofitClient.client.newCall(Request.Builder().url(Config.web("/app_update.json")).build())
                    .execute().use { JSONObject(it.body!!.string()) }
            } catch (_: Exception) { return@Thread }
            val code = json.optInt("versionCode")
            val url = json.optString("downloadUrl")
            if (code > BuildConfig.VERSION_CODE && url.isNotBlank()) a.runOnUiThread { offer(a, url) }
        }.start()
    }

    private fun offer(a: Activity, url: String) {
        if (a.isFinishing) return
        val d = Dialog(a)
        d.setContentView(R.layout.dialog_update_app)
        d.findViewById<TextView>(R.id.tvUpdateMessage).text = "A new version of the app is ready. Update to get the latest fixes and features."
        d.findViewById<View>(R.id.btnUpdateNow).setOnClickListener { d.dismiss(); Ui.openBrowser(a, url) }
        d.show()
    }
}
