// Stand-in for com.prolificinteractive.materialcalendarview.DayViewFacade (the 2.x API): the
// decoration a DayViewDecorator gives its days, a drawable behind the day and spans on its number.
package com.prolificinteractive.materialcalendarview;

import android.graphics.drawable.Drawable;
import java.util.ArrayList;
import java.util.List;

public class DayViewFacade {
    Drawable selectionDrawable;
    final List<Object> spans = new ArrayList<>();

    DayViewFacade() {
    }

    public void setSelectionDrawable(Drawable drawable) {
        if (drawable == null) throw new IllegalArgumentException("Cannot be null");
        selectionDrawable = drawable;
    }

    public void addSpan(Object span) {
        if (span != null) spans.add(span);
    }

    boolean isDecorated() {
        return selectionDrawable != null || !spans.isEmpty();
    }
}
