/*
 * Ties a school id and a Subject to the courses under them, with every field defaulted.
 */
package com.soldenia.tesdopi.model

import java.io.Serializable

class CourseGroupBySubject (
    val schoolId:String= "",
    val subject: Subject = Subject(),
    val courseList: ArrayList<Course> = arrayListOf()
): Serializable
