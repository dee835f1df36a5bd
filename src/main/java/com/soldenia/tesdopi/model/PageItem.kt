/*
 * Describes one page: its number, completion flag and card lists.
 */
package com.soldenia.tesdopi.model

import java.util.ArrayList

data class PageItem(
    val pageNumber:Int,
    val isCompleted:Boolean,
    val cardLists:ArrayList<CardItemList>
)
