package com.soldenia.tesdopi.model

/**
 * The activity title per language.
 */
data class CardItemActivityTitle(
    var activityTitle: HashMap<String, String> = hashMapOf()
)
