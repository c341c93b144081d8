package custom.diary.tracker;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Fades the tutorial pages in and out while they are swiped.
 */
public class TutorialPageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        // position is 0 for the page in view and -1 or 1 for its neighbours; pages further away
        // are hidden.
        if (position <= -1 || position >= 1) {
            page.setAlpha(0);
        } else {
            // For example, a page at 0.25 has alpha 0.75. Halfway through a swipe, both pages are
            // at 0.5.
            page.setAlpha(1 - Math.abs(position));
        }
    }
}
