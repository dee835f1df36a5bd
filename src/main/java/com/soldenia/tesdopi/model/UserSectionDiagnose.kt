/*
 * Firestore-mapped record of a user's section diagnostics: per-item scores, latest score,
 * completion and retake state, and update time.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

import java.io.Serializable
import java.util.ArrayList

@IgnoreExtraProperties
data class UserSectionDiagnose(
    val diagnoseScore: ArrayList<TestScoreItem>,
    val completedDiagnose: Int,
    val courseId: String,
    val lastDiagnoseScore: Int,
    val levelId: String,
    var id: String,
    @JvmField val isDiagnoseDone: Boolean,
    @JvmField val isRetake: Boolean,
    val lastDiagnoseActivityId: String,
    @ServerTimestamp val lastUpdate: Timestamp?,
    val retakeCount: Int,
    val sectionId: String,
    val type: String,
    val userCourseId: String,
    val userId: String): Serializable {
    constructor(): this(arrayListOf<TestScoreItem>(), 0, "", 0, "","", false, false, "", null,0, "", "", "", "")
}
