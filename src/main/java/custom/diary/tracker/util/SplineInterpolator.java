package custom.diary.tracker.util;

import java.util.Arrays;
import java.util.List;

/**
 * Monotone cubic curve through a set of points (Fritsch-Carlson): between two points it never
 * rises or falls past them, so daily means drawn with it keep their shape without overshooting.
 */
public class SplineInterpolator {

    private final float[] mX;
    private final float[] mY;
    private final float[] mTangents;

    /**
     * The arrays are kept as given. The factory builds fresh ones, so the caller's lists are not
     * shared.
     */
    private SplineInterpolator(float[] x, float[] y, float[] tangents) {
        mX = x;
        mY = y;
        mTangents = tangents;
    }

    /**
     * x must be strictly increasing and hold at least two points, with one y per x.
     */
    public static SplineInterpolator createMonotoneCubicSpline(List<Float> x, List<Float> y) {
        // With fewer than two points, the first secant lookup below throws.
        int n = x.size();
        float[] xs = new float[n];
        float[] ys = new float[n];
        for (int i = 0; i < n; i++) {
            xs[i] = x.get(i);
            ys[i] = y.get(i);
        }

        // Slope of the straight line across each segment
        float[] secants = new float[n - 1];
        for (int i = 0; i < n - 1; i++)
            secants[i] = (ys[i + 1] - ys[i]) / (xs[i + 1] - xs[i]);

        // First guess of the tangent at each point: the end slopes at the ends, the mean of the two
        // neighbouring slopes inside, and flat where the data turns (a peak or a valley).
        float[] tangents = new float[n];
        tangents[0] = secants[0];
        tangents[n - 1] = secants[n - 2];
        for (int i = 1; i < n - 1; i++) {
            // A product of zero or below means the slopes differ in sign or one of them is flat.
            if (secants[i - 1] * secants[i] <= 0)
                tangents[i] = 0;
            else
                tangents[i] = (secants[i - 1] + secants[i]) / 2;
        }

        // Per segment: a flat segment gets flat tangents at both ends; otherwise tangents too steep
        // for the slope (alpha^2 + beta^2 > 9) are scaled back onto that circle, which keeps the
        // segment monotone.
        for (int i = 0; i < n - 1; i++) {
            if (secants[i] == 0) {
                tangents[i] = 0;
                tangents[i + 1] = 0;
            } else {
                // For example, a secant of 1 with tangents 3 and 3 gives a radius of 18, which is
                // over 9. tau is then 3/√18 ≈ 0.707, and both tangents become ≈ 2.12.
                float alpha = tangents[i] / secants[i];
                float beta = tangents[i + 1] / secants[i];
                float radius = alpha * alpha + beta * beta;
                if (radius > 9) {
                    float tau = 3 / (float) Math.sqrt(radius);
                    tangents[i] = tau * alpha * secants[i];
                    tangents[i + 1] = tau * beta * secants[i];
                }
            }
        }

        return new SplineInterpolator(xs, ys, tangents);
    }

    /**
     * Value of the curve at x; before the first point it is the first y, after the last the last y.
     */
    public float interpolate(float x) {
        int n = mX.length;
        if (x <= mX[0]) return mY[0];
        if (x >= mX[n - 1]) return mY[n - 1];

        int found = Arrays.binarySearch(mX, x);
        // An x that matches a point exactly returns that point's y.
        if (found >= 0) return mY[found];
        // Segment [i, i+1] that holds x
        int i = -found - 2;

        // Cubic Hermite form on the segment, with t running from 0 to 1
        float h = mX[i + 1] - mX[i];
        float t = (x - mX[i]) / h;
        float t2 = t * t;
        float t3 = t2 * t;
        // At t = 0 this is mY[i] and at t = 1 it is mY[i + 1], so the curve passes through every
        // point.
        return (2 * t3 - 3 * t2 + 1) * mY[i]
                + (t3 - 2 * t2 + t) * h * mTangents[i]
                + (-2 * t3 + 3 * t2) * mY[i + 1]
                + (t3 - t2) * h * mTangents[i + 1];
    }
}
