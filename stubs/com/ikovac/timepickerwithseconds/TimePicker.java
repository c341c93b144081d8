// Stand-in for the timepickerwithseconds library: hour, minute and second wheels side by side.
package com.ikovac.timepickerwithseconds;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * Three NumberPickers for hour (0-23), minute and second (0-59). In 12-hour view the hours keep
 * their values and are shown as "12 AM" to "11 PM".
 */
public class TimePicker extends LinearLayout {

    private static final NumberPicker.Formatter TWO_DIGITS = new NumberPicker.Formatter() {
        @Override
        public String format(int value) {
            return String.format("%02d", value);
        }
    };

    private static final NumberPicker.Formatter AM_PM = new NumberPicker.Formatter() {
        @Override
        public String format(int value) {
            return (value % 12 == 0 ? 12 : value % 12) + (value < 12 ? " AM" : " PM");
        }
    };

    private final NumberPicker hour;
    private final NumberPicker minute;
    private final NumberPicker second;

    public TimePicker(Context context) {
        this(context, null);
    }

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        hour = wheel(23);
        addSeparator();
        minute = wheel(59);
        addSeparator();
        second = wheel(59);
    }

    private NumberPicker wheel(int max) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setFormatter(TWO_DIGITS);
        addView(picker);
        return picker;
    }

    private void addSeparator() {
        TextView separator = new TextView(getContext());
        separator.setText(":");
        addView(separator);
    }

    public void setIs24HourView(boolean is24HourView) {
        hour.setFormatter(is24HourView ? TWO_DIGITS : AM_PM);
    }

    public int getCurrentHour() {
        hour.clearFocus();
        return hour.getValue();
    }

    public void setCurrentHour(int value) {
        hour.setValue(value);
    }

    public int getCurrentMinute() {
        minute.clearFocus();
        return minute.getValue();
    }

    public void setCurrentMinute(int value) {
        minute.setValue(value);
    }

    public int getCurrentSeconds() {
        second.clearFocus();
        return second.getValue();
    }

    public void setCurrentSeconds(int value) {
        second.setValue(value);
    }
}
