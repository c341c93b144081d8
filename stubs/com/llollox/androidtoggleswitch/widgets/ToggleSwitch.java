// Stand-in for the androidtoggleswitch library: a row of positions of which one is checked.
package com.llollox.androidtoggleswitch.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One TextView per position, labelled by the layout's android:entries (a string array), or "1"
 * and "2" without it. The checked position is dark; tapping another one checks it and calls the
 * OnChangeListener.
 */
public class ToggleSwitch extends LinearLayout {

    public interface OnChangeListener {

        void onToggleSwitchChanged(int position);
    }

    private int checkedPosition;
    private OnChangeListener listener;

    public ToggleSwitch(Context context) {
        this(context, null);
    }

    public ToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});
        CharSequence[] labels = a.getTextArray(0);
        a.recycle();
        if (labels == null) {
            labels = new CharSequence[]{"1", "2"};
        }
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < labels.length; i++) {
            final int position = i;
            TextView label = new TextView(context);
            label.setText(labels[i]);
            label.setGravity(Gravity.CENTER);
            label.setPadding(padding, padding / 2, padding, padding / 2);
            label.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position != checkedPosition) {
                        setCheckedPosition(position);
                        if (listener != null) {
                            listener.onToggleSwitchChanged(position);
                        }
                    }
                }
            });
            addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        setCheckedPosition(0);
    }

    /** Checks position without calling the listener. */
    public void setCheckedPosition(int position) {
        checkedPosition = position;
        for (int i = 0; i < getChildCount(); i++) {
            TextView label = (TextView) getChildAt(i);
            label.setBackgroundColor(i == position ? Color.DKGRAY : Color.LTGRAY);
            label.setTextColor(i == position ? Color.WHITE : Color.BLACK);
        }
    }

    public int getCheckedPosition() {
        return checkedPosition;
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.listener = listener;
    }
}
