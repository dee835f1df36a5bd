/*
 * Reads and writes the levelId navigation argument, and because toBundle and fromBundle use the
 * same key, either one round-trips the other.
 */
package com.soldenia.tesdopi.view.exam

import android.os.Bundle

import androidx.navigation.NavArgs

import kotlin.jvm.JvmStatic

data class ExamSubjectFragmentArgs(
    val levelId: String
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("levelId", this.levelId)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ExamSubjectFragmentArgs {
            // Sets the class loader before any read so the bundle unmarshals its contents with the
            // app's loader.
            bundle.classLoader = ExamSubjectFragmentArgs::class.java.classLoader
            val __levelId : String?
            if (bundle.containsKey("levelId")) {
                __levelId = bundle.getString("levelId")
                if (__levelId == null) {
                    throw IllegalArgumentException("Argument \"levelId\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"levelId\" is missing and does not have an android:defaultValue")
            }
            return ExamSubjectFragmentArgs(__levelId)
        }
    }
}
