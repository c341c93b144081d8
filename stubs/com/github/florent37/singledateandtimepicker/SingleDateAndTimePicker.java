// Stand-in for the SingleDateAndTimePicker library: wheels for the day, the hour and the minute.
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Three NumberPickers: the day ("EEE dd MMM", a year before to a year after the date set, but not
 * after the maximum date), the hour and the minute. The time is kept at or before the maximum.
 */
public class SingleDateAndTimePicker extends LinearLayout {

    private static final int DAYS_AROUND = 365;

    private final NumberPicker day;
    private final NumberPicker hour;
    private final NumberPicker minute;
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("EEE dd MMM");
    private Calendar firstDay;
    private Date maxDate;

    public SingleDateAndTimePicker(Context context) {
        this(context, null);
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // Today is labelled by date here; the library writes it as a word.
        day = wheel(0);
        day.setWrapSelectorWheel(false);
        // Always 24 hours here, while the library adds an AM/PM wheel on 12-hour devices.
        hour = wheel(23);
        minute = wheel(59);
        setDate(new Date());
    }

    private NumberPicker wheel(int max) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMaxValue(max);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
                keepWithinMax();
            }
        });
        addView(picker);
        return picker;
    }

    /** The latest date that can be chosen; null for none. */
    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
        setDate(getDate());
    }

    /** Shows date (at or before the maximum) to the minute. */
    public void setDate(Date date) {
        if (maxDate != null && date.after(maxDate)) {
            date = maxDate;
        }
        Calendar chosen = Calendar.getInstance();
        chosen.setTime(date);
        firstDay = startOfDay(date);
        firstDay.add(Calendar.DAY_OF_YEAR, -DAYS_AROUND);
        Calendar lastDay = startOfDay(date);
        lastDay.add(Calendar.DAY_OF_YEAR, DAYS_AROUND);
        if (maxDate != null && startOfDay(maxDate).before(lastDay)) {
            lastDay = startOfDay(maxDate);
        }
        List<String> labels = new ArrayList<>();
        for (Calendar c = (Calendar) firstDay.clone(); !c.after(lastDay); c.add(Calendar.DAY_OF_YEAR, 1)) {
            labels.add(dayFormat.format(c.getTime()));
        }
        day.setDisplayedValues(null);
        day.setMaxValue(labels.size() - 1);
        day.setDisplayedValues(labels.toArray(new String[0]));
        day.setValue(DAYS_AROUND);
        hour.setValue(chosen.get(Calendar.HOUR_OF_DAY));
        minute.setValue(chosen.get(Calendar.MINUTE));
    }

    /** The chosen day and time, seconds 0. */
    public Date getDate() {
        Calendar date = (Calendar) firstDay.clone();
        date.add(Calendar.DAY_OF_YEAR, day.getValue());
        date.set(Calendar.HOUR_OF_DAY, hour.getValue());
        date.set(Calendar.MINUTE, minute.getValue());
        return date.getTime();
    }

    /** On the maximum's day, a time after it is moved back to it. */
    private void keepWithinMax() {
        if (maxDate != null && getDate().after(maxDate)) {
            Calendar max = Calendar.getInstance();
            max.setTime(maxDate);
            hour.setValue(max.get(Calendar.HOUR_OF_DAY));
            minute.setValue(max.get(Calendar.MINUTE));
        }
    }

    private static Calendar startOfDay(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }
}
