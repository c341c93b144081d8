/*
 * Robolectric test of MainActivity's back handling, driven through the DiaryApp rule. A first back
 * press only closes the open category list. Once an event has been added, back opens a feedback
 * dialog instead, and its two confirmations start a market intent and set the rated preference.
 * Only the next back press finishes the activity.
 */
package custom.diary.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackButtonTest {

    @Rule
    public final DiaryApp app = new DiaryApp();

    @Test
    public void backClosesAListThenAsksForFeedbackOnceThenLeaves() {
        // With these tutorials marked as shown, the dialogs that latestDialog returns later are
        // the event and feedback dialogs.
        DiaryApp.tutorialsShown("tutorial_intro", "tutorial_event_added");
        MainActivity activity = app.start();
        RecyclerView items = activity.findViewById(R.id.rv_sub_category_expandable);

        activity.findViewById(R.id.category_icon_0).performClick();
        DiaryApp.idle();
        activity.onBackPressed();
        DiaryApp.idle();
        // The item list is hidden, yet the activity stays open: this first press only closes the
        // list.
        assertEquals(View.GONE, items.getVisibility());
        assertFalse(activity.isFinishing());

        // an event added since: back asks for feedback instead of leaving
        activity.findViewById(R.id.category_icon_0).performClick();
        DiaryApp.idle();
        // The first item's plus button opens its event dialog, and OK saves one event.
        items.getChildAt(0).findViewById(R.id.plus_button).performClick();
        DiaryApp.idle();
        DiaryApp.latestDialog().findViewById(R.id.ok_button).performClick();
        DiaryApp.idle();
        activity.onBackPressed();
        DiaryApp.idle();
        Dialog feedback = DiaryApp.latestDialog();
        assertTrue(feedback.isShowing());
        // Yes and then yes_sure lead to the store page; the rated flag is set by the same path.
        DiaryApp.pressButton(feedback, activity.getString(R.string.yes));
        DiaryApp.pressButton(DiaryApp.latestDialog(), activity.getString(R.string.yes_sure));

        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=custom.diary.tracker", market.getDataString());
        assertTrue(DiaryApp.prefs().getBoolean("rated", false));
        assertFalse(activity.isFinishing());

        // Once the feedback has been answered, this press finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
