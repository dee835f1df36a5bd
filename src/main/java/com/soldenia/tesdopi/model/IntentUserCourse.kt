/*
 * Carries a user's course details as one Serializable object whose mutable properties default to
 * zero or empty strings, so an instance can be filled field by field.
 */
package com.soldenia.tesdopi.model

import java.io.Serializable

class IntentUserCourse : Serializable {
    var masteryScore = 0
    var totalMastery = 0
    var classId = ""
    var courseId = ""
    var courseTitle = ""
    var courseLevel = ""
    var courseSubject = ""
    var levelId = ""
    var levelCode = ""
    var programCode = ""
    var programId = ""
    var schoolId = ""
    var studentName = ""
    var studentUid = ""
    var userStudentId = ""
    var userCourseId = ""
}
