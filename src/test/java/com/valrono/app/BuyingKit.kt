/*
 * Helpers shared by the buying tests. They open a product page and wait for its packages, build
 * whichever activity another one started, fetch RecyclerView rows and read view text.
 */
package com.valrono.app

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Small shared steps of the buying tests (jobs 20-25). */
object BuyingKit {
    /**
     * Getter, so it always returns the current test's application.
     */
    val app get() = RuntimeEnvironment.getApplication()

    /** Opens a product page as a product tile or deep link does, and waits for it to load. */
    fun product(slug: String): ProductDetailsActivity {
        // Opens the page with EXTRA_SLUG only, then blocks via Shop.until until the package list
        // has at least one laid-out child.
        val a = Robolectric.buildActivity(ProductDetailsActivity::class.java,
            Intent(app, ProductDetailsActivity::class.java).putExtra(ProductDetailsActivity.EXTRA_SLUG, slug)).setup().get()
        Shop.until("product $slug") { a.findViewById<RecyclerView>(R.id.rvPackages).childCount > 0 }
        return a
    }

    /** Builds and shows the activity that [from] started last. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        // Consumes the next started intent. It fails with a message if nothing was started or the
        // wrong class was.
        val i = shadowOf(from).nextStartedActivity ?: error("nothing started from ${from.javaClass.simpleName}")
        require(i.component?.className == cls.name) { "started ${i.component?.className}, not ${cls.name}" }
        return Robolectric.buildActivity(cls, i).setup().get()
    }

    fun RecyclerView.row(i: Int): View {
        // Idles 100 ms so pending adapter and layout work runs first. The holder is null for rows
        // not laid out, and the error then reports item count, child count and height.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return findViewHolderForAdapterPosition(i)?.itemView ?: error("no row $i of ${adapter?.itemCount} (children $childCount, h $height)")
    }

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Settles 50 ms after the click so any work it posts can run.
     */
    fun Activity.click(id: Int) { findViewById<View>(id).performClick(); Shop.settle(50) }

    /**
     * Returns null when the latest dialog has been dismissed, not just when none was shown.
     */
    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
}
