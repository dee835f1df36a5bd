package com.soldenia.tesdopi.view.exam

import com.soldenia.tesdopi.model.UserExamQuestionInput
import com.soldenia.tesdopi.model.UserExamQuestionMCQ

/**
 * Only the two answer types carry a selection flag, so any other item counts as not selected.
 */
private fun Any.isSelectOption(): Boolean {
    return when (this) {
        is UserExamQuestionMCQ -> isSelectOption
        is UserExamQuestionInput -> isSelectOption
        else -> false
    }
}
