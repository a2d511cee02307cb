/*
 * Redirect-only screen. It opens MainActivity on tab 2, reusing an existing instance and clearing
 * activities above it, then finishes itself with no transition animation.
 */
package com.valrono.app

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class MyOrdersActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Prevent a second orders screen. Open the bottom-nav Orders tab.
        val i = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(MainActivity.EXTRA_TAB, 2)
        startActivity(i)
        overridePendingTransition(0, 0)
        finish()
    }
}
