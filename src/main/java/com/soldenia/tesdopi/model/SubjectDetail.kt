/*
 * Holds a school's per-subject counts of courses, diagnostics, exams and reviews; all-default
 * parameters give Firestore its no-argument constructor.
 */
package com.soldenia.tesdopi.model

import com.google.firebase.firestore.IgnoreExtraProperties

import java.io.Serializable

@IgnoreExtraProperties
class SubjectDetail(
    val schoolId : String = "",
    val subjectId : String = "",
    val totalCourse : Int = 0,
    val totalDiagnostic : Int = 0,
    val totalExam : Int = 0,
    val totalReview : Int = 0
) : Serializable
