/*
 * Firestore model of a user's input for one exam question. As a data class, its equality and
 * copies cover all twelve fields, and the empty constructor serves the mapper.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties

import java.io.Serializable

@IgnoreExtraProperties
data class UserExamQuestionInput(
        var id: String,
        val inputOption: String,
        @JvmField val isParent: Boolean,
        @JvmField val isParentDone: Boolean,
        @JvmField val isSelectOption: Boolean,
        val matchOptionIndex: Int,
        val questionId: String,
        val testExamId: String,
        val testQuestionId: String,
        val type: String,
        val userId: String,
        val versionCount: Int) : Serializable {
    constructor() : this("", "", false, false, false, -1, "", "","","","",0)
}
