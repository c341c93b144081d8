// Stand-in for the ChipsLayoutManager library: a RecyclerView layout manager of wrapping rows.
package com.beloo.widget.chipslayoutmanager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;
import com.beloo.widget.chipslayoutmanager.layouter.breaker.IRowBreaker;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays its items out left to right and starts a new row when the next item does not fit in the
 * width, when the row holds the maximum number of views or when the row breaker asks for it. All
 * items are laid out, so a RecyclerView with wrap_content height takes the height of all rows.
 * Scrolls vertically when scrolling is enabled and the rows are higher than the view.
 */
public class ChipsLayoutManager extends RecyclerView.LayoutManager {

    private int childGravity = Gravity.TOP;
    private boolean scrollingEnabled = true;
    private int maxViewsInRow = Integer.MAX_VALUE;
    private IChildGravityResolver gravityResolver;
    private IRowBreaker rowBreaker;
    private int scrollOffset;
    private int contentHeight;

    private ChipsLayoutManager() {
        // This RecyclerView reads the flag, not isAutoMeasureEnabled().
        setAutoMeasureEnabled(true);
        // A chip measured narrow in the first pass must be measured again at its full width.
        setMeasurementCacheEnabled(false);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {

        private final ChipsLayoutManager manager = new ChipsLayoutManager();

        /** Vertical gravity (Gravity.TOP, CENTER_VERTICAL or BOTTOM) of the items in a row. */
        public Builder setChildGravity(int gravity) {
            manager.childGravity = gravity;
            return this;
        }

        public Builder setScrollingEnabled(boolean enabled) {
            manager.scrollingEnabled = enabled;
            return this;
        }

        public Builder setMaxViewsInRow(int max) {
            manager.maxViewsInRow = max;
            return this;
        }

        public Builder setGravityResolver(IChildGravityResolver resolver) {
            manager.gravityResolver = resolver;
            return this;
        }

        public Builder setRowBreaker(IRowBreaker breaker) {
            manager.rowBreaker = breaker;
            return this;
        }

        /** Only rows (orientation 1) are laid out, whatever the value. */
        public Builder setOrientation(int orientation) {
            return this;
        }

        /** Rows keep the items at their own widths, whatever the strategy. */
        public Builder setRowStrategy(int strategy) {
            return this;
        }

        /** See setRowStrategy: the last row is laid out as the others. */
        public Builder withLastRow(boolean withLastRow) {
            return this;
        }

        public ChipsLayoutManager build() {
            return manager;
        }
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int left = getPaddingLeft();
        int right = getWidthMode() == View.MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : getWidth() - getPaddingRight();

        // First the rows: the child index that ends each row, its width and its height.
        List<Integer> rowEnds = new ArrayList<>();
        List<Integer> rowWidths = new ArrayList<>();
        List<Integer> rowHeights = new ArrayList<>();
        int rowWidth = 0;
        int rowHeight = 0;
        int inRow = 0;
        for (int i = 0; i < state.getItemCount(); i++) {
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            boolean full = (long) left + rowWidth + width(child) > right;
            boolean broken = i > 0 && rowBreaker != null && rowBreaker.isItemBreakRow(i - 1);
            if (inRow > 0 && (full || inRow >= maxViewsInRow || broken)) {
                rowEnds.add(i);
                rowWidths.add(rowWidth);
                rowHeights.add(rowHeight);
                rowWidth = rowHeight = inRow = 0;
            }
            rowWidth += width(child);
            rowHeight = Math.max(rowHeight, height(child));
            inRow++;
        }
        if (inRow > 0) {
            rowEnds.add(state.getItemCount());
            rowWidths.add(rowWidth);
            rowHeights.add(rowHeight);
        }

        contentHeight = getPaddingTop() + getPaddingBottom();
        for (int height : rowHeights) {
            contentHeight += height;
        }
        scrollOffset = Math.max(0, Math.min(scrollOffset, contentHeight - getHeight()));

        // Then each row's children, aligned by the gravities.
        int top = getPaddingTop() - scrollOffset;
        int start = 0;
        for (int r = 0; r < rowEnds.size(); r++) {
            int x = left;
            if (right != Integer.MAX_VALUE && gravityResolver != null) {
                int free = right - left - rowWidths.get(r);
                switch (gravityResolver.getItemGravity(start) & Gravity.HORIZONTAL_GRAVITY_MASK) {
                    case Gravity.RIGHT:
                        x += free;
                        break;
                    case Gravity.CENTER_HORIZONTAL:
                        x += free / 2;
                        break;
                }
            }
            for (int i = start; i < rowEnds.get(r); i++) {
                View child = getChildAt(i);
                int y = top;
                switch (childGravity & Gravity.VERTICAL_GRAVITY_MASK) {
                    case Gravity.BOTTOM:
                        y += rowHeights.get(r) - height(child);
                        break;
                    case Gravity.CENTER_VERTICAL:
                        y += (rowHeights.get(r) - height(child)) / 2;
                        break;
                }
                layoutDecoratedWithMargins(child, x, y, x + width(child), y + height(child));
                x += width(child);
            }
            top += rowHeights.get(r);
            start = rowEnds.get(r);
        }
    }

    private int width(View child) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
        return getDecoratedMeasuredWidth(child) + params.leftMargin + params.rightMargin;
    }

    private int height(View child) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
        return getDecoratedMeasuredHeight(child) + params.topMargin + params.bottomMargin;
    }

    @Override
    public boolean canScrollVertically() {
        return scrollingEnabled;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int next = Math.max(0, Math.min(scrollOffset + dy, contentHeight - getHeight()));
        int scrolled = next - scrollOffset;
        scrollOffset = next;
        offsetChildrenVertical(-scrolled);
        return scrolled;
    }
}
