// Stand-in for MPAndroidChart (com.github.mikephil.charting): a chart's legend, a row of colour
// squares and labels under the chart.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
