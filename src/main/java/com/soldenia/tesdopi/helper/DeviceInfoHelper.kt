package com.soldenia.tesdopi.helper

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.provider.Settings
import androidx.core.content.pm.PackageInfoCompat
import com.soldenia.tesdopi.config.Constant
import java.util.UUID

/**
 * Facts about the device and the installed app, for device records, login logs and the update
 * check.
 */
class DeviceInfoHelper {

    fun platform(): String = Constant.FV_ANDROID

    fun osVersion(): String = Build.VERSION.RELEASE

    fun deviceModel(): String = Build.MODEL

    fun deviceManufacturer(): String = Build.MANUFACTURER

    /**
     * The device's language named in itself, e.g. "ខ្មែរ" for Khmer, whatever the app language is.
     */
    fun deviceLanguage(): String {
        val locale = Resources.getSystem().configuration.locales[0]
        return locale.getDisplayLanguage(locale)
    }

    fun appLanguage(): String = LocaleHelper.getInstance().language

    fun appVersionCode(): String = appVersionCodeAsInt().toString()

    fun appVersionName(): String = packageInfo().versionName ?: ""

    fun appVersionCodeAsInt(): Int = PackageInfoCompat.getLongVersionCode(packageInfo()).toInt()

    /**
     * ANDROID_ID, or where the system gives none an id made from the build fingerprint. Either one
     * stays the same across launches and holds no slash, so it can name a document.
     */
    fun deviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: UUID.nameUUIDFromBytes(Build.FINGERPRINT.toByteArray()).toString()

    private fun packageInfo() = LocaleHelper.getInstance().application.let {
        it.packageManager.getPackageInfo(it.packageName, 0)
    }
}
