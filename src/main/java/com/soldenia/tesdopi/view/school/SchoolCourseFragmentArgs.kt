/*
 * Carries the arguments of a school course screen and converts them to and from an Android Bundle.
 * The sending side builds an instance and calls toBundle, and the receiving side calls fromBundle
 * to rebuild it. Both methods use the same string keys, which equal the property names, so a round
 * trip gives back an equal object. Every argument except userRole is required and must be non-null
 * when read back.
 */
package com.soldenia.tesdopi.view.school

import android.os.Bundle
import androidx.navigation.NavArgs
import kotlin.jvm.JvmStatic

/**
 * userRole has a default but sits between required parameters, so it can be left out only when the
 * later arguments are passed by name.
 */
data class SchoolCourseFragmentArgs(
    val classId: String,
    val className: String,
    val levelCode: String,
    val programCode: String,
    val schoolId: String,
    val subjectId: String,
    val userRole: Int = 0,
    val userStudentId: String,
    val studentUid: String
) : NavArgs {

    /**
     * Writes every property, including userRole when it is 0, so fromBundle never falls back to
     * its default for a bundle made here.
     */
    fun toBundle(): Bundle {
        val bundle = Bundle()
        bundle.putString("classId", classId)
        bundle.putString("className", className)
        bundle.putString("levelCode", levelCode)
        bundle.putString("programCode", programCode)
        bundle.putString("schoolId", schoolId)
        bundle.putString("subjectId", subjectId)
        bundle.putInt("userRole", userRole)
        bundle.putString("userStudentId", userStudentId)
        bundle.putString("studentUid", studentUid)
        return bundle
    }

    companion object {

        /**
         * Lets Java callers write SchoolCourseFragmentArgs.fromBundle(bundle) without naming the
         * companion.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle): SchoolCourseFragmentArgs {
            // Sets the loader the bundle uses to unparcel its contents before any value is read.
            bundle.classLoader = SchoolCourseFragmentArgs::class.java.classLoader

            // Each string argument faces two checks. An absent key throws the "missing"
            // IllegalArgumentException, and a key holding null throws the "non-null" one. For
            // example, classId mapped to null fails here before any later key is examined.
            val classId = if (bundle.containsKey("classId")) {
                bundle.getString("classId") ?: throw IllegalArgumentException("Argument \"classId\" is marked as non-null but was passed a null value.")
            } else throw IllegalArgumentException("Required argument \"classId\" is missing and does not have an android:defaultValue")

            val className = if (bundle.containsKey("className")) {
                bundle.getString("className") ?: throw IllegalArgumentException("Argument \"className\" is marked as non-null but was passed a null value.")
            } else throw IllegalArgumentException("Required argument \"className\" is missing and does not have an android:defaultValue")

            val levelCode = if (bundle.containsKey("levelCode")) {
                bundle.getString("levelCode") ?: throw IllegalArgumentException("Argument \"levelCode\" is marked as non-null but was passed a null value.")
            } else throw IllegalArgumentException("Required argument \"levelCode\" is missing and does not have an android:defaultValue")

            val programCode = if (bundle.containsKey("programCode")) {
                bundle.getString("programCode") ?: throw IllegalArgumentException("Argument \"programCode\" is marked as non-null but was passed a null value.")
            } else throw IllegalArgumentException("Required argument \"programCode\" is missing and does not have an android:defaultValue")

            val schoolId = if (bundle.containsKey("schoolId")) {
                bundle.getString("schoolId") ?: throw IllegalArgumentException("Argument \"schoolId\" is marked as non-null but was passed a null value.")
            } else throw IllegalArgumentException("Required argument \"schoolId\" is missing and does not have an android:defaultValue")

            val subjectId = if (bundle.containsKey("subjectId")) {
                bundle.getString("subjectId") ?: throw IllegalArgumentException("Argument \"subjectId\" is marked as non-null but was passed a null value.")
            } else throw IllegalArgumentException("Required argument \"subjectId\" is missing and does not have an android:defaultValue")

            // This is the only optional argument: an absent key gives 0, the same as the
            // constructor default.
            val userRole = if (bundle.containsKey("userRole")) {
                bundle.getInt("userRole")
            } else 0

            val userStudentId = if (bundle.containsKey("userStudentId")) {
                bundle.getString("userStudentId") ?: throw IllegalArgumentException("Argument \"userStudentId\" is marked as non-null but was passed a null value.")
            } else throw IllegalArgumentException("Required argument \"userStudentId\" is missing and does not have an android:defaultValue")

            val studentUid = if (bundle.containsKey("studentUid")) {
                bundle.getString("studentUid") ?: throw IllegalArgumentException("Argument \"studentUid\" is marked as non-null but was passed a null value.")
            } else throw IllegalArgumentException("Required argument \"studentUid\" is missing and does not have an android:defaultValue")

            // Passes values by position in declaration order, so reordering the constructor
            // parameters means changing this call too.
            return SchoolCourseFragmentArgs(classId, className, levelCode, programCode, schoolId, subjectId, userRole, userStudentId, studentUid)
        }
    }
}
