package custom.diary.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import custom.diary.library.ntb.NavigationTabBar;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnAFreshInstallWithTheFiveTabsInOrder() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.vp_horizontal_ntb);

        Class<?>[] tabs = {FragmentCalendar.class, FragmentStats.class, FragmentCorrelations.class,
                FragmentExport.class, FragmentSettings.class};
        for (int i = 0; i < tabs.length; i++) {
            Fragment page = (Fragment) activity.mAdapter.instantiateItem(pager, i);
            assertEquals(tabs[i], page.getClass());
            assertTrue(page.getView() != null);
        }
        // the calendar made the six default categories on first run
        assertEquals(6, new File(activity.getFilesDir(), "ITEMS").list().length);

        NavigationTabBar tabBar = activity.findViewById(R.id.ntb_horizontal);
        tabBar.getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(3, pager.getCurrentItem());
        Fragment export = (Fragment) activity.mAdapter.instantiateItem(pager, 3);
        assertTrue(export.getUserVisibleHint());
        assertTrue(export.getView().findViewById(R.id.export_button).isShown());
        controller.pause().stop().destroy();
    }
}
