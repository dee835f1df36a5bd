package com.soldenia.tesdopi.view.exam

import com.soldenia.tesdopi.model.ExamQuestion
import com.soldenia.tesdopi.model.ExamQuestionLink
import com.soldenia.tesdopi.model.UserExamQuestionInput
import com.soldenia.tesdopi.model.UserExamQuestionLink
import com.soldenia.tesdopi.model.UserExamQuestionMCQ

/**
 * These helpers are private to this file, so they don't clash with the same-named ones in
 * ExamTestAdapter.kt.
 */
private fun Any.getType(): String {
    return when (this) {
        is ExamQuestionLink -> type
        is ExamQuestion -> type
        else -> ""
    }
}

private fun Any.getId(): String {
    return when (this) {
        is ExamQuestionLink -> id
        is ExamQuestion -> id
        is UserExamQuestionLink -> id
        is UserExamQuestionMCQ -> id
        is UserExamQuestionInput -> id
        else -> ""
    }
}

private fun Any.getQuestionId(): String {
    return when (this) {
        is ExamQuestionLink -> questionId
        is ExamQuestion -> questionId
        is UserExamQuestionLink -> questionId
        is UserExamQuestionMCQ -> questionId
        is UserExamQuestionInput -> questionId
        else -> ""
    }
}

/**
 * Only the question models give a test exam id; user-answer types get an empty string.
 */
private fun Any.getTestExamId(): String {
    return when (this) {
        is ExamQuestionLink -> testExamId
        is ExamQuestion -> testExamId
        else -> ""
    }
}

private fun Any.isParent(): Boolean {
    return when (this) {
        is UserExamQuestionLink -> isParent
        is UserExamQuestionMCQ -> isParent
        is UserExamQuestionInput -> isParent
        else -> false
    }
}

/**
 * UserExamQuestionLink has no branch of its own here, so it falls through to false.
 */
private fun Any.isSelectOption(): Boolean {
    return when (this) {
        is UserExamQuestionMCQ -> isSelectOption
        is UserExamQuestionInput -> isSelectOption
        else -> false
    }
}
