package com.soldenia.tesdopi.helper

import android.content.Context

object ThemeHelper {
    /**
     * The app's theme, the one the manifest gives the application.
     */
    fun getTheme(context: Context): Int = context.applicationInfo.theme
}
