package com.valrono.app

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Handles links of the form `/product/{slug}`.
 *
 *  - product link, logged in  → Main underneath, product on top, so back returns to Main.
 *  - product link, logged out → the product screen alone.
 *  - anything else            → Main when logged in, otherwise Intro.
 */
class LinkActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing link falls through to Main or Intro.
        val segments = intent.data?.pathSegments ?: emptyList<String>()

        // For example, /product/abc opens slug "abc"; any extra segments are ignored.
        val target = if (segments.size >= 2 && segments[0] == "product") {
            Intent(this, ProductDetailsActivity::class.java)
                .putExtra(ProductDetailsActivity.EXTRA_SLUG, segments[1])
        } else if (SessionManager(this).isLoggedIn()) {
            Intent(this, MainActivity::class.java)
        } else {
            Intent(this, IntroActivity::class.java)
        }

        if (target.component?.className == ProductDetailsActivity::class.java.name &&
            SessionManager(this).isLoggedIn()
        ) {
            // Main is placed beneath the product screen.
            startActivities(arrayOf(Intent(this, MainActivity::class.java), target))
        } else {
            startActivity(target)
        }
        // This screen only routes, so it never stays in the back stack.
        finish()
    }
}
