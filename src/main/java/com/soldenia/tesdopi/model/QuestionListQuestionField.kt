/*
 * Question id with a nested translate map; the empty constructor gives blank values.
 */
package com.soldenia.tesdopi.model

import java.io.Serializable
import java.util.HashMap

data class QuestionListQuestionField(
    val questionId:String,
    val translate:HashMap<String,HashMap<String,String>>
):Serializable{
    constructor():this("", HashMap())
}
