package com.soldenia.tesdopi.helper

import com.soldenia.tesdopi.config.Constant

/**
 * Option letters: A, B, C… in English and ក, ខ, គ… in Khmer.
 */
object QuestionHelper {
    private const val LATIN_LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    private const val KHMER_LETTERS = "កខគឃងចឆជឈញដឋឌឍណតថទធនបផពភមយរលវសហឡអ"

    /**
     * The letter of the 1-based option number; a number beyond the letters stays a number.
     */
    fun getOptionIndex(number: Int, language: String): String {
        val letters = if (language == Constant.FIELD_KM) KHMER_LETTERS else LATIN_LETTERS
        return letters.getOrNull(number - 1)?.toString() ?: number.toString()
    }

    fun getOptionIndexWithDot(number: Int, language: String): String =
        getOptionIndex(number, language) + "."

    /**
     * The 1-based option number of a letter of either language, or 0 for anything else.
     */
    fun getNumberFromOptionIndex(index: String): Int {
        val letter = index.firstOrNull() ?: return 0
        val latin = LATIN_LETTERS.indexOf(letter.uppercaseChar())
        return (if (latin >= 0) latin else KHMER_LETTERS.indexOf(letter)) + 1
    }
}
