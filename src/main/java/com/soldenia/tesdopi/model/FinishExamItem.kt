/*
 * Holds a finished exam's score list, exam id and version count, all mutable.
 */
package com.soldenia.tesdopi.model

import java.io.Serializable

data class FinishExamItem(var testScore: ArrayList<Int> = arrayListOf(),
                          var testExamId: String = "",
                          var versionCount: Int = 0): Serializable
