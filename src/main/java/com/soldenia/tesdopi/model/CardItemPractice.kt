/*
 * Describes a practice card: string-map question and nested solution, answer options, a done flag,
 * and a coin value defaulting to 1.
 */
package com.soldenia.tesdopi.model

data class CardItemPractice(
    var coin: Int = 1,
    var question: HashMap<String, String> = hashMapOf(),
    val questionNum: Int = 0,
    var solution: HashMap<String, HashMap<String, String>> = hashMapOf(),
    var options: ArrayList<PracticeOptionLearn> = arrayListOf(),
    var hasDone: Boolean = false,
    var type: String = ""
)
