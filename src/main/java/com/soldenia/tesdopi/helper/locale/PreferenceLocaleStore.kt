package com.soldenia.tesdopi.helper.locale

import android.content.Context
import com.soldenia.tesdopi.config.Constant
import java.util.Locale

/**
 * Keeps the app's language in the SP_SETTING preferences under SETTING_LANGUAGE, the key the
 * launcher reads. Until a language is saved, defaultLocale is the answer.
 */
class PreferenceLocaleStore(context: Context, private val defaultLocale: Locale) {
    private val preferences =
        context.getSharedPreferences(Constant.SHARED_PREFERENCES_SETTING, Context.MODE_PRIVATE)

    fun getLocale(): Locale =
        preferences.getString(Constant.SETTING_LANGUAGE, null)?.let { Locale(it) } ?: defaultLocale

    fun persistLocale(locale: Locale) {
        preferences.edit().putString(Constant.SETTING_LANGUAGE, locale.language).apply()
    }
}
