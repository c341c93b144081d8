// Stand-in for the IndicatorSeekBar library: a horizontal bar with a thumb and an indicator text.
package com.warkiz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar from 0 to 100 whose progress is drawn as a coloured part of the track, a thumb and, above
 * the thumb, the indicator text: the format with "${PROGRESS}" replaced by the rounded progress.
 * Dragging the thumb sets the progress and calls the OnSeekChangeListener.
 */
public class IndicatorSeekBar extends View {

    /**
     * The range is fixed at 0 to 100 in this stub; the library's bar also defaults to that range,
     * but its setMin and setMax can change it.
     */
    private static final float MIN = 0f;
    private static final float MAX = 100f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;
    private float progress = MIN;
    private String indicatorTextFormat = "${PROGRESS}";
    private OnSeekChangeListener listener;

    public IndicatorSeekBar(Context context) {
        this(context, null);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = getResources().getDisplayMetrics().density;
        trackPaint.setColor(Color.LTGRAY);
        trackPaint.setStrokeWidth(4 * dp);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.rgb(0x00, 0x96, 0x88));
        progressPaint.setStrokeWidth(4 * dp);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(14 * dp);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(float progress) {
        this.progress = Math.max(MIN, Math.min(MAX, progress));
        invalidate();
    }

    public int getProgress() {
        return Math.round(progress);
    }

    public float getProgressFloat() {
        return progress;
    }

    /** The text shown above the thumb; "${PROGRESS}" in it stands for the progress. */
    public void setIndicatorTextFormat(String format) {
        indicatorTextFormat = format;
        invalidate();
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }

    private float thumbRadius() {
        return 8 * dp;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (textPaint.getFontSpacing() + 4 * dp + 2 * thumbRadius()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    private float trackStart() {
        return getPaddingLeft() + thumbRadius();
    }

    private float trackEnd() {
        return getWidth() - getPaddingRight() - thumbRadius();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() - getPaddingBottom() - thumbRadius();
        float x = trackStart() + (progress - MIN) / (MAX - MIN) * (trackEnd() - trackStart());
        canvas.drawLine(trackStart(), y, trackEnd(), y, trackPaint);
        canvas.drawLine(trackStart(), y, x, y, progressPaint);
        canvas.drawCircle(x, y, thumbRadius(), progressPaint);
        String text = indicatorTextFormat.replace("${PROGRESS}", Integer.toString(getProgress()));
        float half = textPaint.measureText(text) / 2;
        float textX = Math.max(half, Math.min(getWidth() - half, x));
        canvas.drawText(text, textX, y - thumbRadius() - 4 * dp - textPaint.descent(), textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                seekTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                seekTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
        }
        return false;
    }

    private void seekTo(float x) {
        float fraction = (x - trackStart()) / Math.max(1f, trackEnd() - trackStart());
        setProgress(MIN + fraction * (MAX - MIN));
        if (listener != null) {
            // The SeekParams passed here carries no data in this stub, unlike the library's, which
            // holds the bar, the progress and whether the user made the change.
            listener.onSeeking(new SeekParams());
        }
    }
}
