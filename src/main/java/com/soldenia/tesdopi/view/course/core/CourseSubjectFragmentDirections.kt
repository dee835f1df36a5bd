/*
 * Builds the navigation action that moves from the course-subject screen to the course screen,
 * carrying a subject, its ids, an optional LevelMap, a user role and student identifiers. The
 * outer class has a private constructor, so the companion factory is the only way to obtain the
 * action. The factory wraps the values in a private data class that implements NavDirections. The
 * Navigation library reads actionId to pick the destination and reads arguments to get a Bundle
 * built from the stored fields.
 */
package com.soldenia.tesdopi.view.course.core

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.model.LevelMap
import java.io.Serializable

class CourseSubjectFragmentDirections private constructor() {
    private data class ActionCourseSubjectFragmentToCourseFragment(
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
    ) : NavDirections {
        override val actionId: Int = R.id.action_courseSubjectFragment_to_courseFragment

        /**
         * Because this is a getter, each read builds a new Bundle. The keys written here are the
         * names the receiving screen must use to read the values back.
         */
        override val arguments: Bundle get() {
            val result = Bundle()
            result.putString("subject", this.subject)
            result.putString("subjectId", this.subjectId)
            result.putString("levelId", this.levelId)
            result.putString("schoolId", this.schoolId)
            result.putString("programId", this.programId)
            // The check looks at the LevelMap class, not the value, so a null levelMap is still
            // written under its key as null. Parcelable is tried first, so a type that implements
            // both interfaces is parcelled.
            if (Parcelable::class.java.isAssignableFrom(LevelMap::class.java)) {
                result.putParcelable("levelMap", this.levelMap as Parcelable?)
            } else if (Serializable::class.java.isAssignableFrom(LevelMap::class.java)) {
                result.putSerializable("levelMap", this.levelMap as Serializable?)
            } else {
                // Reached only when LevelMap implements neither interface; every read of arguments
                // then throws, whatever levelMap holds.
                throw UnsupportedOperationException(LevelMap::class.java.name +
                        " must implement Parcelable or Serializable or must be an Enum.")
            }

            result.putString("classroomId", this.classroomId)
            // Written as an Int, not a string; it is 0 when the caller omits it.
            result.putInt("userRole", this.userRole)
            result.putString("userStudentId", this.userStudentId)
            result.putString("studentUid", this.studentUid)
            return result
        }
    }

    companion object {
        /**
         * Because userRole has a default and sits mid-list, a caller that omits it must pass the
         * later arguments by name.
         */
        fun actionCourseSubjectFragmentToCourseFragment(
            subject: String,
            subjectId: String,
            levelId: String,
            schoolId: String,
            programId: String,
            levelMap: LevelMap?,
            classroomId: String,
            userRole: Int = 0,
            userStudentId: String,
            studentUid: String
        ): NavDirections = ActionCourseSubjectFragmentToCourseFragment(
            subject,
            subjectId,
            levelId,
            schoolId,
            programId,
            levelMap,
            classroomId,
            userRole,
            userStudentId,
            studentUid
        )
    }
}
