/*
 * Groups semester exam entries under the id of one level.
 */
package com.soldenia.tesdopi.model

import java.io.Serializable

data class ExamCourseGroup(
    val levelId: String = "",
    val courseList: List<ExamBySemester> = listOf()
) : Serializable
