/*
 * Checks the tutorial dialogs shown over the main activity. The intro test pages through the
 * three-page intro with its left and right labels and checks that the wider dot follows the page.
 * It also checks that the right label on the last page closes the intro and that a restart shows
 * no new dialog. The tip test marks the other tutorials as shown and turns tips on in the rule. It
 * then checks that three tab changes bring exactly one tip from R.array.tips, and that ticking its
 * checkbox before closing stops later tips.
 */
package custom.diary.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    @Rule
    public final DiaryApp app = new DiaryApp();

    @Test
    public void introTutorialPagesWithItsTextsAndDotsAndShowsOnlyOnce() {
        app.start();
        Dialog intro = DiaryApp.latestDialog();
        ViewPager pager = intro.findViewById(R.id.viewpager);
        TextView left = intro.findViewById(R.id.left_tv);
        TextView right = intro.findViewById(R.id.right_tv);
        DotsIndicator dots = intro.findViewById(R.id.dots_indicator);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());

        right.performClick();
        // The pager moves by scrolling, so the clock is run on before the page is read.
        DiaryApp.idleFor(1000);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, left.getVisibility());
        // The dot of the current page is wider than the others.
        assertTrue(dots.getChildAt(1).getLayoutParams().width > dots.getChildAt(0).getLayoutParams().width);

        left.performClick();
        DiaryApp.idleFor(1000);
        assertEquals(0, pager.getCurrentItem());
        // On the first page there is no page back, so the left label is hidden.
        assertEquals(View.INVISIBLE, left.getVisibility());

        right.performClick();
        right.performClick();
        DiaryApp.idleFor(1000);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(DiaryApp.context().getString(R.string.close_tutorial), right.getText().toString());
        right.performClick();
        assertFalse(intro.isShowing());

        // Dialogs shown so far; a restart that adds none shows the intro is shown only once.
        int shown = ShadowDialog.getShownDialogs().size();
        app.restart();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void everyThirdTipCallShowsATipUntilTipsAreStopped() {
        // These names mark the tutorials as shown so that they do not open, and the only new
        // dialog is the tip.
        DiaryApp.tutorialsShown("tutorial_intro", "tutorial_correlations", "tutorial_export");
        app.tips = true;
        app.start();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        int before = dialogs.size();

        // the stats, correlations and export tabs each ask for a tip when they show
        app.selectTab(1);
        app.selectTab(2);
        app.selectTab(3);

        // Three tabs each ask for a tip, and only one dialog appears: every third call shows one.
        assertEquals(before + 1, dialogs.size());
        Dialog tip = dialogs.get(before);
        assertEquals(View.VISIBLE, tip.findViewById(R.id.tips_layout).getVisibility());
        ViewGroup page = (ViewGroup) ((ViewPager) tip.findViewById(R.id.viewpager)).getChildAt(0);
        // The tip text is the second child of the first child of the pager's first page.
        String text = ((TextView) ((ViewGroup) page.getChildAt(0)).getChildAt(1)).getText().toString();
        String[] tips = DiaryApp.context().getResources().getStringArray(R.array.tips);
        assertTrue(text, Arrays.asList(tips).contains(text));

        ((AppCompatCheckBox) tip.findViewById(R.id.checkbox)).setChecked(true);
        tip.findViewById(R.id.right_tv).performClick();
        assertFalse(tip.isShowing());

        // Tabs 1 to 3 ask three more times, enough to reach the next third call; with the box
        // ticked no dialog comes.
        for (int page0 = 0; page0 < 4; page0++) {
            app.selectTab(page0);
        }
        assertEquals(before + 1, dialogs.size());
    }
}
