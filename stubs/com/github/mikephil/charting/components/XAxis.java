// Stand-in for MPAndroidChart (com.github.mikephil.charting): the x axis of a chart.
package com.github.mikephil.charting.components;

/**
 * The x axis; the stand-in chart draws its labels below the chart.
 */
public class XAxis extends AxisBase {

    public enum XAxisPosition {
        BOTTOM
    }

    /** Only BOTTOM exists, where the chart draws the labels anyway. */
    public void setPosition(XAxisPosition position) {
    }
}
