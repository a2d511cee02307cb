package com.valrono.app

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.valrono.app.utils.Config
import com.valrono.app.utils.Ui

/**
 * A page of the shop's site in a WebView, sent with the session's token as TelegramActivity sends
 * it. The four screens below differ only in their layout, page and title.
 */
open class SitePageActivity(
    private val layout: Int,
    private val webId: Int,
    private val path: String,
    private val title: String
) : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        Ui.edgeToEdge(this)
        super.onCreate(savedInstanceState)
        setContentView(layout)
        Ui.header(this, title)
        val web = findViewById<WebView>(webId)
        Ui.padBottom(web)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = WebViewClient()
        val headers = HashMap<String, String>()
        SessionManager(this).getAuthToken()?.let { headers["Authorization"] = "Bearer $it" }
        web.loadUrl(Config.web(path), headers)
    }
}

class CouponWebViewActivity :
    SitePageActivity(R.layout.activity_coupon_webview, R.id.webViewCoupon, "/coupons", "Coupons & offers")

class BnPointsActivity :
    SitePageActivity(R.layout.activity_bn_points, R.id.webView, "/bn-points", "BN Points")

class BnResellerActivity :
    SitePageActivity(R.layout.activity_bn_reseller, R.id.webView, "/reseller", "Reseller")

class RedeemGiftCardActivity :
    SitePageActivity(R.layout.activity_redeem_gift_card, R.id.webView, "/redeem-gift-card", "Redeem gift card")
