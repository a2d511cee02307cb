/*
 * Sets only the right edge of each item's offset rectangle to px, so items in a row sit px apart.
 */
package com.valrono.app.ui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Adds right-side spacing after each item. */
class SpaceRight(private val px: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(out: Rect, v: View, parent: RecyclerView, state: RecyclerView.State) {
        out.right = px
    }
}
