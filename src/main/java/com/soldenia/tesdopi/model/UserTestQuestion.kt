/*
 * Records one test question answered by a student, linked by id to course, level, program, section
 * and school.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties
import java.io.Serializable

@IgnoreExtraProperties
data class UserTestQuestion(
    var activityId: String = "",
    val courseId: String = "",
    var id: String= "",
    val inputOption: String = "",
    @JvmField var isCorrectOption: Boolean = false,
    @JvmField var isSelectOption: Boolean = false,
    val levelCode: String = "",
    val levelId: String = "",
    val matchOptionIndex: Int = -1,
    val programCode: String = "",
    val programId: String= "",
    val questionId: String = "",
    val schoolId: String = "",
    val sectionId: String = "",
    var selectOptionIndex: Int = -1,
    val studentUid: String= "",
    val subjectId: String = "",
    val type: String= "",
    val userCourseId: String= "",
    val userSectionId: String = "",
    val userStudentId: String = ""
) : Serializable
