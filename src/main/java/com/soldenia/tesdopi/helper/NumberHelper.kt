package com.soldenia.tesdopi.helper

import com.google.firebase.Timestamp
import com.soldenia.tesdopi.config.Constant
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Numbers, dates and durations as text. "Translated" means Khmer digits (and words) when the
 * language is "km", and the text unchanged otherwise.
 */
object NumberHelper {
    private const val KHMER_DIGITS = "០១២៣៤៥៦៧៨៩"

    private fun translateDigits(text: String, language: String): String =
        if (language != Constant.FIELD_KM) text
        else text.map { if (it in '0'..'9') KHMER_DIGITS[it - '0'] else it }.joinToString("")

    fun getTranslatedIndexNum(number: Int, language: String): String =
        translateDigits(number.toString(), language)

    fun getTranslatedIndexNumWithDot(number: Int, language: String): String =
        getTranslatedIndexNum(number, language) + "."

    /**
     * A plan duration in months, e.g. "3 months" or "៣ ខែ".
     */
    fun getTranslatedPremiumDuration(duration: Double, language: String): String {
        val months = if (duration % 1.0 == 0.0) duration.toLong().toString() else duration.toString()
        return if (language == Constant.FIELD_KM) translateDigits(months, language) + " ខែ"
        else months + if (duration == 1.0) " month" else " months"
    }

    fun getDateAsStringFromTimestamp(timestamp: Timestamp): String =
        getDateFromTimestamp(timestamp, "dd/MM/yyyy")

    /**
     * Formatted with English digits, so that the text can be parsed back.
     */
    fun getDateFromTimestamp(timestamp: Timestamp, pattern: String): String =
        SimpleDateFormat(pattern, Locale.ENGLISH).format(timestamp.toDate())

    fun getDateFromTimestampValue(seconds: Long, nanoseconds: Long, pattern: String): String =
        SimpleDateFormat(pattern, Locale.ENGLISH).format(toDate(seconds, nanoseconds))

    fun getDayAsIntFromTimestampValue(seconds: Long, nanoseconds: Long): Int =
        Calendar.getInstance().apply { time = toDate(seconds, nanoseconds) }.get(Calendar.DAY_OF_MONTH)

    /**
     * Formatted in the app's language, month names included.
     */
    fun getTranslatedDateFromTimestamp(timestamp: Timestamp, pattern: String): String {
        val language = LocaleHelper.getInstance().language
        return translateDigits(SimpleDateFormat(pattern, Locale(language)).format(timestamp.toDate()), language)
    }

    /**
     * How long ago, e.g. "5 minutes ago" or "៥ នាទីមុន"; after 30 days, the date itself.
     */
    fun getTranslatedElapseTimeString(timestamp: Timestamp?, language: String): String {
        if (timestamp == null) return ""
        val khmer = language == Constant.FIELD_KM
        val minutes: Long = (System.currentTimeMillis() - timestamp.toDate().time) / 60_000
        val (value, unit) = when {
            minutes < 1 -> return if (khmer) "ឥឡូវនេះ" else "Just now"
            minutes < 60 -> minutes to if (khmer) "នាទី" else "minute"
            minutes < 60 * 24 -> minutes / 60 to if (khmer) "ម៉ោង" else "hour"
            minutes < 60 * 24 * 30 -> minutes / (60 * 24) to if (khmer) "ថ្ងៃ" else "day"
            else -> return translateDigits(getDateAsStringFromTimestamp(timestamp), language)
        }
        return if (khmer) "${translateDigits(value.toString(), language)} ${unit}មុន"
        else "$value $unit${if (value == 1L) "" else "s"} ago"
    }

    /**
     * "m:ss", or "h:mm:ss" from an hour on.
     */
    fun getReadableVideoDuration(seconds: Int): String =
        if (seconds >= 3600) String.format(Locale.ENGLISH, "%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60)
        else String.format(Locale.ENGLISH, "%d:%02d", seconds / 60, seconds % 60)

    /**
     * The letter grade of a percentage: A from 90, B from 80, C from 70, D from 60, E from 50,
     * else F.
     */
    fun getGrade(percent: Int): String = when {
        percent >= 90 -> "A"
        percent >= 80 -> "B"
        percent >= 70 -> "C"
        percent >= 60 -> "D"
        percent >= 50 -> "E"
        else -> "F"
    }

    fun getNumWithPlus(number: Int): String = "+$number"

    fun getRomanIndexNumWithDot(number: Int): String {
        val values = intArrayOf(1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1)
        val numerals = arrayOf("M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I")
        var rest = number
        val roman = StringBuilder()
        for (i in values.indices) {
            while (rest >= values[i]) {
                roman.append(numerals[i])
                rest -= values[i]
            }
        }
        return "$roman."
    }

    private fun toDate(seconds: Long, nanoseconds: Long) = Date(seconds * 1000 + nanoseconds / 1_000_000)
}
