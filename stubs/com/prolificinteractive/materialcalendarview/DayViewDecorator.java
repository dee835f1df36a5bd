// Stand-in for com.prolificinteractive.materialcalendarview.DayViewDecorator (the 2.x API): picks the
// days to decorate and fills the decoration in.
package com.prolificinteractive.materialcalendarview;

public interface DayViewDecorator {
    boolean shouldDecorate(CalendarDay day);

    void decorate(DayViewFacade view);
}
