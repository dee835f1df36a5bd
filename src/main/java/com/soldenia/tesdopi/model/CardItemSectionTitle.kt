/*
 * Pairs a section number with its title; both default to zero or empty.
 */
package com.soldenia.tesdopi.model

data class CardItemSectionTitle(
    var number: Int = 0,
    var sectionTitle: String = ""
)
