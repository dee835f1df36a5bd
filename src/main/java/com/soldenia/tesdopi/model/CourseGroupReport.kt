/*
 * Holds a course group's progress counts for learning, mastery and finished competencies,
 * alongside the group's list of courses.
 */
package com.soldenia.tesdopi.model

import java.io.Serializable

data class CourseGroupReport(
    var id: String = "",
    var totalLearn: Int = 0,
    var completedLearn: Int = 0,
    var totalMastery: Int = 0,
    var masteryScore: Int = 0,
    var totalCompetencyFinished: Int = 0,
    var courseList: ArrayList<Course> = arrayListOf()
) : Serializable {
}
