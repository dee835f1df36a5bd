/*
 * Names a list of courses by id and stays serializable, since Course is Serializable.
 */
package com.soldenia.tesdopi.model

import java.io.Serializable

data class CourseGroup(
    val id: String,
    val courseList: List<Course>
):Serializable
