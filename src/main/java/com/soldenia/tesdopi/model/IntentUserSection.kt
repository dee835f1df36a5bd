/*
 * Mutable Serializable record of a student's section progress: identifiers, retake and diagnostic
 * counters, done flags, totals beside completed counts, and last activity ids. Every field starts
 * empty, zero or false, so a new instance can be filled in piece by piece.
 */
package com.soldenia.tesdopi.model

import java.io.Serializable

class IntentUserSection : Serializable{
    var isRetake = false
    var hasDiagnosticTest = false

    var classId = ""
    /**
     * Each instance gets its own new list, so scores added to one object never show up in another.
     */
    var testScore = arrayListOf<TestScoreItem>()
    var courseId = ""
    var courseTitle = ""
    var courseLevel = ""
    var diagnosticRetakeCount = 0
    var diagnoseScore = 0
    var lastCompetencyScore = 0
    var lastDiagnoseScore = 0
    var lastUpdate = ""
    var retakeCount = 0
    var type = ""

    var diagnoseId = ""
    var userCourseId = ""
    var userSectionId = ""
    var userStudentId = ""
    var levelCode = ""
    var levelId = ""
    var programCode = ""
    var programId = ""
    var schoolId = ""
    var sectionId = ""
    var sectionNumber = 0
    var sectionTitle = ""
    var studentUid = ""
    var subjectId = ""
    var subjectTitle = ""
    var topicId = ""

    @JvmField
    var isCompetencyDone = false
    @JvmField
    var isDiagnoseDone = false
    var isLearnDone = false
    var isOldUserCourse = false
    var isOldUserSection = false
    var isRetakeDiagnostic = false

    var totalLearn = 0
    var totalCompetency = 0
    var totalDiagnose = 0
    var totalResource = 0

    var completedLearn = 0
    var completedDiagnose = 0
    var completedResource = 0

    var lastLearnActivityId = ""
    var lastCompetencyActivityId = ""
    var lastDiagnoseActivityId = ""
    var lastResourceActivityId = ""
}
