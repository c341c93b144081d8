// Stand-in for MPAndroidChart (com.github.mikephil.charting): the points of a line.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * A line through its entries, drawn in the first colour; sizes are in dp.
 */
public class LineDataSet extends DataSet<Entry> {

    public enum Mode {
        LINEAR,
        CUBIC_BEZIER
    }

    private Mode mode = Mode.LINEAR;
    private float lineWidth = 1f;
    private boolean drawCircles = true;
    private int circleColor;
    private float circleRadius = 4f;
    private boolean drawFilled;
    private Drawable fillDrawable;

    public LineDataSet(List<Entry> values, String label) {
        super(values, label);
        circleColor = getColor(0);
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    public void setDrawCircles(boolean enabled) {
        this.drawCircles = enabled;
    }

    public int getCircleColor() {
        return circleColor;
    }

    public void setCircleColor(int color) {
        this.circleColor = color;
    }

    public float getCircleRadius() {
        return circleRadius;
    }

    public void setCircleRadius(float radius) {
        this.circleRadius = radius;
    }

    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }

    public void setDrawFilled(boolean filled) {
        this.drawFilled = filled;
    }

    public Drawable getFillDrawable() {
        return fillDrawable;
    }

    /**
     * The drawable that fills the area under the line when filling is on.
     */
    public void setFillDrawable(Drawable drawable) {
        this.fillDrawable = drawable;
    }

    /**
     * Without effect: the stand-in chart has no highlighting.
     */
    public void setDrawHorizontalHighlightIndicator(boolean enabled) {
    }

    /**
     * Without effect: the stand-in chart has no highlighting.
     */
    public void setDrawVerticalHighlightIndicator(boolean enabled) {
    }
}
