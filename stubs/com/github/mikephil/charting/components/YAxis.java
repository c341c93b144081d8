// Stand-in for MPAndroidChart (com.github.mikephil.charting): a y axis of a chart.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
