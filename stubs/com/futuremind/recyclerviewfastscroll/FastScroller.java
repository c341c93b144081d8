// Stand-in for the recyclerviewfastscroll library: a scroll handle beside a RecyclerView.
package com.futuremind.recyclerviewfastscroll;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A thin handle at the right edge that follows the list's scroll position. Dragging it scrolls
 * the list to the matching position, while a bubble left of the handle shows the adapter's
 * section title (SectionTitleProvider) of the first visible position. Touches left of the handle
 * are not taken, so the view may lie over the list.
 */
public class FastScroller extends FrameLayout {

    private final View handle;
    private final TextView bubble;
    private RecyclerView recyclerView;
    private boolean dragging;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            if (dragging) {
                showTitle();
            } else {
                placeHandleFromList();
            }
        }
    };

    public FastScroller(Context context) {
        this(context, null);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        float dp = getResources().getDisplayMetrics().density;

        handle = new View(context);
        handle.setBackground(rounded(Color.GRAY, 3 * dp));
        addView(handle, new LayoutParams((int) (6 * dp), (int) (40 * dp), Gravity.TOP | Gravity.RIGHT));

        bubble = new TextView(context);
        bubble.setBackground(rounded(Color.DKGRAY, 16 * dp));
        bubble.setTextColor(Color.WHITE);
        bubble.setPadding((int) (12 * dp), (int) (6 * dp), (int) (12 * dp), (int) (6 * dp));
        bubble.setVisibility(INVISIBLE);
        LayoutParams bubbleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT);
        bubbleParams.rightMargin = (int) (14 * dp);
        addView(bubble, bubbleParams);
    }

    private static GradientDrawable rounded(int color, float radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(radius);
        return shape;
    }

    /** Follows this list from now on; a list given before is let go. */
    public void setRecyclerView(RecyclerView recyclerView) {
        if (this.recyclerView != null) {
            this.recyclerView.removeOnScrollListener(scrollListener);
        }
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
        placeHandleFromList();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!dragging) {
            placeHandleFromList();
        }
    }

    private void placeHandleFromList() {
        if (recyclerView == null) {
            return;
        }
        int scrollable = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        handle.setVisibility(scrollable > 0 ? VISIBLE : INVISIBLE);
        if (scrollable > 0) {
            float fraction = recyclerView.computeVerticalScrollOffset() / (float) scrollable;
            handle.setTranslationY(fraction * (getHeight() - handle.getHeight()));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (handle.getVisibility() != VISIBLE || event.getX() < handle.getLeft() - handle.getWidth()) {
                    return false;
                }
                dragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                scrollTo(event.getY());
                bubble.setVisibility(VISIBLE);
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                bubble.setVisibility(INVISIBLE);
                placeHandleFromList();
                return true;
        }
        return false;
    }

    /** Scrolls the list to the position at the same fraction of its length as y is of this view's height. */
    private void scrollTo(float y) {
        int track = getHeight() - handle.getHeight();
        float fraction = Math.max(0f, Math.min(1f, (y - handle.getHeight() / 2f) / Math.max(1, track)));
        handle.setTranslationY(fraction * track);
        int count = recyclerView.getAdapter().getItemCount();
        int position = Math.round(fraction * (count - 1));
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        } else {
            recyclerView.scrollToPosition(position);
        }
        showTitle(position);
    }

    private void showTitle() {
        if (recyclerView.getChildCount() > 0) {
            showTitle(recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0)));
        }
    }

    /** Puts the section title of position in the bubble, level with the handle. */
    private void showTitle(int position) {
        if (position != RecyclerView.NO_POSITION && recyclerView.getAdapter() instanceof SectionTitleProvider) {
            bubble.setText(((SectionTitleProvider) recyclerView.getAdapter()).getSectionTitle(position));
        }
        bubble.setTranslationY(Math.max(0f, handle.getTranslationY() + handle.getHeight() - bubble.getHeight()));
    }
}
