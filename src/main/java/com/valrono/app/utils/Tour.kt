package com.valrono.app.utils

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import com.valrono.app.R
import com.google.android.material.button.MaterialButton

/**
 * First-run walkthrough. The overlay is a translucent scrim with a clear hole
 * punched around the current target (one drawRoundRect + CLEAR xfermode), a
 * pulsing ring on the hole, and a card placed below the hole, or above it when
 * it won't fit below.
 *
 * [start] skips steps whose target isn't visible on this screen; if none remain
 * nothing is shown. [onEnd] fires when the tour finishes or is skipped.
 */
object Tour {

    data class Step(val target: () -> View?, val title: String, val text: String)

    private const val PREFS = "BinzoTour"
    /**
     * Changing this key makes done() read false again for everyone, because a missing key defaults
     * to false.
     */
    private const val KEY = "done_v3"

    var running = false
        private set

    fun done(ctx: Context): Boolean = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, false)

    private fun markDone(ctx: Context) { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, true).apply() }

    /** Show the tour. Steps whose target isn't on screen are skipped; no-op if all were. */
    fun start(activity: ComponentActivity, steps: List<Step>, onEnd: () -> Unit = {}) {
        // Re-entry is blocked until onFinish, or the overlay leaving the window, clears running.
        if (running || activity.isFinishing) return
        val root = activity.window.decorView as ViewGroup
        val visible = steps.filter { s ->
            val v = s.target()
            val loc = IntArray(2)
            // Only targets lying fully within the root's height count; a view partly above the top
            // or below the bottom is skipped.
            val onScreen = v != null && run { v.getLocationInWindow(loc); loc[1] >= 0 && loc[1] + v.height <= root.height }
            onScreen && v!!.isShown && v.width > 0
        }
        if (visible.isEmpty()) return
        running = true
        val spot = Overlay(activity)
        // Back ends the tour instead of leaving the screen; the callback is tied to the activity's
        // lifecycle.
        val back = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { spot.finish() }
        }
        // Skipping counts as done as well, and onEnd runs only after the overlay has been removed.
        spot.onFinish = {
            markDone(activity); running = false; back.remove()
            spot.animate().alpha(0f).setDuration(200).withEndAction { root.removeView(spot); onEnd() }.start()
        }
        activity.onBackPressedDispatcher.addCallback(activity, back)
        root.addView(spot, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        spot.alpha = 0f
        spot.animate().alpha(1f).setDuration(250).start()
        spot.steps = visible
        spot.show(0)
    }

    private class Overlay(ctx: Context) : FrameLayout(ctx) {
        var steps: List<Step> = emptyList()
        var onFinish: () -> Unit = {}
        private val hole = RectF()
        private var index = 0
        private var anim: ValueAnimator? = null
        private val card: View
        private val scrim = Paint().apply { color = Color.argb(190, 12, 8, 6) }
        private val clear = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
        private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = Ui.dp(ctx, 2).toFloat(); color = ContextCompat.getColor(ctx, R.color.bz_accent) }
        private var pulse = 0f
        private val radius = Ui.dp(ctx, 18).toFloat()
        private val pulser = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1400; repeatCount = ValueAnimator.INFINITE
            addUpdateListener { pulse = it.animatedValue as Float; invalidate() }
        }

        init {
            // FrameLayout skips onDraw by default, so without this neither the scrim nor the hole
            // would be drawn.
            setWillNotDraw(false)
            // CLEAR erases pixels in whatever layer this view draws into; giving the overlay its
            // own hardware layer makes the hole reveal the screen beneath instead of a black
            // patch.
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            isClickable = true
            card = LayoutInflater.from(ctx).inflate(R.layout.view_tour_card, this, false)
            addView(card)
            card.findViewById<TextView>(R.id.tourSkip).setOnClickListener { finish() }
            card.findViewById<MaterialButton>(R.id.tourNext).setOnClickListener {
                if (index < steps.size - 1) show(index + 1) else finish()
            }
            // Swallow taps outside the card so a scrim touch doesn't fall through.
            setOnTouchListener { _, _ -> true }
            pulser.start()
        }

        fun finish() { pulser.cancel(); anim?.cancel(); onFinish() }

        /** Leaving the window (the tour ends, or its activity goes) stops the animators and frees the tour. */
        override fun onDetachedFromWindow() { super.onDetachedFromWindow(); pulser.cancel(); anim?.cancel(); running = false }

        fun show(i: Int) {
            index = i
            val step = steps[i]
            // A target can vanish between filtering and showing, so its step is skipped, or the
            // tour ends if it was the last one.
            val target = step.target() ?: run { if (i < steps.size - 1) show(i + 1) else finish(); return }
            val tl = IntArray(2); target.getLocationInWindow(tl); val rl = IntArray(2); getLocationInWindow(rl)
            val pad = Ui.dp(context, 6).toFloat()
            // The hole is in overlay coordinates (target window position minus the overlay's),
            // padded by 6dp on every side.
            val dest = RectF(tl[0] - rl[0] - pad, tl[1] - rl[1] - pad, tl[0] - rl[0] + target.width + pad, tl[1] - rl[1] + target.height + pad)
            // First show seeds the hole as a point at the centre then grows; after
            // that it morphs smoothly between targets.
            val from = if (hole.isEmpty) RectF(dest.centerX(), dest.centerY(), dest.centerX(), dest.centerY()) else RectF(hole)
            // Any running morph is cancelled so that two animators never write to the hole at
            // once.
            anim?.cancel()
            anim = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 380; interpolator = DecelerateInterpolator()
                addUpdateListener {
                    val f = it.animatedValue as Float
                    hole.set(
                        from.left   + (dest.left   - from.left)   * f,
                        from.top    + (dest.top    - from.top)    * f,
                        from.right  + (dest.right  - from.right)  * f,
                        from.bottom + (dest.bottom - from.bottom) * f
                    )
                    invalidate()
                }
                start()
            }

            card.findViewById<TextView>(R.id.tourStep).text = "${i + 1} of ${steps.size}"
            card.findViewById<TextView>(R.id.tourTitle).text = step.title
            card.findViewById<TextView>(R.id.tourText).text = step.text
            card.findViewById<MaterialButton>(R.id.tourNext).text = if (i == steps.size - 1) "Let's go" else "Next"
            card.findViewById<TextView>(R.id.tourSkip).visibility = if (i == steps.size - 1) View.INVISIBLE else View.VISIBLE
            dots()
            // Flip the card above the hole if it won't fit below.
            val gap = Ui.dp(context, 14) // gap between the hole and the card
            card.alpha = 0f
            // The card's height only reflects the new text after the next layout, so placement
            // waits until then.
            card.post {
                // For example, at 3x density: hole bottom 600px, gap 42px and card 300px give 942,
                // which is under 1200 - 72 = 1128, so the card goes below.
                val below = dest.bottom + gap + card.height < height - Ui.dp(context, 24)
                val lp = card.layoutParams as LayoutParams
                lp.gravity = Gravity.TOP
                lp.topMargin = if (below) (dest.bottom + gap).toInt()
                               else (dest.top - gap - card.height).toInt().coerceAtLeast(Ui.dp(context, 40))
                card.layoutParams = lp
                card.translationY = if (below) 20f else -20f
                card.animate().alpha(1f).translationY(0f).setStartDelay(160).setDuration(260).start()
            }
        }

        private fun dots() {
            val row = card.findViewById<LinearLayout>(R.id.tourDots); row.removeAllViews()
            val w = Ui.dp(context, 6); val gap = Ui.dp(context, 3)
            for (i in steps.indices) {
                row.addView(View(context).apply {
                    // The current step's dot is three times as wide, so 6dp becomes an 18dp pill.
                    layoutParams = LinearLayout.LayoutParams(if (i == index) w * 3 else w, w).apply { marginEnd = gap }
                    setBackgroundResource(if (i == index) R.drawable.bz_bg_accent else R.drawable.bz_circle_surface2)
                })
            }
        }

        override fun onDraw(c: Canvas) {
            c.drawRect(0f, 0f, width.toFloat(), height.toFloat(), scrim)
            if (!hole.isEmpty) {
                c.drawRoundRect(hole, radius, radius, clear)
                // Pulsing ring: expands from 0 to +8dp while fading, then repeats.
                val extra = Ui.dp(context, 8) * pulse
                // Alpha runs from 255 at pulse 0 down to 0 at pulse 1.
                ring.alpha = (255 * (1f - pulse)).toInt()
                val grow = RectF(hole.left - extra, hole.top - extra, hole.right + extra, hole.bottom + extra)
                // The corner radius grows with the ring so that it stays concentric with the hole.
                c.drawRoundRect(grow, radius + extra, radius + extra, ring)
            }
            // The card is drawn after onDraw by the child pass, so it sits on top of the scrim and
            // is never cut by the hole.
            super.onDraw(c)
        }
    }
}
