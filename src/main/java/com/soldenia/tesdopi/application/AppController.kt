/*
 * Sets up app-wide locale handling at process start by passing LocaleHelper a
 * PreferenceLocaleStore built with a Khmer locale.
 */
package com.soldenia.tesdopi.application

import android.app.Application
import com.soldenia.tesdopi.helper.LocaleHelper
import com.soldenia.tesdopi.helper.locale.PreferenceLocaleStore
import java.util.Locale

class AppController : Application() {
    override fun onCreate() {
        super.onCreate()

        val store = PreferenceLocaleStore(this, Locale(LANGUAGE_KHMER))
        LocaleHelper.init(this, store)
    }

    companion object {
        const val LANGUAGE_KHMER = "km"
        const val LANGUAGE_ENGLISH = "en"
    }
}
