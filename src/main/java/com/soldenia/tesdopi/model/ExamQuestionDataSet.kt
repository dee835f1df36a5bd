/*
 * Pairs an untyped question list with a string-keyed map of sub-questions.
 */
package com.soldenia.tesdopi.model

import java.io.Serializable

data class ExamQuestionDataSet(
        val questionList: MutableList<Any> = mutableListOf(),
        val subQuestionMap: MutableMap<String, ExamQuestion> = mutableMapOf()
) : Serializable
