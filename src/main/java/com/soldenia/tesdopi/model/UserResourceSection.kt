/*
 * Firestore-mapped record linking a user, course and section to a completed-resource count and
 * last activity id.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties

import java.io.Serializable

@IgnoreExtraProperties
data class UserResourceSection(
    val completedResource: Int,
    val courseId: String,
    var id: String,
    val lastResourceActivityId: String,
    val sectionId: String,
    val type: String,
    val userCourseId: String,
    val userId: String,

    ):Serializable{
    /**
     * Firestore's toObject needs this no-arg constructor.
     */
    constructor(): this(0, "", "", "", "", "", "", "")
}
