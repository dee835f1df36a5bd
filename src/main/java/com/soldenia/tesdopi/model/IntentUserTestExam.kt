/*
 * Mutable Serializable holder of a test exam's identifiers, done flag, counters and integer
 * scores, all starting empty, zero or false.
 */
package com.soldenia.tesdopi.model

import java.io.Serializable

class IntentUserTestExam : Serializable{
    var levelId = ""
    var testExamId = ""
    var subjectId = ""
    var topicId = ""
    var lastExamActivityId = ""
    var isOldUserTestExam = false

    var isTestDone = false
    var versionCount = 0
    var flowType = 0
    var lastUpdate = ""
    var testScore = arrayListOf<Int>()
    var semesterId = ""
}
