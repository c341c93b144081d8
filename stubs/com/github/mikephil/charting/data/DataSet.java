// Stand-in for MPAndroidChart (com.github.mikephil.charting): what bar and line data sets share.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

/**
 * A labelled list of entries (the list given, not a copy) with its colours.
 */
public abstract class DataSet<T extends Entry> {

    private final List<T> values;
    private String label;
    private int[] colors = {Color.DKGRAY};
    private boolean drawIcons = true;

    public DataSet(List<T> values, String label) {
        this.values = values;
        this.label = label;
    }

    public List<T> getValues() {
        return values;
    }

    public int getEntryCount() {
        return values.size();
    }

    public T getEntryForIndex(int index) {
        return values.get(index);
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setColors(int... colors) {
        this.colors = colors;
    }

    /**
     * The colour at index, repeating the colours when there are fewer.
     */
    public int getColor(int index) {
        return colors[index % colors.length];
    }

    /**
     * Without effect: the stand-in chart draws no values.
     */
    public void setDrawValues(boolean enabled) {
    }

    /**
     * Without effect: the stand-in chart has no highlighting.
     */
    public void setHighlightEnabled(boolean enabled) {
    }

    public boolean isDrawIconsEnabled() {
        return drawIcons;
    }

    public void setDrawIcons(boolean enabled) {
        this.drawIcons = enabled;
    }
}
