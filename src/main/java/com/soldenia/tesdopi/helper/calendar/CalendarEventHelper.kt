/*
 * Turns date strings into calendar highlight data and draws it on a MaterialCalendarView.
 * getStreakDataFromDates parses each string with getLocalDate and sorts each date into one of four
 * lists, according to whether its list neighbours are the day before or the day after. It also
 * counts the current run of days and of consecutive weeks. setEventToCalendar then clears the
 * view's decorators and adds one EventDecorator per list, each with its own drawable, on the main
 * thread.
 */
package com.soldenia.tesdopi.helper.calendar

import android.content.Context
import androidx.annotation.DrawableRes
import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.model.CalendarStreakData
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.threeten.bp.LocalDate

object CalendarEventHelper {
    // The report's dates are "<monthUid>-DD", and a track's monthUid is "M-yyyy".
    private const val DATE_FORMAT = "M-yyyy-dd"

    /**
     * Neighbours are taken by list position, so runs are only found when the strings are in
     * ascending order; unparsable strings are dropped before this pass.
     */
    fun getStreakDataFromDates(dateList: List<String>): CalendarStreakData {
        val localDates = ArrayList<LocalDate>()
        val datesLeft = ArrayList<CalendarDay>()
        val datesRight = ArrayList<CalendarDay>()
        val datesIndependent = ArrayList<CalendarDay>()
        val datesCenter = ArrayList<CalendarDay>()
        var persistentDate: LocalDate? = null
        var maxPersistentValue = 1
        // Ends as the length of the day run ending at the last date, or 1 if that date has no
        // day-before neighbour.
        var localMax = 0

        for (i in dateList) {
            val date = getLocalDate(i)
            date?.let {
                localDates += it
            }
        }

        if (localDates.size > 1) {
            localDates.forEachIndexed { i, d ->
                var previousDate: LocalDate? = null
                var nextDate: LocalDate? = null
                var currentDate: LocalDate

                when {
                    i == 0 -> {
                        currentDate = localDates[i]
                        nextDate = localDates[i + 1]
                    }
                    i == localDates.size - 1 -> {
                        previousDate = localDates[i - 1]
                        currentDate = localDates[i]
                    }
                    else -> {
                        previousDate = localDates[i - 1]
                        currentDate = localDates[i]
                        nextDate = localDates[i + 1]
                    }
                }

                // Move to the Sunday of the current week
                val dayOfWeek = currentDate.dayOfWeek
                // With Monday as 1 and Sunday as 7, a Wednesday (3) gets 4 days added, and a
                // Sunday gets 0.
                currentDate = currentDate.plusDays((7 - dayOfWeek.value).toLong())

                // HITUNG STREAK
                persistentDate?.also {
                    // A Sunday exactly one week after the previous date's Sunday extends the week
                    // streak, the same Sunday leaves it unchanged, and any other gap resets it to
                    // 1; the first date skips this because persistentDate is still null.
                    if (it.isEqual(currentDate.minusDays(7)))
                        maxPersistentValue++
                    else if (!it.isEqual(currentDate))
                        maxPersistentValue = 1
                }

                // The first date has no previous and the last has no next, so the missing side
                // counts as false.
                val hasPrev = previousDate?.isEqual(d.minusDays(1)) ?: false
                val hasNext = nextDate?.isEqual(d.plusDays(1)) ?: false

                // A date with neighbours on both sides goes to datesRight, the end of a run to
                // datesLeft, the start of a run to datesIndependent and a lone date to
                // datesCenter; for example, consecutive days 5, 6 and 7 give independent, right
                // and left.
                when {
                    hasPrev && hasNext -> {
                        localMax++
                        datesRight += CalendarDay.from(d)
                    }
                    hasPrev -> {
                        localMax++
                        datesLeft += CalendarDay.from(d)
                    }
                    hasNext -> {
                        datesIndependent += CalendarDay.from(d)
                        localMax = 1
                    }
                    else -> {
                        datesCenter += CalendarDay.from(d)
                        localMax = 1
                    }
                }

                persistentDate = currentDate

            }
        } else {
            // A single parsed date has no neighbours, so it is shown as a lone day with both
            // streaks at 1.
            val date = CalendarDay.from(localDates[0])
            datesCenter += date
            localMax = 1
        }



        return CalendarStreakData(
            datesCenter = datesCenter,
            datesLeft = datesLeft,
            datesRight = datesRight,
            datesIndependent = datesIndependent,
            maxLocalStreak = localMax,
            maxPersistentStreak = maxPersistentValue
        )
    }

    fun setEventToCalendar(context: Context, calendarView: MaterialCalendarView, calendarStreakData: CalendarStreakData) {
        // Decorators are changed inside a Main-dispatcher coroutine because the view may only be
        // touched on the UI thread; the outer IO coroutine does nothing else.
        GlobalScope.launch(Dispatchers.IO) {
            launch(Dispatchers.Main) {
                // Clear current decorations
                calendarView.removeDecorators()

                setDecor(context, calendarView, calendarStreakData.datesCenter, R.drawable.calendar_event_center)
                setDecor(context, calendarView, calendarStreakData.datesLeft, R.drawable.calendar_event_left)
                setDecor(context, calendarView, calendarStreakData.datesRight, R.drawable.calendar_event_right)
                setDecor(context, calendarView, calendarStreakData.datesIndependent, R.drawable.calendar_event_independent)

                calendarView.invalidateDecorators()
            }
        }
    }

    @Suppress("SameParameterValue")
    private fun setDecor(context: Context, calendarView: MaterialCalendarView, calendarDayList: List<CalendarDay>, @DrawableRes drawable: Int) {
        calendarView.addDecorators(
            EventDecorator(context, drawable, calendarDayList)
        )
    }

    private fun getLocalDate(date: String): LocalDate? {

        // A new formatter is made on each call, so no SimpleDateFormat instance is shared across
        // callers.
        val dateFormat = SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH)
        var localDate: LocalDate? = null

        try {
            val datetime: Date = dateFormat.parse(date)
            val c: Calendar = Calendar.getInstance()
            c.setTime(datetime)

            // Calendar.MONTH is zero-based, so March reads as 2, and the +1 gives the 1 to 12
            // month that LocalDate expects.
            localDate = LocalDate.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE))
        } catch (e: NullPointerException) {

        } catch (e: ParseException) {

        }

        return localDate
    }
}
