package com.soldenia.tesdopi.helper

import android.content.res.Resources

class StatusBarHeight(private val resources: Resources) {
    /**
     * The system status bar height in pixels, 0 when the system does not define it.
     */
    fun statusBarHeight(): Int {
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }
}
