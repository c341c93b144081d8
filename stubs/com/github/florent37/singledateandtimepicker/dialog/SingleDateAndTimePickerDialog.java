// Stand-in for the SingleDateAndTimePicker library: a dialog to choose a day and a time.
package com.github.florent37.singledateandtimepicker.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.TextView;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

import java.util.Date;

/**
 * An AlertDialog with the title on the main colour and a SingleDateAndTimePicker starting at the
 * default date, at most the maximum date. It ends only through OK, which gives the chosen date to
 * the listener.
 */
public class SingleDateAndTimePickerDialog extends AlertDialog {

    public interface Listener {

        void onDateSelected(Date date);
    }

    public interface DisplayListener {

        void onDisplayed(SingleDateAndTimePicker picker);
    }

    /**
     * A plain AlertDialog here, while the library's dialog slides up as a bottom sheet.
     */
    private SingleDateAndTimePickerDialog(final Builder builder) {
        super(builder.context);
        final SingleDateAndTimePicker picker = new SingleDateAndTimePicker(builder.context);
        picker.setMaxDate(builder.maxDate);
        picker.setDate(builder.defaultDate != null ? builder.defaultDate : new Date());
        setView(picker);

        float dp = builder.context.getResources().getDisplayMetrics().density;
        TextView title = new TextView(builder.context);
        title.setText(builder.title);
        title.setTextSize(20);
        title.setTextColor(Color.WHITE);
        title.setBackgroundColor(builder.mainColor);
        title.setPadding((int) (24 * dp), (int) (16 * dp), (int) (24 * dp), (int) (16 * dp));
        setCustomTitle(title);

        setButton(BUTTON_POSITIVE, builder.context.getText(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (builder.listener != null) {
                    builder.listener.onDateSelected(picker.getDate());
                }
            }
        });
        setCancelable(false);
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (builder.displayListener != null) {
                    builder.displayListener.onDisplayed(picker);
                }
            }
        });
    }

    public static class Builder {

        private final Context context;
        private String title;
        private int mainColor = Color.DKGRAY;
        private Date defaultDate;
        private Date maxDate;
        private Listener listener;
        private DisplayListener displayListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder mainColor(int mainColor) {
            this.mainColor = mainColor;
            return this;
        }

        public Builder defaultDate(Date defaultDate) {
            this.defaultDate = defaultDate;
            return this;
        }

        public Builder maxDateRange(Date maxDate) {
            this.maxDate = maxDate;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder displayListener(DisplayListener displayListener) {
            this.displayListener = displayListener;
            return this;
        }

        /** Builds the dialog and shows it. */
        public void display() {
            new SingleDateAndTimePickerDialog(this).show();
        }
    }
}
