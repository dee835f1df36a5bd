/*
 * Holds a single integer grade, fixed at construction.
 */
package com.soldenia.tesdopi.view.auth

class GradeData   constructor (grade: Int) {
    val grade: Int

    init {
        this.grade = grade
    }

}
