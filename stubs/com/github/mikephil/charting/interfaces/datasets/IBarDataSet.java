// Stand-in for MPAndroidChart (com.github.mikephil.charting): what a chart reads from bar data.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

public interface IBarDataSet {

    int getEntryCount();

    BarEntry getEntryForIndex(int index);

    int getColor(int index);

    String getLabel();

    String[] getStackLabels();
}
