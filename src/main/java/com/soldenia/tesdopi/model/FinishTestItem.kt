/*
 * Bundles a finished test's score items, user course and section ids, and retake details.
 */
package com.soldenia.tesdopi.model

import java.io.Serializable

/**
 * retakeMap is a HashSet, so a repeated id is stored once.
 */
data class FinishTestItem(
        var testScore: ArrayList<TestScoreItem> = arrayListOf(),
        @JvmField var userCourseId: String = "",
        var userSectionId: String = "",
        var retakeCount: Int = 0,
        var retakeMap: HashSet<String> = hashSetOf(),
        var flowType: Int = 0
) : Serializable
