package com.soldenia.tesdopi.helper.gridSpacingItemDecoration

import android.content.res.Resources
import android.util.TypedValue
import kotlin.math.roundToInt

class DpToPx(private val resources: Resources) {
    /**
     * dp in pixels of this screen; negative values stay negative.
     */
    fun dpToPx(dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).roundToInt()
}
