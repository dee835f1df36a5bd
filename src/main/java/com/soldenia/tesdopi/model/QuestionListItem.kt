/*
 * List entry wrapping a question field and rank; coin and score are fixed at 1, outside the
 * constructor.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties

import java.io.Serializable

@IgnoreExtraProperties
data class QuestionListItem(
    var id:String,
    val question:QuestionListQuestionField,
    var rank:Int
):Serializable{
    val coin = 1
    val score = 1
    constructor():this("", QuestionListQuestionField(),0)
}
