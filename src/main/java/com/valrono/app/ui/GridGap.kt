/*
 * Adds h pixels on both sides and v below each item; no top offset is set.
 */
package com.valrono.app.ui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** RecyclerView grid item spacing. */
class GridGap(private val h: Int, private val v: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
        out: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
    ) {
        out.left = h
        out.right = h
        out.bottom = v
    }
}
