package com.soldenia.tesdopi.model

/**
 * The content text per language; it may hold KaTeX math.
 */
data class CardItemContent(
    var contents: HashMap<String, String> = hashMapOf()
)
