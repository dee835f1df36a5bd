/*
 * A Course for one semester's test, carrying its test id, button text and exam sections.
 */
package com.soldenia.tesdopi.model

import java.io.Serializable

data class ExamBySemester(
    var buttonText: String = "",
    var testSemesterId: String = "",
    var section: List<SectionExam> = listOf(),
) : Course(), Serializable {
}
