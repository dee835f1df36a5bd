/*
 * Firestore-mapped record of a review's completed count and last activity id, keyed by school,
 * subject, level and topic ids.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties

import java.io.Serializable

/**
 * Document fields with no matching property are skipped during mapping.
 */
@IgnoreExtraProperties
data class UserReview( var id: String,
                      val completedReview: Int,
                      val lastReviewActivityId: String ,
                      val levelId:String,
                      val reviewId: String,
                      val schoolId: String,
                      val subjectId: String,
                      val topicId:String): Serializable {
    constructor(): this( "", 0, "", "", "","", "", "")
}
