/*
 * Bundles coin counts, scores and a grade, defaulting to zero and empty text.
 */
package com.soldenia.tesdopi.model

import java.io.Serializable

data class ResultPopupValue(
    var completionCoin: Int = 0,
    var grade: String = "",
    var totalScore: Int = 0,
    var userCoin: Int = 0,
    var userScore: Int = 0
) : Serializable
