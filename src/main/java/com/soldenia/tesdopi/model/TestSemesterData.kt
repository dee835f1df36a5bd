/*
 * Holds semesters both as a list and as a map keyed by string.
 */
package com.soldenia.tesdopi.model

import java.io.Serializable

class TestSemesterData(
    val semesterList: List<TestSemester> = mutableListOf(),
    val semesterMap: Map<String, TestSemester> = mutableMapOf()
) : Serializable
