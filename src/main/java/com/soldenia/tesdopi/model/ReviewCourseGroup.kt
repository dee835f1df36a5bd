/*
 * Groups review courses under one level id, with an empty list by default.
 */
package com.soldenia.tesdopi.model

import java.io.Serializable

data class ReviewCourseGroup(
    val levelId: String = "",
    val courseList: List<ReviewCourse> = emptyList()
) : Serializable
