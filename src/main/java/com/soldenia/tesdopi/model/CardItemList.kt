/*
 * Groups an untyped list of card entries with an id, type and rank.
 */
package com.soldenia.tesdopi.model

data class CardItemList(
    val cardList: ArrayList<Any?> = arrayListOf(),
    var id: String = "",
    var type: String = "",
    var rank: Int = 0
)
