package com.soldenia.tesdopi.view.exam

import com.soldenia.tesdopi.model.ExamQuestion
import com.soldenia.tesdopi.model.ExamQuestionLink
import com.soldenia.tesdopi.model.UserExamQuestionInput
import com.soldenia.tesdopi.model.UserExamQuestionLink
import com.soldenia.tesdopi.model.UserExamQuestionMCQ

import java.util.HashMap

/**
 * Types other than the two question models get a fresh empty map rather than null.
 */
private fun Any.getTranslate(): HashMap<String, HashMap<String, String>> {
    return when (this) {
        is ExamQuestionLink -> translate
        is ExamQuestion -> translate
        else -> HashMap()
    }
}

/**
 * A null rank on ExamQuestion and any unmatched type both come back as 0, so neither can be told
 * apart from a real rank of 0.
 */
private fun Any.getRank(): Int {
    return when (this) {
        is ExamQuestionLink -> rank
        is ExamQuestion -> rank ?: 0
        else -> 0
    }
}

private fun Any.getScore(): Int {
    return when (this) {
        is ExamQuestionLink -> score
        is ExamQuestion -> score
        else -> 0
    }
}

private fun Any.getType(): String {
    return when (this) {
        is ExamQuestionLink -> type
        is ExamQuestion -> type
        else -> ""
    }
}

private fun Any.isParentDone(): Boolean {
    return when (this) {
        is UserExamQuestionLink -> isParentDone
        is UserExamQuestionMCQ -> isParentDone
        is UserExamQuestionInput -> isParentDone
        else -> false
    }
}

private fun Any.getQuestionId(): String {
    return when (this) {
        is ExamQuestionLink -> questionId
        is ExamQuestion -> questionId
        else -> ""
    }
}
