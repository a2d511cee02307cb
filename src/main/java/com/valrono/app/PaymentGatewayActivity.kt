package com.valrono.app

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.valrono.app.utils.Ui

/**
 * Shows the payment page of a recharge ("extra_url"). When the page returns to the app's scheme,
 * as valrono-app://payment?status=success, the screen finishes RESULT_OK with that status as
 * "result_status"; back cancels.
 */
class PaymentGatewayActivity : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        Ui.edgeToEdge(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_gateway)
        Ui.header(this, "Payment")
        val web = findViewById<WebView>(R.id.webView)
        Ui.padBottom(web)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                if (req.url.scheme != "valrono-app") return false
                setResult(Activity.RESULT_OK, Intent().putExtra("result_status", req.url.getQueryParameter("status")))
                finish()
                return true
            }
        }
        web.loadUrl(intent.getStringExtra("extra_url").orEmpty())
    }
}
