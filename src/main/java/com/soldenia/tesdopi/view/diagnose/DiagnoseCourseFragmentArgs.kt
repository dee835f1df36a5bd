/*
 * Carries the arguments of the diagnose course screen as a navigation NavArgs value and converts
 * them to and from a Bundle under fixed keys. toBundle and fromBundle use the same key names, so a
 * bundle written by one is read back by the other into an equal object. The five string arguments
 * are required and non-null, levelMap is optional and defaults to null, and userRole defaults to 0
 * when absent.
 */
package com.soldenia.tesdopi.view.diagnose

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavArgs

import com.soldenia.tesdopi.model.LevelMap

import java.io.Serializable

import kotlin.jvm.JvmStatic

data class DiagnoseCourseFragmentArgs(
    val subject: String,
    val subjectId: String,
    val levelId: String,
    val levelMap: LevelMap? = null,
    val schoolId: String,
    val programId: String,
    val userRole: Int = 0
) : NavArgs {
    /**
     * Writes each argument under its property name; levelMap is stored through whichever of
     * Parcelable or Serializable LevelMap implements, with Parcelable checked first.
     */
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("subject", this.subject)
        result.putString("subjectId", this.subjectId)
        result.putString("levelId", this.levelId)
        // If LevelMap implements neither interface, no levelMap entry is written, and fromBundle
        // later yields null for it.
        if (Parcelable::class.java.isAssignableFrom(LevelMap::class.java)) {
            result.putParcelable("levelMap", this.levelMap as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(LevelMap::class.java)) {
            result.putSerializable("levelMap", this.levelMap as Serializable?)
        }
        result.putString("schoolId", this.schoolId)
        result.putString("programId", this.programId)
        result.putInt("userRole", this.userRole)
        return result
    }

    companion object {
        /**
         * Reads each key in turn and throws IllegalArgumentException on the first required string
         * that is missing or stored as null, so a bundle lacking both subject and levelId reports
         * subject.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle): DiagnoseCourseFragmentArgs {
            // Setting the class loader lets the bundle unmarshal a Parcelable or Serializable
            // LevelMap using this app's classes.
            bundle.classLoader = DiagnoseCourseFragmentArgs::class.java.classLoader
            val __subject : String
            if (bundle.containsKey("subject")) {
                // A key that is present with a null value gets a different message from an absent
                // key, which keeps the two failures apart.
                __subject = bundle.getString("subject")
                    ?: throw IllegalArgumentException("Argument \"subject\" is marked as non-null but was passed a null value.")
            } else {
                throw IllegalArgumentException("Required argument \"subject\" is missing and does not have an android:defaultValue");
            }
            val __subjectId : String
            if (bundle.containsKey("subjectId")) {
                __subjectId = bundle.getString("subjectId")
                    ?: throw IllegalArgumentException("Argument \"subjectId\" is marked as non-null but was passed a null value.")
            } else {
                throw IllegalArgumentException("Required argument \"subjectId\" is missing and does not have an android:defaultValue");
            }
            val __levelId : String
            if (bundle.containsKey("levelId")) {
                __levelId = bundle.getString("levelId")
                    ?: throw IllegalArgumentException("Argument \"levelId\" is marked as non-null but was passed a null value.")
            } else {
                throw IllegalArgumentException("Required argument \"levelId\" is missing and does not have an android:defaultValue");
            }
            val __levelMap : LevelMap?
            if (bundle.containsKey("levelMap")) {
                if (Parcelable::class.java.isAssignableFrom(LevelMap::class.java) ||
                    Serializable::class.java.isAssignableFrom(LevelMap::class.java)) {
                    // A value under levelMap that is not a LevelMap fails this cast with
                    // ClassCastException.
                    __levelMap = bundle.get("levelMap") as LevelMap?
                } else {
                    // Reached only when the key exists but LevelMap implements neither interface.
                    throw UnsupportedOperationException(LevelMap::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
            } else {
                __levelMap = null
            }
            val __schoolId : String
            if (bundle.containsKey("schoolId")) {
                __schoolId = bundle.getString("schoolId")
                    ?: throw IllegalArgumentException("Argument \"schoolId\" is marked as non-null but was passed a null value.")
            } else {
                throw IllegalArgumentException("Required argument \"schoolId\" is missing and does not have an android:defaultValue");
            }
            val __programId : String
            if (bundle.containsKey("programId")) {
                __programId = bundle.getString("programId")
                    ?: throw IllegalArgumentException("Argument \"programId\" is marked as non-null but was passed a null value.")
            } else {
                throw IllegalArgumentException("Required argument \"programId\" is missing and does not have an android:defaultValue");
            }
            val __userRole : Int
            if (bundle.containsKey("userRole")) {
                __userRole = bundle.getInt("userRole")
            } else {
                // An absent userRole falls back to 0, the same default as the constructor.
                __userRole = 0
            }
            // The positional order here must match the constructor's parameter order.
            return DiagnoseCourseFragmentArgs(__subject, __subjectId, __levelId, __levelMap,
                    __schoolId, __programId, __userRole)
        }
    }
}
