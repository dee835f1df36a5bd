/*
 * Builds the navigation action from the exam subject list to the course screen. It packs subject,
 * subjectId, levelId and userRole into a bundle tied to the action id. The private constructor and
 * private data class mean the action can only be created through the companion factory.
 */
package com.soldenia.tesdopi.view.exam

import android.os.Bundle

import androidx.navigation.NavDirections

import com.soldenia.tesdopi.R

class ExamSubjectFragmentDirections private constructor() {
    private data class ActionExamFragmentToExamCourseFragment(
        val subject: String,
        val subjectId: String,
        val levelId: String,
        val userRole: Int = 0
    ) : NavDirections {
        override val actionId: Int = R.id.action_examFragment_to_examCourseFragment

        /**
         * A new Bundle is built on each read, and its keys must match the names the destination
         * reads.
         */
        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putString("subject", this.subject)
                result.putString("subjectId", this.subjectId)
                result.putString("levelId", this.levelId)
                result.putInt("userRole",this.userRole)
                return result
            }
    }

    companion object {
        /**
         * userRole defaults to 0 when omitted, and data class equality makes two actions with the
         * same values compare equal.
         */
        fun actionExamFragmentToExamCourseFragment(subject: String, subjectId: String, levelId: String, userRole: Int = 0): NavDirections =
            ActionExamFragmentToExamCourseFragment(subject, subjectId, levelId, userRole)
    }
}
