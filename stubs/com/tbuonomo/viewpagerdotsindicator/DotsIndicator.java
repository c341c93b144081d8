// Stand-in for the viewpagerdotsindicator library: a row of dots, one per page of a ViewPager.
package com.tbuonomo.viewpagerdotsindicator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Shows one dot per page of the ViewPager given to setViewPager; the dot of the current page is
 * larger and darker, and follows the page changes.
 */
public class DotsIndicator extends LinearLayout {

    private ViewPager viewPager;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            showCurrent(position);
        }
    };

    public DotsIndicator(Context context) {
        this(context, null);
    }

    public DotsIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pageListener);
        }
        this.viewPager = viewPager;
        removeAllViews();
        int pages = viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        for (int i = 0; i < pages; i++) {
            addView(new View(getContext()));
        }
        viewPager.addOnPageChangeListener(pageListener);
        showCurrent(viewPager.getCurrentItem());
    }

    private void showCurrent(int current) {
        float dp = getResources().getDisplayMetrics().density;
        for (int i = 0; i < getChildCount(); i++) {
            int size = (int) ((i == current ? 10 : 7) * dp);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins((int) (4 * dp), 0, (int) (4 * dp), 0);
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == current ? Color.DKGRAY : Color.LTGRAY);
            getChildAt(i).setBackground(dot);
            getChildAt(i).setLayoutParams(params);
        }
    }
}
