package com.soldenia.tesdopi.helper.pageTransformer

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs

private const val MIN_SCALE = 0.75f

/**
 * The outgoing page fades and shrinks in place while the incoming page slides over it.
 */
class DepthPageTransformer : ViewPager2.PageTransformer {
    override fun transformPage(view: View, position: Float) {
        view.apply {
            when {
                // Off-screen to the left or right.
                position < -1 || position > 1 -> alpha = 0f
                // The page moving left (or settled) slides as usual.
                position <= 0 -> {
                    alpha = 1f
                    translationX = 0f
                    translationZ = 0f
                    scaleX = 1f
                    scaleY = 1f
                }
                // The page on the right stays in place below, fading and shrinking.
                else -> {
                    alpha = 1 - position
                    translationX = width * -position
                    translationZ = -1f
                    val scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - abs(position))
                    scaleX = scaleFactor
                    scaleY = scaleFactor
                }
            }
        }
    }
}
