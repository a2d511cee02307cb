package com.valrono.app

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.valrono.app.ui.ShopFragment
import com.valrono.app.utils.Ui

/** The Shop page on its own screen, for places outside the main screen's pager. */
class AllProductsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        Ui.edgeToEdge(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_products)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.root, ShopFragment.newInstance(standalone = true))
                .commit()
        }
    }
}
