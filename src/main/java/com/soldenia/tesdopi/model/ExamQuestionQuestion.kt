/*
 * Pairs a question id with its integer weight, both defaulted.
 */
package com.soldenia.tesdopi.model

import java.io.Serializable

data class ExamQuestionQuestion(
		val questionId: String = "",
		val weight: Int = 0
) : Serializable
