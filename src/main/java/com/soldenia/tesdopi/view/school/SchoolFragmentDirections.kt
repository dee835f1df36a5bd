/*
 * Builds the navigation actions that leave the school screen, each pairing a destination action id
 * with a Bundle of arguments. Callers use only the companion factories. These wrap their
 * parameters in private data classes that implement NavDirections, and the navigation component
 * reads actionId and arguments from the object returned. Arguments are packed lazily, so each read
 * builds a fresh Bundle from the stored values.
 */
package com.soldenia.tesdopi.view.school

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.model.StringHashSet
import java.io.Serializable

/**
 * The private constructor keeps the class from being instantiated, so only companion members are
 * reachable.
 */
class SchoolFragmentDirections private constructor() {
    /**
     * As a data class, two instances holding equal sets compare equal and hash alike.
     */
    private data class ActionSchoolFragmentToSchoolLoginFragment(val studentUidSet: StringHashSet) : NavDirections {
        override val actionId = R.id.action_schoolFragment_to_schoolLoginFragment
        /**
         * The getter runs on every access and creates a new Bundle each time instead of caching
         * one.
         */
        override val arguments: Bundle get() {
            val __result = Bundle()
            // Parcelable is tested before Serializable, so a type implementing both is stored as a
            // Parcelable. The test is on the class rather than the instance, so every call takes
            // the same branch.
            if (Parcelable::class.java.isAssignableFrom(StringHashSet::class.java)) {
                __result.putParcelable("studentUidSet", studentUidSet as Parcelable)
            } else if (Serializable::class.java.isAssignableFrom(StringHashSet::class.java)) {
                __result.putSerializable("studentUidSet", studentUidSet as Serializable)
            } else {
                // The exception is raised only when arguments is read, not when the direction is
                // created.
                throw UnsupportedOperationException(StringHashSet::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
            }
            return __result
        }
    }

    private data class ActionSchoolFragmentToSchoolCourseFragment(
        val classId: String,
        val className: String,
        val levelCode: String,
        val programCode: String,
        val schoolId: String,
        val subjectId: String,
        val userRole: Int = 0,
        val userStudentId: String,
        val studentUid: String
    ) : NavDirections {
        override val actionId = R.id.action_schoolFragment_to_schoolCourseFragment
        override val arguments: Bundle get() {
            val __result = Bundle()
            // The keys are the literal parameter names. All the values are non-null types, so
            // every key is always present.
            __result.putString("classId", classId)
            __result.putString("className", className)
            __result.putString("levelCode", levelCode)
            __result.putString("programCode", programCode)
            __result.putString("schoolId", schoolId)
            __result.putString("subjectId", subjectId)
            __result.putInt("userRole", userRole)
            __result.putString("userStudentId", userStudentId)
            __result.putString("studentUid", studentUid)
            return __result
        }
    }

    /**
     * This has the same shape as the course action, but drops subjectId and userStudentId and adds
     * studentName.
     */
    private data class ActionSchoolFragmentToStudyReportFragment(
        val classId: String,
        val className: String,
        val levelCode: String,
        val programCode: String,
        val schoolId: String,
        val userRole: Int = 0,
        val studentName: String,
        val studentUid: String
    ) : NavDirections {
        override val actionId = R.id.action_schoolFragment_to_studyReportFragment
        override val arguments: Bundle get() {
            val __result = Bundle()
            __result.putString("classId", classId)
            __result.putString("className", className)
            __result.putString("levelCode", levelCode)
            __result.putString("programCode", programCode)
            __result.putString("schoolId", schoolId)
            __result.putInt("userRole", userRole)
            __result.putString("studentName", studentName)
            __result.putString("studentUid", studentUid)
            return __result
        }
    }

    companion object {
        fun actionSchoolFragmentToSchoolLoginFragment(studentUidSet: StringHashSet): NavDirections =
            ActionSchoolFragmentToSchoolLoginFragment(studentUidSet)

        /**
         * userRole has a default but is followed by required parameters, so omitting it needs
         * named arguments. For example, naming every other argument leaves userRole as 0 in the
         * Bundle.
         */
        fun actionSchoolFragmentToSchoolCourseFragment(
            classId: String,
            className: String,
            levelCode: String,
            programCode: String,
            schoolId: String,
            subjectId: String,
            userRole: Int = 0,
            userStudentId: String,
            studentUid: String
        ): NavDirections = ActionSchoolFragmentToSchoolCourseFragment(
            classId,
            className,
            levelCode,
            programCode,
            schoolId,
            subjectId,
            userRole,
            userStudentId,
            studentUid
        )

        /**
         * The factory always passes userRole explicitly, so the data class's own default is never
         * used from here.
         */
        fun actionSchoolFragmentToStudyReportFragment(
            classId: String,
            className: String,
            levelCode: String,
            programCode: String,
            schoolId: String,
            userRole: Int = 0,
            studentName: String,
            studentUid: String
        ): NavDirections = ActionSchoolFragmentToStudyReportFragment(classId, className, levelCode, programCode, schoolId, userRole, studentName, studentUid)
    }
}
