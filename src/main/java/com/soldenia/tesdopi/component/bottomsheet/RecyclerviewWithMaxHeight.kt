/*
 * Caps a RecyclerView's height at maxHeight. Every measure pass replaces the height spec with
 * AT_MOST of that value, converted from dp to pixels. The list then wraps its content up to that
 * limit.
 */
package com.soldenia.tesdopi.component.bottomsheet

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import com.soldenia.tesdopi.helper.Utils

class RecyclerviewWithMaxHeight @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {
    /**
     * Setting this does not remeasure the view, so a new value applies from the next layout pass.
     */
    var maxHeight: Float = 0f// In DP

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        // The incoming heightSpec is ignored entirely.
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(Utils.dpsToPixels(context, maxHeight), MeasureSpec.AT_MOST))
    }
}
