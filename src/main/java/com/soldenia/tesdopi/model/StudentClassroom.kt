/*
 * Holds a student's class, program and level details; with no defaults, every value must be
 * passed.
 */
package com.soldenia.tesdopi.model

class StudentClassroom(
    val academicYear: String,
    val classId: String,
    val className: String,
    val programId: String,
    val programName: String,
    val programCode: String,
    val levelId: String,
    val levelCode: String,
    val status: String
)
