/*
 * Starts the app as a fresh install and checks that the pager's adapter gives the calendar, stats,
 * correlations, export and settings fragments at positions 0 to 4, each with a view. It also
 * checks the default category folders. Finally, selecting tab 3 must make the export page current
 * and visible, with its button shown.
 */
package custom.diary.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final DiaryApp app = new DiaryApp();

    @Test
    public void startsOnAFreshInstallWithTheFiveTabsInOrder() {
        MainActivity activity = app.start();
        ViewPager pager = activity.findViewById(R.id.vp_horizontal_ntb);

        Class<?>[] tabs = {FragmentCalendar.class, FragmentStats.class, FragmentCorrelations.class,
                FragmentExport.class, FragmentSettings.class};
        for (int i = 0; i < tabs.length; i++) {
            Fragment page = (Fragment) activity.mAdapter.instantiateItem(pager, i);
            assertEquals(tabs[i], page.getClass());
            assertTrue(page.getView() != null);
        }
        // the calendar made the six default categories on first run
        assertEquals(6, DiaryApp.itemsFolder().list().length);

        // Position 3 is FragmentExport, the fourth class in tabs above.
        app.selectTab(3);

        assertEquals(3, pager.getCurrentItem());
        Fragment export = (Fragment) activity.mAdapter.instantiateItem(pager, 3);
        assertTrue(export.getUserVisibleHint());
        assertTrue(export.getView().findViewById(R.id.export_button).isShown());
    }
}
