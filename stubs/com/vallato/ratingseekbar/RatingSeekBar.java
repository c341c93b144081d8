// Stand-in for the ratingseekbar library: a seek bar of whole values from 0 to 10.
package com.vallato.ratingseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A track with a dot for each value 0 to 10 and a thumb showing the current value. A touch at x
 * (also one passed to onTouchEvent by another view) sets the value of the nearest dot and calls
 * the OnRatingSeekBarChangeListener; x beyond the track gives 0 or 10.
 */
public class RatingSeekBar extends View {

    private static final int MAX = 10;

    public interface OnRatingSeekBarChangeListener {

        void onProgressChanged(RatingSeekBar seekBar, int value);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;
    private int value;
    private OnRatingSeekBarChangeListener listener;

    public RatingSeekBar(Context context) {
        this(context, null);
    }

    public RatingSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = getResources().getDisplayMetrics().density;
        trackPaint.setColor(Color.LTGRAY);
        trackPaint.setStrokeWidth(4 * dp);
        thumbPaint.setColor(Color.rgb(0x3F, 0x51, 0xB5));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(14 * dp);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnSeekBarChangeListener(OnRatingSeekBarChangeListener listener) {
        this.listener = listener;
    }

    private float thumbRadius() {
        return 14 * dp;
    }

    private float trackStart() {
        return getPaddingLeft() + thumbRadius();
    }

    private float trackEnd() {
        return getWidth() - getPaddingRight() - thumbRadius();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (2 * thumbRadius()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + thumbRadius();
        float step = (trackEnd() - trackStart()) / MAX;
        canvas.drawLine(trackStart(), y, trackEnd(), y, trackPaint);
        for (int i = 0; i <= MAX; i++) {
            canvas.drawCircle(trackStart() + i * step, y, 4 * dp, trackPaint);
        }
        float x = trackStart() + value * step;
        canvas.drawCircle(x, y, thumbRadius(), thumbPaint);
        canvas.drawText(Integer.toString(value), x, y - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
            return true;
        }
        // Not laid out yet (shown only now): no track to map x to.
        if (trackEnd() <= trackStart()) {
            return true;
        }
        float fraction = (event.getX() - trackStart()) / (trackEnd() - trackStart());
        value = Math.max(0, Math.min(MAX, Math.round(fraction * MAX)));
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, value);
        }
        return true;
    }
}
