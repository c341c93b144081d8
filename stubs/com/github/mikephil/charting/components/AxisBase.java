// Stand-in for MPAndroidChart (com.github.mikephil.charting): the settings of an axis.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/**
 * An axis range, either set or taken from the data, and how its labels, line and grid look.
 */
public abstract class AxisBase extends ComponentBase {

    private float axisMinimum;
    private float axisMaximum;
    private boolean customMinimum;
    private boolean customMaximum;
    private float granularity;
    private IAxisValueFormatter valueFormatter;
    private int axisLineColor = Color.GRAY;
    private boolean drawGridLines = true;

    /**
     * The minimum set, or the data's minimum when the chart was last drawn.
     */
    public float getAxisMinimum() {
        return axisMinimum;
    }

    public void setAxisMinimum(float min) {
        customMinimum = true;
        axisMinimum = min;
    }

    /**
     * The maximum set, or the data's maximum when the chart was last drawn.
     */
    public float getAxisMaximum() {
        return axisMaximum;
    }

    public void setAxisMaximum(float max) {
        customMaximum = true;
        axisMaximum = max;
    }

    /**
     * The maximum follows the data again.
     */
    public void resetAxisMaximum() {
        customMaximum = false;
    }

    /**
     * Takes the data's range for the ends that were not set.
     */
    public void calculate(float dataMin, float dataMax) {
        // Unlike the library, this stub does not widen a zero-width range by one on each side; the
        // chart only raises the maximum.
        if (!customMinimum) {
            axisMinimum = dataMin;
        }
        if (!customMaximum) {
            axisMaximum = dataMax;
        }
    }

    /**
     * The smallest step between two labels; 0 for none.
     */
    public float getGranularity() {
        return granularity;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    /**
     * The formatter set, or null: the chart then writes the plain number.
     */
    public IAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }

    public void setAxisLineColor(int color) {
        this.axisLineColor = color;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }
}
