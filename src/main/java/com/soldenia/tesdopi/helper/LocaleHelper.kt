package com.soldenia.tesdopi.helper

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.soldenia.tesdopi.helper.locale.PreferenceLocaleStore
import java.util.Locale

/**
 * The app-wide language ("km" or "en"), kept by the store and applied to the resources of the
 * application and of the activity that changes it. AppController sets it up with init().
 */
class LocaleHelper private constructor(
    internal val application: Application,
    private val store: PreferenceLocaleStore
) {
    /**
     * Callers read it both as a property and as getLanguage(); the JVM name keeps the two apart.
     */
    @get:JvmName("languageValue")
    val language: String
        get() = store.getLocale().language

    fun getLanguage(): String = language

    fun setLocale(activity: Activity, language: String) {
        val locale = Locale(language)
        store.persistLocale(locale)
        applyLocale(application, locale)
        applyLocale(activity, locale)
    }

    companion object {
        private var instance: LocaleHelper? = null

        fun init(application: Application, store: PreferenceLocaleStore) {
            instance = LocaleHelper(application, store)
            applyLocale(application, store.getLocale())
        }

        fun getInstance(): LocaleHelper =
            checkNotNull(instance) { "LocaleHelper.init() must run first (AppController.onCreate)" }

        private fun applyLocale(context: Context, locale: Locale) {
            val resources = context.resources
            val configuration = Configuration(resources.configuration)
            configuration.setLocale(locale)
            @Suppress("DEPRECATION")
            resources.updateConfiguration(configuration, resources.displayMetrics)
        }
    }
}
