/*
 * Firestore record linking a user, an exam and a question; every property has a default, which
 * gives the no-argument constructor Firestore deserialization needs.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties
import java.io.Serializable

@IgnoreExtraProperties
data class UserExamQuestionLink(
    var id: String = "",
    @JvmField val isParent: Boolean = false,
    @JvmField val isParentDone: Boolean = false,
    @JvmField val isSelectOption: Boolean = false,
    val questionId: String = "",
    val testExamId: String = "",
    val testQuestionId: String = "",
    val type: String = "",
    val userId: String = "",
    val versionCount: Int = 0
) : Serializable
