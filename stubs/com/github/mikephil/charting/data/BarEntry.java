// Stand-in for MPAndroidChart (com.github.mikephil.charting): a bar, plain or stacked.
package com.github.mikephil.charting.data;

/**
 * A bar at x. A stacked bar keeps its parts, and its y is their sum.
 */
public class BarEntry extends Entry {

    /** The parts of a stacked bar; null for a plain bar. */
    private float[] yVals;

    public BarEntry(float x, float y) {
        super(x, y);
    }

    public BarEntry(float x, float[] vals) {
        super(x, sum(vals));
        this.yVals = vals;
    }

    /**
     * The parts of a stacked bar (the array itself), or for a plain bar a new one-element array
     * holding y: FragmentStats reads the length of the answer for any bar.
     */
    public float[] getYVals() {
        // MPAndroidChart returns null here for a plain bar; this stub never does.
        return yVals != null ? yVals : new float[]{getY()};
    }

    /**
     * Replaces the parts; y becomes their sum.
     */
    public void setVals(float[] vals) {
        this.yVals = vals;
        setY(sum(vals));
    }

    private static float sum(float[] vals) {
        float sum = 0f;
        for (float val : vals) {
            sum += val;
        }
        return sum;
    }
}
