/*
 * Shrinks each ViewPager page by its distance from the centre, so the centred page is full size
 * and neighbours look smaller.
 */
package com.soldenia.tesdopi.component.carouselpicker

import android.view.View
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs

class CustomPageTransformer:ViewPager.PageTransformer {

    private var viewPager:ViewPager? = null

    override fun transformPage(view: View, position: Float) {
        if(viewPager == null) {
            viewPager = view.parent as ViewPager
        }

        view.apply {
            // Position 0 gives scale 1 and position 0.5 gives scale 0.5.
            val scale = 1 - abs(position)
            scaleY = scale
            scaleX = scale
        }

    }
}
