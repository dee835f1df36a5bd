/*
 * Highlights a fixed set of calendar days. The view asks shouldDecorate about each day, and for
 * days in the set, decorate applies the given drawable as the selection background and makes the
 * text black. The days are held in a HashSet, so each lookup is a hash check.
 */
package com.soldenia.tesdopi.helper.calendar

import android.content.Context
import android.graphics.Color
import android.text.style.ForegroundColorSpan
import androidx.core.content.ContextCompat
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade

class EventDecorator(var context: Context, private val drawable: Int, calendarDays1: List<CalendarDay>) : DayViewDecorator {

    private val dates: HashSet<CalendarDay> = HashSet(calendarDays1)

    override fun shouldDecorate(day: CalendarDay): Boolean {
        return dates.contains(day)
    }

    override fun decorate(view: DayViewFacade) {
        // If the drawable cannot be loaded, only the black text is applied.
        ContextCompat.getDrawable(context, drawable)?.let { view.setSelectionDrawable(it) }
        view.addSpan(ForegroundColorSpan(Color.BLACK))
    }


}
