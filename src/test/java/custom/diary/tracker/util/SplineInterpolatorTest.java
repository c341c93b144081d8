/*
 * Checks createMonotoneCubicSpline on six points that creep, jump, stay flat and rise again. The
 * spline must hit every point and never fall while stepped by 0.05. It must stay inside the data's
 * range, keep the flat part flat, and clamp to the end values outside the x range.
 */
package custom.diary.tracker.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SplineInterpolatorTest {

    @Test
    public void passesThroughPointsStaysMonotoneAndClamps() {
        // creeps, jumps, stays flat, then rises again
        List<Float> x = Arrays.asList(0f, 1f, 2f, 3f, 5f, 6f);
        List<Float> y = Arrays.asList(0f, 0.1f, 10f, 10f, 10f, 11f);
        SplineInterpolator spline = SplineInterpolator.createMonotoneCubicSpline(x, y);

        for (int i = 0; i < x.size(); i++)
            assertEquals(y.get(i), spline.interpolate(x.get(i)), 1e-5f);

        float previous = spline.interpolate(0f);
        // t adds up float error in steps of 0.05, so the 1e-4 tolerances absorb rounding.
        for (float t = 0.05f; t <= 6f; t += 0.05f) {
            float value = spline.interpolate(t);
            assertTrue("falls at " + t, value >= previous - 1e-4f);
            assertTrue("leaves the data range at " + t, value >= 0f && value <= 11f + 1e-4f);
            previous = value;
        }
        // the flat stretch stays flat instead of overshooting
        assertEquals(10f, spline.interpolate(4f), 1e-5f);

        // Outside the x range the spline returns the first or last y exactly.
        assertEquals(0f, spline.interpolate(-3f), 0f);
        assertEquals(11f, spline.interpolate(40f), 0f);
    }
}
