/*
 * Holds a question's answer options, its type label and nested translation maps, defaulting to
 * empty for Firestore.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties

import java.io.Serializable

@IgnoreExtraProperties
data class TestQuestionField(
    var option: ArrayList<QuestionOptionItem> = arrayListOf(),
    val questionType: String = "",
    val translate: HashMap<String, HashMap<String, String>> = hashMapOf()
) : Serializable
