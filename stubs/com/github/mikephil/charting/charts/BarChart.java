// Stand-in for MPAndroidChart (com.github.mikephil.charting): a bar chart, here only a field type
// of the app, so a plain view.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws no bars, unlike the library's chart.
 */
public class BarChart extends View {

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
