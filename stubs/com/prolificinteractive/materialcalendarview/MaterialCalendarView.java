// Stand-in for com.prolificinteractive.materialcalendarview.MaterialCalendarView (the 2.x API; only
// 1.4.3 is served): the current month drawn as a grid of days under its title and weekday names,
// with each decorator's drawable behind, and its spans on, the days it decorates.
package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.TextStyle;
import org.threeten.bp.temporal.WeekFields;

/**
 * The library's MaterialCalendarView is a ViewGroup that pages between months and lets the user
 * select days; this stub is a plain View fixed on the month current at construction.
 */
public class MaterialCalendarView extends View {
    private static final int TILE_SIZE_DP = 44;

    private final List<DayViewDecorator> decorators = new ArrayList<>();
    private final List<DayViewDecorator> decoratedBy = new ArrayList<>();
    private final List<DayViewFacade> decorations = new ArrayList<>();
    private final LocalDate firstOfMonth = LocalDate.now().withDayOfMonth(1);
    private final DayOfWeek firstDayOfWeek = WeekFields.of(Locale.getDefault()).getFirstDayOfWeek();
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint dayPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final int tileHeight;

    public MaterialCalendarView(Context context) {
        this(context, null);
    }

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tileHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TILE_SIZE_DP,
                getResources().getDisplayMetrics());
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics()));
    }

    public void addDecorators(DayViewDecorator... decorators) {
        this.decorators.addAll(Arrays.asList(decorators));
        invalidateDecorators();
    }

    public void removeDecorators() {
        decorators.clear();
        invalidateDecorators();
    }

    /** Asks every decorator again for its decoration and redraws. */
    public void invalidateDecorators() {
        decoratedBy.clear();
        decorations.clear();
        for (DayViewDecorator decorator : decorators) {
            DayViewFacade facade = new DayViewFacade();
            decorator.decorate(facade);
            if (facade.isDecorated()) {
                decoratedBy.add(decorator);
                decorations.add(facade);
            }
        }
        invalidate();
    }

    private int offset() {
        return (firstOfMonth.getDayOfWeek().getValue() - firstDayOfWeek.getValue() + 7) % 7;
    }

    /**
     * Rows follow this month's weeks, 4 to 6: offset 0 and 28 days give 34/7 = 4, offset 5 and 31
     * days give 42/7 = 6; the library keeps six unless dynamic height is on.
     */
    private int weeks() {
        return (offset() + firstOfMonth.lengthOfMonth() + 6) / 7;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(7 * tileHeight + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize((2 + weeks()) * tileHeight + getPaddingTop() + getPaddingBottom(),
                heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float tileWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / 7f;
        float textOffset = (paint.descent() + paint.ascent()) / 2;
        int left = getPaddingLeft();
        int top = getPaddingTop();

        // Title row, then the weekday names.
        paint.setColor(Color.BLACK);
        canvas.drawText(firstOfMonth.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault())),
                left + tileWidth * 3.5f, top + tileHeight / 2f - textOffset, paint);
        paint.setColor(Color.GRAY);
        for (int col = 0; col < 7; col++) {
            String name = firstDayOfWeek.plus(col).getDisplayName(TextStyle.SHORT, Locale.getDefault());
            canvas.drawText(name, left + tileWidth * (col + 0.5f), top + tileHeight * 1.5f - textOffset, paint);
        }

        // Days: each decoration that applies draws its drawable behind the day and styles its number.
        for (int day = 1; day <= firstOfMonth.lengthOfMonth(); day++) {
            CalendarDay calendarDay = CalendarDay.from(firstOfMonth.withDayOfMonth(day));
            int index = offset() + day - 1;
            int x = left + (int) (tileWidth * (index % 7));
            int y = top + tileHeight * (2 + index / 7);
            dayPaint.set(paint);
            dayPaint.setColor(Color.BLACK);
            for (int i = 0; i < decorations.size(); i++) {
                if (!decoratedBy.get(i).shouldDecorate(calendarDay)) continue;
                DayViewFacade facade = decorations.get(i);
                if (facade.selectionDrawable != null) {
                    facade.selectionDrawable.setBounds(x, y, x + (int) tileWidth, y + tileHeight);
                    facade.selectionDrawable.draw(canvas);
                }
                // Only CharacterStyle spans reach the number's paint, unlike the library, which
                // sets every span on the day's text.
                for (Object span : facade.spans) {
                    if (span instanceof CharacterStyle) ((CharacterStyle) span).updateDrawState(dayPaint);
                }
            }
            canvas.drawText(String.valueOf(day), x + tileWidth / 2, y + tileHeight / 2f - textOffset, dayPaint);
        }
    }
}
