/*
 * Pairs a subject with mutable counters for completed learning and mastery score against their
 * totals.
 */
package com.soldenia.tesdopi.model

import java.io.Serializable

data class SubjectProgress(
    val subject : Subject = Subject(),
    var completedLearn : Int = 0,
    var masteryScore : Int = 0,
    var totalLearn : Int = 0,
    var totalMastery : Int = 0,
) : Serializable
