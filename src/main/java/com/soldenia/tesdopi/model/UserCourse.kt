/*
 * Firestore model of a user's progress in one course, with a no-argument constructor for the
 * mapper and a multi-line text summary.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties

import java.io.Serializable

@IgnoreExtraProperties
class UserCourse(val completedLearn: Int,
                 val courseId: String,
                 var id: String,
                 val masteryScore: Int,
                 val userId: String) :Serializable {
    constructor() : this(0,"","",0,"")

    fun getUserCourse(): String
    {
        // Labels completedLearn as activityProgress and leaves out id and masteryScore.
        return "\n activityProgress: " + completedLearn +
               "\n courseId:         " + courseId + "\n userId:           " + userId +
               "\n"
    }
}
