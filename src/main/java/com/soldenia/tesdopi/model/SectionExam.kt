/*
 * Holds one exam section mapped from a Firestore document; defaults on every property give the
 * no-argument constructor the mapper needs.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties
import java.util.HashMap

@IgnoreExtraProperties
data class SectionExam(
    var id: String = "",
    var testSemesterId: String = "",
    var levelId: String = "",
    val libTestId: String = "",
    val libSolutionId: String = "",
    var subjectId: String = "",
    var topicId: String = "",
    val color: String = "",
    val rank: Int = 0,
    val totalScore: Int = 0,
    val questionNumber: Int = 0,
    val duration: Int = 0,
    @JvmField val isPremium: Boolean = false,
    val subject: HashMap<String, HashMap<String, String>> = hashMapOf(),
    val level: HashMap<String, HashMap<String, String>> = hashMapOf(),
    val translate: HashMap<String, HashMap<String, String>> = hashMapOf()
)
