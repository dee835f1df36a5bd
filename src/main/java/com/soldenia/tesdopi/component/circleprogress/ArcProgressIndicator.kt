/*
 * Draws a grey track arc and an orange progress arc on the same oval. Setting either progress
 * property invalidates the view, and onDraw works out the sweep again from the two values each
 * time.
 */
package com.soldenia.tesdopi.component.circleprogress

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * An open arc of 270 degrees with its gap at the bottom, filled clockwise to
 * currentProgress / maxProgress.
 */
class ArcProgressIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var maxProgress: Double = 100.0
        set(value) {
            field = value
            invalidate()
        }

    var currentProgress: Double = 0.0
        set(value) {
            field = value
            invalidate()
        }

    private val arcWidth = 8 * resources.displayMetrics.density
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = arcWidth
        strokeCap = Paint.Cap.ROUND
        color = Color.parseColor("#E6E6F0")
    }
    /**
     * Copying trackPaint gives the progress arc the same stroke style, width and round cap; only
     * the colour differs.
     */
    private val progressPaint = Paint(trackPaint).apply { color = Color.parseColor("#FFB400") }
    private val oval = RectF()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The stroke is centred on the path, so insetting the oval by half its width keeps the
        // whole stroke inside the padded area.
        val inset = arcWidth / 2
        oval.set(paddingLeft + inset, paddingTop + inset, width - paddingRight - inset, height - paddingBottom - inset)
        // Android angles run clockwise from 3 o'clock. Starting at 135 (lower left), a 270-degree
        // sweep ends at 405 = 45 (lower right), which leaves a 90-degree gap at the bottom.
        canvas.drawArc(oval, 135f, 270f, false, trackPaint)
        // For example, 30 of 120 gives 67.5 degrees. The result is clamped to 0..270, and a max of
        // zero or less draws no fill.
        val sweep = if (maxProgress > 0) (270 * currentProgress / maxProgress).coerceIn(0.0, 270.0).toFloat() else 0f
        canvas.drawArc(oval, 135f, sweep, false, progressPaint)
    }
}
