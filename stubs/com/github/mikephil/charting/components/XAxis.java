// Stand-in for MPAndroidChart (com.github.mikephil.charting): the x axis of a chart.
package com.github.mikephil.charting.components;

/**
 * The x axis; the stand-in chart draws its labels below the chart.
 */
public class XAxis extends AxisBase {

    public enum XAxisPosition {
        BOTTOM
    }

    private XAxisPosition position = XAxisPosition.BOTTOM;

    public XAxisPosition getPosition() {
        return position;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }
}
