// Stand-in for MPAndroidChart (com.github.mikephil.charting): the bars of a chart.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/**
 * Bars, plain or stacked; part i of a stack is drawn in colour i, and the legend names the parts
 * with the stack labels.
 */
public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {

    private String[] stackLabels;

    public BarDataSet(List<BarEntry> values, String label) {
        super(values, label);
    }

    @Override
    public String[] getStackLabels() {
        return stackLabels;
    }

    public void setStackLabels(String[] stackLabels) {
        this.stackLabels = stackLabels;
    }
}
