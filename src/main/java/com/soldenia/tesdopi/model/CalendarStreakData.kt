package com.soldenia.tesdopi.model

import com.prolificinteractive.materialcalendarview.CalendarDay

/**
 * The active days of a month by the shape of their calendar mark, and the streaks ending at the
 * last active day.
 */
data class CalendarStreakData(
    val datesCenter: List<CalendarDay>,
    val datesLeft: List<CalendarDay>,
    val datesRight: List<CalendarDay>,
    val datesIndependent: List<CalendarDay>,
    val maxLocalStreak: Int,
    val maxPersistentStreak: Int
) {
    /** Consecutive weeks with an active day. */
    val weekStreak: Int
        get() = maxPersistentStreak

    /** Consecutive active days. */
    val dayStreak: Int
        get() = maxLocalStreak
}
