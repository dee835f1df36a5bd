/*
 * Firestore model of a review section; all properties have defaults for no-argument construction,
 * and extra document fields are ignored.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties
import java.util.HashMap

@IgnoreExtraProperties
data class SectionReview(
    var id: String = "",
    val code: String = "",
    val color: String = "",
    val icon: String = "",
    val iconType: String = "",
    val levelId: String = "",
    val subjectId: String = "",
    val topicId: String = "",
    val image: String = "",
    val imageType: String = "",
    val comingSoon: Int = 0,
    val rank: Int = 0,
    val status: Int = 0,
    val translate: HashMap<String, HashMap<String, String>> = HashMap()
)
