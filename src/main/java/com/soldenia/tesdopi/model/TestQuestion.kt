/*
 * Maps one Firestore test question with its ids, rank, options and translations; document fields
 * with no matching property are ignored.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties

import java.io.Serializable

@IgnoreExtraProperties
data class TestQuestion(
    val competencyId: String = "",
    val courseId: String = "",
    var id: String = "",
    val question: TestQuestionField = TestQuestionField(),
    val questionId: String = "",
    var rank: Int = 0,
    val sectionId: String = "",
    val testCompetencyId: String = "",
    val translate: HashMap<String, HashMap<String, String>>? = hashMapOf(),
    val type: String = "",
) : Serializable {
    /**
     * Body properties are left out of the data class's equals, hashCode, toString and copy.
     */
    val coin: Int = 1
    val score: Int = 1
}
