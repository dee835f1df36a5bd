/*
 * Pairs one level with the diagnose courses listed under it.
 */
package com.soldenia.tesdopi.model

import java.io.Serializable

data class DiagnoseCourseGroup(
    val level: Level = Level(),
    val courseList: ArrayList<DiagnoseCourse> = arrayListOf()
) : Serializable
