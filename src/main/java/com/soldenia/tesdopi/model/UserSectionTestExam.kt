/*
 * Holds one user's progress on a test exam, mapped to and from Firestore documents.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
data class UserSectionTestExam(
    val coin: Int = 0,
    var id: String = "",
    val lastExamActivityId: String = "",
    var levelId: String = "",
    val subjectId: String = "",
    val testExamId: String = "",
    val topicId: String = "",
    val userId: String = "",
    val questionProgress: Int = 0,
    @JvmField val isTestDone: Boolean = false,
    val testScore: ArrayList<Int> = arrayListOf(),
    val versionCount: Int = 0
) {}
