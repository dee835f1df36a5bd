/*
 * Reports learning progress and user attributes to Firebase Analytics through the instance fetched
 * when the object is built. logSectionProgress sends one event with identifiers, names and
 * activity counts. The other methods set user properties or the user id, which are not events
 * themselves but are attached to events logged later.
 */
package com.soldenia.tesdopi.repository

import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

class FirebaseAnalytics {
    private val TAG = "FIREBASE_ANALYTICS"
    private var firebaseAnalytics = Firebase.analytics

    companion object {
        const val SAVE_SECTION_PROGRESS = "save_section_progress"
        const val SUBJECT_ID = "subject_id"
        const val SUBJECT_NAME = "subject_name"
        const val COURSE_ID = "course_id"
        const val COURSE_NAME = "course_name"
        const val SECTION_ID = "section_id"
        const val SECTION_NAME = "section_name"
        const val SECTION_PROGRESS = "section_progress"
        const val ACTIVITY_TOTAL = "activity_total"
        const val ACTIVITY_COMPLETED = "activity_completed"
        const val ACTIVITY_REMAINING = "activity_remaining"
        const val GRADE = "grade"
        const val USER_PAYMENT_STATUS = "user_payment_status"
    }

    /**
     * Counts arrive as Doubles, so the progress ratio and the remaining count below are computed
     * without integer truncation.
     */
    fun logSectionProgress(subjectId: String, courseId: String, sectionId: String, subjectName:String, courseName:String, sectionName:String, activityTotal: Double, activityCompleted: Double){
        firebaseAnalytics.logEvent(SAVE_SECTION_PROGRESS) {
            param(SUBJECT_ID, subjectId)
            param(SUBJECT_NAME, subjectName)
            param(COURSE_ID, courseId)
            param(COURSE_NAME, courseName)
            param(SECTION_ID, sectionId)
            param(SECTION_NAME, sectionName)
            // Progress is the completed fraction: 3 completed of 4 total gives 0.75. With
            // activityTotal 0, Double division gives NaN or Infinity instead of throwing.
            param(SECTION_PROGRESS, (activityCompleted/activityTotal).toDouble())
            param(ACTIVITY_TOTAL, activityTotal)
            param(ACTIVITY_COMPLETED, activityCompleted)
            // Remaining is total minus completed, so 4 and 3 give 1.0.
            param(ACTIVITY_REMAINING, activityTotal - activityCompleted)
        }
    }

    fun updateGradeUserProperty(newGrade: Int) {
        // User properties take string values, so the grade is sent as its decimal text; 7 becomes
        // "7".
        firebaseAnalytics.setUserProperty(GRADE, newGrade.toString())
    }

    fun updateUserPaymentStatusUserProperty(newPaymentStatus: String){
        firebaseAnalytics.setUserProperty(USER_PAYMENT_STATUS, newPaymentStatus)
    }

    /**
     * The id may be null and is passed to Firebase unchanged.
     */
    fun setUserId(id: String?) {
        firebaseAnalytics.setUserId(id)
    }
}
