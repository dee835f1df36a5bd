/*
 * Carries the phone number argument for the confirm-code screen, writing it to a Bundle under
 * "phone_number" and reading it back, so fromBundle is the inverse of toBundle.
 */
package com.soldenia.tesdopi.view.auth

import android.os.Bundle
import androidx.navigation.NavArgs

data class ConfirmCodeFragmentArgs(
    val phoneNumber: String
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("phone_number", this.phoneNumber)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ConfirmCodeFragmentArgs {
            bundle.classLoader = ConfirmCodeFragmentArgs::class.java.classLoader
            val phoneNumber : String
            // A missing key and a key mapped to null both end in IllegalArgumentException, so the
            // result always holds a non-null phone number.
            if (bundle.containsKey("phone_number")) {
                phoneNumber = bundle.getString("phone_number")
                    ?: throw IllegalArgumentException("Argument \"phone_number\" is marked as non-null but was passed a null value.")
            } else {
                throw IllegalArgumentException("Required argument \"phone_number\" is missing and does not have an android:defaultValue")
            }
            return ConfirmCodeFragmentArgs(phoneNumber)
        }
    }
}
