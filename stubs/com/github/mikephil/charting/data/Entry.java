// Stand-in for MPAndroidChart (com.github.mikephil.charting): a point of a chart.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

/**
 * A point (x, y), with an optional icon drawn at it.
 */
public class Entry {

    private final float x;
    private float y;
    private Drawable icon;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
}
