// Stand-in for the maker's own tab bar library (custom.diary.library.ntb), which is not served: a row
// of tabs bound to a ViewPager.
package custom.diary.library.ntb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A bar of tabs, one child view per model, each drawing its icon and title in the active colour
 * when selected and in the inactive colour otherwise, and a dot in the model's colour while its
 * badge shows. Tapping a tab (a click on getChildAt(i)) selects page i of the pager; a page change
 * of the pager selects its tab (child isSelected()) and is passed on to the listener.
 */
public class NavigationTabBar extends LinearLayout {

    private final List<Model> models = new ArrayList<>();
    private int activeColor = Color.WHITE;
    private int inactiveColor = Color.GRAY;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener onPageChangeListener;

    private final ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (onPageChangeListener != null) {
                onPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            select(position);
            if (onPageChangeListener != null) {
                onPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (onPageChangeListener != null) {
                onPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    };

    public NavigationTabBar(Context context) {
        super(context);
    }

    public NavigationTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setActiveColor(int color) {
        this.activeColor = color;
        invalidateTabs();
    }

    public void setInactiveColor(int color) {
        this.inactiveColor = color;
        invalidateTabs();
    }

    public void setBgColor(int color) {
        setBackgroundColor(color);
    }

    public List<Model> getModels() {
        return models;
    }

    /**
     * Makes one tab per model, in order.
     */
    public void setModels(List<Model> models) {
        this.models.clear();
        this.models.addAll(models);
        removeAllViews();
        for (Model model : models) {
            model.tab = new TabView(getContext(), model);
            addView(model.tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
    }

    /**
     * Binds the bar to the pager and selects page index.
     */
    public void setViewPager(ViewPager pager, int index) {
        this.viewPager = pager;
        pager.addOnPageChangeListener(pagerListener);
        pager.setCurrentItem(index);
        select(index);
    }

    /**
     * The listener that the pager's page changes are passed on to.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.onPageChangeListener = listener;
    }

    private void select(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
        }
    }

    private void invalidateTabs() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).invalidate();
        }
    }

    public static class Model {

        private final Drawable icon;
        private final int color;
        private final String title;
        private boolean badgeShowing;
        private View tab;

        private Model(Drawable icon, int color, String title) {
            this.icon = icon.mutate();
            this.color = color;
            this.title = title;
        }

        public void showBadge() {
            setBadgeShowing(true);
        }

        public void hideBadge() {
            setBadgeShowing(false);
        }

        private void setBadgeShowing(boolean showing) {
            badgeShowing = showing;
            if (tab != null) {
                tab.invalidate();
            }
        }

        public static class Builder {

            private final Drawable icon;
            private final int color;
            private String title;

            /**
             * @param color the colour of the badge dot
             */
            public Builder(Drawable icon, int color) {
                this.icon = icon;
                this.color = color;
            }

            public Builder title(String title) {
                this.title = title;
                return this;
            }

            public Model build() {
                return new Model(icon, color, title);
            }
        }
    }

    /**
     * A tab: the icon tinted in the state's colour, the title under it, the badge dot at the
     * icon's top right corner.
     */
    private class TabView extends View {

        private final Model model;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        TabView(Context context, Model model) {
            super(context);
            this.model = model;
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = indexOfChild(v);
                    select(index);
                    if (viewPager != null) {
                        viewPager.setCurrentItem(index);
                    }
                }
            });
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float density = getResources().getDisplayMetrics().density;
            int color = isSelected() ? activeColor : inactiveColor;
            int size = (int) (24 * density);
            paint.setTextSize(11 * density);
            int left = (getWidth() - size) / 2;
            int top = (int) ((getHeight() - size - paint.getTextSize() - 2 * density) / 2);
            model.icon.setBounds(left, top, left + size, top + size);
            model.icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            model.icon.draw(canvas);
            if (model.title != null) {
                paint.setColor(color);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(model.title, getWidth() / 2f, top + size + 2 * density + paint.getTextSize(), paint);
            }
            if (model.badgeShowing) {
                paint.setColor(model.color);
                canvas.drawCircle(left + size, top, 4 * density, paint);
            }
        }
    }
}
