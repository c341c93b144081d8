// Stand-in for MPAndroidChart (com.github.mikephil.charting): the bars and lines of a combined chart.
package com.github.mikephil.charting.data;

/**
 * Bar data and line data, each optional.
 */
public class CombinedData {

    private BarData barData;
    private LineData lineData;

    public BarData getBarData() {
        return barData;
    }

    public void setData(BarData data) {
        this.barData = data;
    }

    public LineData getLineData() {
        return lineData;
    }

    public void setData(LineData data) {
        this.lineData = data;
    }

    /**
     * Removes the bar and line data.
     */
    public void clearValues() {
        barData = null;
        lineData = null;
    }
}
