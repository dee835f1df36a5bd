/*
 * Holds one user's progress on a section lesson as read from and written to Firestore, and
 * implements Serializable so the whole object can be passed as one value.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.IgnoreExtraProperties
import java.io.Serializable

@IgnoreExtraProperties
data class UserSectionLesson(
    val classId: String = "",
    val completedLearn: Int = 0,
    val competencyScore: ArrayList<TestScoreItem> = arrayListOf(),
    val courseId: String = "",
    var id: String = "",
    @JvmField val isCompetencyDone: Boolean = false,
    @JvmField val isEnableChild: Boolean = false,
    @JvmField var isLearnDone: Boolean = false,
    @JvmField val isRetake: Boolean = false,
    val lastCompetencyActivityId: String = "",
    val lastCompetencyScore: Int =0,
    val lastLearnActivityId: String = "",
    val lastUpdate: Timestamp? = null,
    val levelCode: String = "",
    val levelId: String = "",
    val programCode: String = "",
    val programId: String = "",
    val retakeCount: Int =0,
    val sectionId: String = "",
    val type: String = "",
    val userCourseId: String = "",
    val userId: String = ""
) : Serializable {}
