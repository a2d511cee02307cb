/*
 * Measures with the width spec passed for both dimensions, so the height always follows the width
 * and the view stays square whatever height the layout requests.
 */
package com.valrono.app.ui

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.imageview.ShapeableImageView

/** A square (1:1) shaped image view. */
class SquareImageView @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null, def: Int = 0
) : ShapeableImageView(ctx, attrs, def) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
