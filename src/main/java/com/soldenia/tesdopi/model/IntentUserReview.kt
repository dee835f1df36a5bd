/*
 * Mutable Serializable holder of review identifiers and progress, with every field starting empty,
 * zero or false.
 */
package com.soldenia.tesdopi.model

import java.io.Serializable

class IntentUserReview: Serializable {
    var schoolId = ""
    var topicId = ""
    var levelId = ""
    var subjectId = ""
    var reviewId = ""
    var lastReviewActivityId = ""

    var completedReview = 0
    var isOldUserReview = false
}
