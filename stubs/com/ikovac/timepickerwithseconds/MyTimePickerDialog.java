// Stand-in for the timepickerwithseconds library: a dialog to choose hours, minutes and seconds.
package com.ikovac.timepickerwithseconds;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * An AlertDialog holding a TimePicker that starts at the given time. OK calls the listener with
 * the chosen hour, minute and second; Cancel only closes the dialog.
 */
public class MyTimePickerDialog extends AlertDialog {

    public interface OnTimeSetListener {

        void onTimeSet(TimePicker view, int hourOfDay, int minute, int seconds);
    }

    public MyTimePickerDialog(Context context, final OnTimeSetListener callback, int hourOfDay, int minute,
                              int seconds, boolean is24HourView) {
        super(context);
        final TimePicker picker = new TimePicker(context);
        picker.setIs24HourView(is24HourView);
        picker.setCurrentHour(hourOfDay);
        picker.setCurrentMinute(minute);
        picker.setCurrentSeconds(seconds);
        setView(picker);
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onTimeSet(picker, picker.getCurrentHour(), picker.getCurrentMinute(), picker.getCurrentSeconds());
            }
        });
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (OnClickListener) null);
    }
}
