// Stand-in for MPAndroidChart (com.github.mikephil.charting): a chart of bars and lines, drawn
// plainly, with no animation, touch, zoom or highlighting.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the bars (stacked parts in their data set's colours) and lines of its data, scaled to the
 * x axis range and the left axis range, with the labels of both axes and a legend below. With no
 * data, or no entries, it draws the no-data text.
 */
public class CombinedChart extends View {

    /** About this many labels per axis. */
    private static final int LABEL_COUNT = 5;
    /** Width of a bar, in x units. */
    private static final float BAR_WIDTH = 0.85f;
    private static final String NO_DATA_TEXT = "No chart data available.";

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CombinedData data;
    private int noDataTextColor = Color.BLACK;
    private boolean drawGridBackground;
    private boolean drawBorders;

    // the plot area and ranges of the current onDraw
    private float plotLeft, plotTop, plotRight, plotBottom;
    private float xMin, xMax, yMin, yMax;

    public CombinedChart(Context context) {
        super(context);
    }

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CombinedData getData() {
        return data;
    }

    /**
     * @param data the data to draw, or null for none
     */
    public void setData(CombinedData data) {
        this.data = data;
        invalidate();
    }

    /**
     * Removes the data.
     */
    public void clear() {
        setData(null);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    /**
     * The right axis; the stand-in draws none.
     */
    public YAxis getAxisRight() {
        return axisRight;
    }

    /**
     * The description; the stand-in draws none.
     */
    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setNoDataTextColor(int color) {
        this.noDataTextColor = color;
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        this.drawBorders = enabled;
    }

    /**
     * Draws at once: the stand-in does not animate.
     */
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    /**
     * Draws at once: the stand-in does not animate.
     */
    public void animateY(int durationMillis) {
        invalidate();
    }

    /**
     * Without effect: the stand-in does not zoom.
     */
    public void resetZoom() {
    }

    /**
     * Without effect: the stand-in does not zoom.
     */
    public void setPinchZoom(boolean enabled) {
    }

    /**
     * Without effect: the stand-in does not scroll.
     */
    public void setDragDecelerationFrictionCoef(float coef) {
    }

    /**
     * Without effect: the stand-in has no highlighting.
     */
    public void setHighlightFullBarEnabled(boolean enabled) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        paint.setTextSize(12 * density);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        // In the library only null data gives the no-data text. Here data whose sets hold no
        // entries gives it too, where the library would draw an empty chart.
        if (!findRanges()) {
            paint.setColor(noDataTextColor);
            canvas.drawText(NO_DATA_TEXT, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        xAxis.calculate(xMin, xMax);
        axisLeft.calculate(yMin, yMax);
        xMin = xAxis.getAxisMinimum();
        xMax = Math.max(xAxis.getAxisMaximum(), xMin + 1);
        yMin = axisLeft.getAxisMinimum();
        // Each axis here spans exactly the entries' range. A range of zero is widened only upward,
        // by 1. The library widens a zero range at both ends and gives the left axis extra space
        // above and below, 10% each by default. Here the highest bar or point touches the top of
        // the plot.
        yMax = Math.max(axisLeft.getAxisMaximum(), yMin + 1);

        float textSize = paint.getTextSize();
        List<Float> yTicks = ticks(axisLeft, yMin, yMax);
        List<Float> xTicks = ticks(xAxis, xMin, xMax);
        float labelWidth = 0;
        if (axisLeft.isEnabled()) {
            for (float value : yTicks) {
                labelWidth = Math.max(labelWidth, paint.measureText(label(axisLeft, value)));
            }
        }
        plotLeft = getPaddingLeft() + labelWidth + 4 * density;
        plotRight = getWidth() - getPaddingRight() - 8 * density;
        plotTop = getPaddingTop() + textSize;
        plotBottom = getHeight() - getPaddingBottom() - (xAxis.isEnabled() ? textSize + 4 * density : 0)
                - (legend.isEnabled() ? textSize + 8 * density : 0);

        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(plotLeft, plotTop, plotRight, plotBottom, paint);
        }
        drawAxes(canvas, xTicks, yTicks, density);
        canvas.save();
        canvas.clipRect(plotLeft, plotTop, plotRight, plotBottom);
        // No value text is drawn over bars or points. The library draws it by default unless a
        // data set turns values off.
        drawBars(canvas);
        drawLines(canvas, density);
        canvas.restore();
        if (legend.isEnabled()) {
            drawLegend(canvas, density);
        }
    }

    /**
     * Sets xMin..xMax and yMin..yMax to the range of the entries; false if there are none.
     */
    private boolean findRanges() {
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;
        if (data != null && data.getBarData() != null) {
            for (IBarDataSet set : data.getBarData().getDataSets()) {
                for (int i = 0; i < set.getEntryCount(); i++) {
                    BarEntry entry = set.getEntryForIndex(i);
                    float positive = 0, negative = 0;
                    for (float value : entry.getYVals()) {
                        if (value >= 0) positive += value;
                        else negative += value;
                    }
                    include(entry.getX() - 0.5f, negative);
                    include(entry.getX() + 0.5f, positive);
                }
            }
        }
        if (data != null && data.getLineData() != null) {
            for (LineDataSet set : data.getLineData().getDataSets()) {
                for (int i = 0; i < set.getEntryCount(); i++) {
                    include(set.getEntryForIndex(i).getX(), set.getEntryForIndex(i).getY());
                }
            }
        }
        return xMin <= xMax;
    }

    private void include(float x, float y) {
        xMin = Math.min(xMin, x);
        xMax = Math.max(xMax, x);
        yMin = Math.min(yMin, y);
        yMax = Math.max(yMax, y);
    }

    /**
     * The label values of an axis: multiples of a step that is a multiple of the granularity.
     */
    private static List<Float> ticks(AxisBase axis, float min, float max) {
        float step = (max - min) / LABEL_COUNT;
        float granularity = axis.getGranularity();
        if (granularity > 0) {
            step = Math.max(granularity, (float) Math.ceil(step / granularity) * granularity);
        }
        List<Float> ticks = new ArrayList<>();
        for (double value = Math.ceil(min / step) * step; value <= max; value += step) {
            ticks.add((float) value);
        }
        return ticks;
    }

    private static String label(AxisBase axis, float value) {
        // With no formatter set, the plain float is written, as 10.0 or 3.4. In the library this
        // getter never returns null, because it falls back to a default formatter.
        if (axis.getValueFormatter() == null) return String.valueOf(value);
        return axis.getValueFormatter().getFormattedValue(value, axis);
    }

    private float toX(float x) {
        return plotLeft + (x - xMin) / (xMax - xMin) * (plotRight - plotLeft);
    }

    private float toY(float y) {
        return plotBottom - (y - yMin) / (yMax - yMin) * (plotBottom - plotTop);
    }

    private void drawAxes(Canvas canvas, List<Float> xTicks, List<Float> yTicks, float density) {
        paint.setStrokeWidth(density);
        if (xAxis.isEnabled()) {
            paint.setColor(xAxis.getTextColor());
            paint.setTextAlign(Paint.Align.CENTER);
            for (float value : xTicks) {
                // X labels always go under the plot here. The library's x axis defaults to the top
                // position, so a chart that never sets the position shows its labels above the
                // plot in the library.
                canvas.drawText(label(xAxis, value), toX(value), plotBottom + paint.getTextSize() + 2 * density, paint);
            }
            // Grid lines are a fixed light grey here. The library draws them in the axis's grid
            // colour, which is grey by default.
            paint.setColor(Color.LTGRAY);
            if (xAxis.isDrawGridLinesEnabled()) {
                for (float value : xTicks) {
                    canvas.drawLine(toX(value), plotTop, toX(value), plotBottom, paint);
                }
            }
            paint.setColor(xAxis.getAxisLineColor());
            canvas.drawLine(plotLeft, plotBottom, plotRight, plotBottom, paint);
        }
        if (axisLeft.isEnabled()) {
            paint.setColor(axisLeft.getTextColor());
            paint.setTextAlign(Paint.Align.RIGHT);
            for (float value : yTicks) {
                canvas.drawText(label(axisLeft, value), plotLeft - 4 * density, toY(value) + paint.getTextSize() / 3, paint);
            }
            paint.setColor(Color.LTGRAY);
            if (axisLeft.isDrawGridLinesEnabled()) {
                for (float value : yTicks) {
                    canvas.drawLine(plotLeft, toY(value), plotRight, toY(value), paint);
                }
            }
            paint.setColor(axisLeft.getAxisLineColor());
            canvas.drawLine(plotLeft, plotTop, plotLeft, plotBottom, paint);
        }
        if (drawBorders) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            canvas.drawRect(plotLeft, plotTop, plotRight, plotBottom, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Each bar from 0, its parts stacked upwards (negative parts downwards) in the set's colours.
     */
    private void drawBars(Canvas canvas) {
        if (data.getBarData() == null) return;
        for (IBarDataSet set : data.getBarData().getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry entry = set.getEntryForIndex(i);
                float[] parts = entry.getYVals();
                float positive = 0, negative = 0;
                for (int j = 0; j < parts.length; j++) {
                    float from = parts[j] >= 0 ? positive : negative;
                    float to = from + parts[j];
                    if (parts[j] >= 0) positive = to;
                    else negative = to;
                    paint.setColor(set.getColor(j));
                    canvas.drawRect(toX(entry.getX() - BAR_WIDTH / 2), toY(Math.max(from, to)),
                            toX(entry.getX() + BAR_WIDTH / 2), toY(Math.min(from, to)), paint);
                }
            }
        }
    }

    private void drawLines(Canvas canvas, float density) {
        if (data.getLineData() == null) return;
        for (LineDataSet set : data.getLineData().getDataSets()) {
            int count = set.getEntryCount();
            if (count == 0) continue;
            Path path = new Path();
            path.moveTo(toX(set.getEntryForIndex(0).getX()), toY(set.getEntryForIndex(0).getY()));
            for (int i = 1; i < count; i++) {
                float x0 = toX(set.getEntryForIndex(i - 1).getX());
                float y0 = toY(set.getEntryForIndex(i - 1).getY());
                float x = toX(set.getEntryForIndex(i).getX());
                float y = toY(set.getEntryForIndex(i).getY());
                if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                    path.cubicTo((x0 + x) / 2, y0, (x0 + x) / 2, y, x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            if (set.isDrawFilledEnabled()) {
                Path area = new Path(path);
                area.lineTo(toX(set.getEntryForIndex(count - 1).getX()), plotBottom);
                area.lineTo(toX(set.getEntryForIndex(0).getX()), plotBottom);
                area.close();
                Drawable fill = set.getFillDrawable();
                if (fill != null) {
                    canvas.save();
                    canvas.clipPath(area);
                    fill.setBounds((int) plotLeft, (int) plotTop, (int) plotRight, (int) plotBottom);
                    fill.draw(canvas);
                    canvas.restore();
                } else {
                    // Without a fill drawable, the area takes the line's colour here. The library
                    // fills with the set's own fill colour, a light blue by default, and only the
                    // alpha of 85 matches the library default.
                    paint.setColor(set.getColor(0));
                    paint.setAlpha(85);
                    canvas.drawPath(area, paint);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(set.getLineWidth() * density);
            paint.setColor(set.getColor(0));
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < count; i++) {
                Entry entry = set.getEntryForIndex(i);
                float x = toX(entry.getX());
                float y = toY(entry.getY());
                if (set.isDrawCirclesEnabled()) {
                    paint.setColor(set.getCircleColor());
                    // A plain disc is drawn here. By default the library draws each circle with a
                    // white hole in its middle.
                    canvas.drawCircle(x, y, set.getCircleRadius() * density, paint);
                }
                Drawable icon = entry.getIcon();
                if (icon != null && set.isDrawIconsEnabled()) {
                    int halfWidth = icon.getIntrinsicWidth() / 2;
                    int halfHeight = icon.getIntrinsicHeight() / 2;
                    icon.setBounds((int) x - halfWidth, (int) y - halfHeight, (int) x + halfWidth, (int) y + halfHeight);
                    icon.draw(canvas);
                }
            }
        }
    }

    /**
     * A colour square and a label for each stack part of the bars (or each bar set without stack
     * labels) and for each line, in a row under the chart.
     */
    private void drawLegend(Canvas canvas, float density) {
        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        if (data.getBarData() != null) {
            for (IBarDataSet set : data.getBarData().getDataSets()) {
                String[] stackLabels = set.getStackLabels();
                if (stackLabels == null) stackLabels = new String[]{set.getLabel()};
                for (int i = 0; i < stackLabels.length; i++) {
                    labels.add(stackLabels[i]);
                    colors.add(set.getColor(i));
                }
            }
        }
        if (data.getLineData() != null) {
            for (LineDataSet set : data.getLineData().getDataSets()) {
                labels.add(set.getLabel());
                colors.add(set.getColor(0));
            }
        }
        float textSize = paint.getTextSize();
        float baseline = getHeight() - getPaddingBottom() - 4 * density;
        float x = plotLeft;
        paint.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i < labels.size(); i++) {
            if (labels.get(i) == null) continue;
            paint.setColor(colors.get(i));
            canvas.drawRect(x, baseline - textSize * 0.8f, x + textSize * 0.8f, baseline, paint);
            x += textSize * 0.8f + 4 * density;
            paint.setColor(legend.getTextColor());
            canvas.drawText(labels.get(i), x, baseline, paint);
            x += paint.measureText(labels.get(i)) + 12 * density;
        }
    }
}
