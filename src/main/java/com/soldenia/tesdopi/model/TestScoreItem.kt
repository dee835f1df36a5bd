/*
 * Records a first score, a list of retake scores and a total.
 */
package com.soldenia.tesdopi.model

import java.io.Serializable

data class TestScoreItem(
    var firstScore : Int = 0,
    val retakeScore : ArrayList<Int> = arrayListOf(),
    var totalScore : Int = 0
) : Serializable
