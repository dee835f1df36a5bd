package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * One activity document of a lesson, resource or review. translate holds per language "title",
 * "content" and "video"; question holds the practice question as stored (questionType, translate,
 * options).
 */
@IgnoreExtraProperties
data class CardItem(
    var id: String = "",
    var rank: Int = 0,
    var translate: HashMap<String, HashMap<String, String>> = hashMapOf(),
    var question: HashMap<String, Any> = hashMapOf()
)
