package com.soldenia.tesdopi.repository

import com.soldenia.tesdopi.model.ExamQuestion
import com.soldenia.tesdopi.model.ExamQuestionLink
import com.soldenia.tesdopi.model.UserExamQuestionInput
import com.soldenia.tesdopi.model.UserExamQuestionLink
import com.soldenia.tesdopi.model.UserExamQuestionMCQ

/**
 * Any other receiver yields an empty string instead of throwing.
 */
private val Any.questionId: String
    get() {
        return when (this) {
            is ExamQuestionLink -> {
                // After the smart cast this resolves to the member property, since members win
                // over extensions, so there is no recursion.
                this.questionId
            }
            is ExamQuestion -> {
                this.questionId
            }
            is UserExamQuestionLink -> {
                this.questionId
            }
            is UserExamQuestionMCQ -> {
                this.questionId
            }
            is UserExamQuestionInput -> {
                this.questionId
            }
            else -> {
                ""
            }
        }
    }

/**
 * Only the two exam question types carry a type. User answer types fall to the empty string.
 */
private val Any.type: String
    get() {
        return when (this) {
            is ExamQuestionLink -> {
                this.type
            }
            is ExamQuestion -> {
                this.type
            }
            else -> {
                ""
            }
        }
    }
