/*
 * Serializable pairing of a level id with its course list.
 */
package com.soldenia.tesdopi.model

import java.io.Serializable

data class ReviewGroup(
    val levelId: String = "",
    val courseList: List<Course> = listOf()
) : Serializable
