/*
 * Carries the one required navigation argument, the avatar name, between a Bundle and a typed
 * object. fromBundle rejects a missing or null value with IllegalArgumentException, and toBundle
 * writes the value back under the same key.
 */
package com.soldenia.tesdopi.view.auth

import android.os.Bundle
import androidx.navigation.NavArgs

data class RegisterFragmentArgs(
    val avatarName: String
) : NavArgs {
    fun toBundle() = Bundle().apply {
        putString("avatarName", this@RegisterFragmentArgs.avatarName)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): RegisterFragmentArgs {
            // Sets the class loader before reading, so the bundle unparcels with this app's
            // classes.
            bundle.classLoader = RegisterFragmentArgs::class.java.classLoader
            val __avatarName : String?
            if (bundle.containsKey("avatarName")) {
                __avatarName = bundle.getString("avatarName")
                if (__avatarName == null) {
                    throw IllegalArgumentException("Argument \"avatarName\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"avatarName\" is missing and does not have an android:defaultValue")
            }
            return RegisterFragmentArgs(__avatarName)
        }
    }
}
