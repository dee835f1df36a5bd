/*
 * Keeps max and current privately. setMaxProgress and setProgress change them at once.
 * setCurrentProgress runs a one-second ValueAnimator from the present value to the target, writes
 * each frame into current and redraws. Starting a new animation, or calling setProgress, first
 * cancels any running animator, so only the latest animator writes to current.
 */
package com.soldenia.tesdopi.component.circleprogress

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt

/**
 * A progress ring: a full background track and, from the top clockwise, an arc of
 * current / max. setCurrentProgress animates to the new value.
 */
class CircularProgressIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val ringWidth = 4 * resources.displayMetrics.density
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = ringWidth
        color = Color.parseColor("#E6E6F0")
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = ringWidth
        strokeCap = Paint.Cap.ROUND
        color = Color.parseColor("#6A5AE0")
    }
    private val oval = RectF()
    private var max = 100.0
    private var current = 0.0
    private var animator: ValueAnimator? = null

    fun setMaxProgress(maxProgress: Double) {
        max = maxProgress
        invalidate()
    }

    fun setCurrentProgress(currentProgress: Double) {
        // Without this cancel, an older animation would keep writing its own frames over the new
        // one's.
        animator?.cancel()
        // The animation starts from whatever current holds, even a value partway through an
        // earlier animation, so retargeting carries on from where the ring is drawn. max is not
        // animated.
        animator = ValueAnimator.ofFloat(current.toFloat(), currentProgress.toFloat()).apply {
            duration = 1000
            addUpdateListener {
                current = (it.animatedValue as Float).toDouble()
                invalidate()
            }
            start()
        }
    }

    /**
     * Jumps straight to the values with no animation. The cancel stops a running animator from
     * overwriting current afterwards.
     */
    fun setProgress(currentProgress: Double, maxProgress: Double) {
        animator?.cancel()
        current = currentProgress
        max = maxProgress
        invalidate()
    }

    fun setProgressBackgroundColor(@ColorInt color: Int) {
        trackPaint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val inset = ringWidth / 2
        oval.set(paddingLeft + inset, paddingTop + inset, width - paddingRight - inset, height - paddingBottom - inset)
        // The track is a full oval, drawn under the arc on every frame.
        canvas.drawOval(oval, trackPaint)
        // For example, current 25 of max 100 gives a 90-degree sweep. It starts at -90 (12
        // o'clock) and reaches 3 o'clock. The sweep is clamped to 0..360, and a max of zero or
        // less draws none.
        val sweep = if (max > 0) (360 * current / max).coerceIn(0.0, 360.0).toFloat() else 0f
        canvas.drawArc(oval, -90f, sweep, false, progressPaint)
    }
}
