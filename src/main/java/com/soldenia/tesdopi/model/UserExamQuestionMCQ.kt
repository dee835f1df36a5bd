/*
 * Firestore record of a user's multiple-choice answer; because every property has a default,
 * Firestore can build it through a no-argument constructor.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties
import java.io.Serializable
import java.util.HashMap

@IgnoreExtraProperties
data class UserExamQuestionMCQ(
    var id: String = "",
    @JvmField val isCorrect: Boolean = false,
    @JvmField val isParent: Boolean = false,
    @JvmField val isParentDone: Boolean = false,
    @JvmField val isSelectOption: Boolean = false,
    val questionId: String = "",
    val selectOption: HashMap<String, HashMap<String, HashMap<String, String>>> = hashMapOf(),
    val selectOptionIndex: Int = -1,
    val testExamId: String = "",
    val testQuestionId: String = "",
    val type: String = "",
    val userId: String = "",
    val versionCount: Int = 0
) : Serializable
