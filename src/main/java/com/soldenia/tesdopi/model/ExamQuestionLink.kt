/*
 * Describes one linked exam question: its rank, score, status, sub-question weights and per-key
 * translations. Every field has a default, so a no-argument constructor exists.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties
import java.io.Serializable

@IgnoreExtraProperties
data class ExamQuestionLink (
	var id: String = "",
	val index: Int = 0,
	@JvmField val isParent: Boolean = true,
	val parentId: String = "",
	val questionId: String = "",
	val questions: ArrayList<ExamQuestionQuestion> = arrayListOf(),
	val rank: Int = 0,
	val score: Int = 0,
	val status: Int = 0,
	val testExamId: String = "",
	val translate: HashMap<String, HashMap<String, String>> = hashMapOf(),
	val type: String = ""
): Serializable
