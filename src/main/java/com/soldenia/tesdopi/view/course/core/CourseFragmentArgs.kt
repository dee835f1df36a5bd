/*
 * Carries the ten navigation arguments for the course screen and converts them to and from an
 * Android Bundle under fixed string keys. toBundle writes every field and picks the Parcelable or
 * Serializable put for levelMap by checking LevelMap's class at run time. fromBundle reads the
 * same keys back and rebuilds the data class. Both methods must use identical keys, so renaming a
 * key in only one of them breaks the round trip.
 */
package com.soldenia.tesdopi.view.course.core

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.soldenia.tesdopi.model.LevelMap
import java.io.Serializable

/**
 * Every field except levelMap is non-null, and userRole is the only one with a default; fromBundle
 * applies that same 0 when the key is absent.
 */
data class CourseFragmentArgs(
    val subject: String,
    val subjectId: String,
    val levelId: String,
    val schoolId: String,
    val programId: String,
    val levelMap: LevelMap?,
    val classroomId: String,
    val userRole: Int = 0,
    val userStudentId: String,
    val studentUid: String
) : NavArgs {

    /**
     * Each field is stored under a key equal to its property name; a null levelMap is still put
     * under its key, so fromBundle finds the key present.
     */
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("subject", this.subject)
        result.putString("subjectId", this.subjectId)
        result.putString("levelId", this.levelId)
        result.putString("schoolId", this.schoolId)
        result.putString("programId", this.programId)
        // The Parcelable test runs first, so a LevelMap implementing both interfaces is written
        // with putParcelable; the cast to a nullable type lets a null levelMap through.
        if (Parcelable::class.java.isAssignableFrom(LevelMap::class.java)) {
            result.putParcelable("levelMap", this.levelMap as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(LevelMap::class.java)) {
            result.putSerializable("levelMap", this.levelMap as Serializable?)
        } else {
            // Reached only when LevelMap implements neither interface, in which case every call
            // throws and the partly filled Bundle is never returned.
            throw UnsupportedOperationException(LevelMap::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
        }
        result.putString("classroomId", this.classroomId)
        result.putInt("userRole", this.userRole)
        result.putString("userStudentId", this.userStudentId)
        result.putString("studentUid", this.studentUid)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): CourseFragmentArgs {
            // Setting the class loader before any read lets a Parcelable levelMap be unmarshalled
            // with this app's classes.
            bundle.classLoader = CourseFragmentArgs::class.java.classLoader
            // Each required String gets two checks: a missing key and a key holding null both
            // throw IllegalArgumentException with different messages, while an empty string passes
            // both.
            val subject: String = if (bundle.containsKey("subject")) {
                bundle.getString("subject") ?: throw IllegalArgumentException("Argument \"subject\" is marked as non-null but was passed a null value.")
            } else {
                throw IllegalArgumentException("Required argument \"subject\" is missing and does not have an android:defaultValue")
            }
            val subjectId: String = if (bundle.containsKey("subjectId")) {
                bundle.getString("subjectId") ?: throw IllegalArgumentException("Argument \"subjectId\" is marked as non-null but was passed a null value.")
            } else {
                throw IllegalArgumentException("Required argument \"subjectId\" is missing and does not have an android:defaultValue")
            }
            val levelId: String = if (bundle.containsKey("levelId")) {
                bundle.getString("levelId") ?: throw IllegalArgumentException("Argument \"levelId\" is marked as non-null but was passed a null value.")
            } else {
                throw IllegalArgumentException("Required argument \"levelId\" is missing and does not have an android:defaultValue")
            }

            val schoolId: String = if (bundle.containsKey("schoolId")) {
                bundle.getString("schoolId") ?: throw IllegalArgumentException("Argument \"schoolId\" is marked as non-null but was passed a null value.")
            } else {
                throw IllegalArgumentException("Required argument \"schoolId\" is missing and does not have an android:defaultValue")
            }

            val programId: String = if (bundle.containsKey("programId")) {
                bundle.getString("programId") ?: throw IllegalArgumentException("Argument \"programId\" is marked as non-null but was passed a null value.")
            } else {
                throw IllegalArgumentException("Required argument \"programId\" is missing and does not have an android:defaultValue")
            }

            // The levelMap key must be present but may hold null, which the nullable cast accepts;
            // a stored value of another type throws ClassCastException.
            val levelMap: LevelMap? = if (bundle.containsKey("levelMap")) {
                if (Parcelable::class.java.isAssignableFrom(LevelMap::class.java) || Serializable::class.java.isAssignableFrom(LevelMap::class.java)) {
                    bundle.get("levelMap") as LevelMap?
                } else {
                    throw UnsupportedOperationException(LevelMap::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"levelMap\" is missing and does not have an android:defaultValue")
            }

            val classroomId: String = if (bundle.containsKey("classroomId")) {
                bundle.getString("classroomId") ?: throw IllegalArgumentException("Argument \"classroomId\" is marked as non-null but was passed a null value.")
            } else {
                throw IllegalArgumentException("Required argument \"classroomId\" is missing and does not have an android:defaultValue")
            }

            // A missing userRole is not an error and yields 0, matching the constructor default.
            val userRole: Int = if (bundle.containsKey("userRole")) bundle.getInt("userRole") else 0

            val userStudentId: String = if (bundle.containsKey("userStudentId")) {
                bundle.getString("userStudentId") ?: throw IllegalArgumentException("Argument \"userStudentId\" is marked as non-null but was passed a null value.")
            } else {
                throw IllegalArgumentException("Required argument \"userStudentId\" is missing and does not have an android:defaultValue")
            }
            val studentUid: String = if (bundle.containsKey("studentUid")) {
                bundle.getString("studentUid") ?: throw IllegalArgumentException("Argument \"studentUid\" is marked as non-null but was passed a null value.")
            } else {
                throw IllegalArgumentException("Required argument \"studentUid\" is missing and does not have an android:defaultValue")
            }
            // Values are passed positionally in declaration order, so adding or reordering a field
            // also touches this call, toBundle and the constructor.
            return CourseFragmentArgs(subject, subjectId, levelId, schoolId, programId, levelMap, classroomId, userRole, userStudentId, studentUid)
        }
    }
}
