package custom.diary.tracker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.rey.material.widget.Spinner;

import custom.diary.library.ntb.NavigationTabBar;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs MainActivity the way its host starts it, for the job tests, and writes the app's data:
 * item files under ITEMS and default preferences. Closes the activity and its dialogs after each
 * test, since FragmentCalendar keeps dialogs and timers in static fields.
 */
public class DiaryApp extends ExternalResource {

    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    /** Tips show on every third page a tab shows, in any test; only a test of them turns them on. */
    public boolean tips;

    public MainActivity start() {
        // Tips stay off unless the test sets tips before start.
        if (!tips) {
            tutorialsShown("stop_showing_tips");
        }
        // Robolectric inflates an AlertDialog's setView layout with the application, so the
        // application needs the app's theme as well as the activity.
        RuntimeEnvironment.getApplication().setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
        // setup runs create, start and resume; visible attaches the window so views get laid out
        // and clicks work.
        controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        activity = controller.get();
        // Runs what the activity posted while starting.
        idle();
        return activity;
    }

    /** Stops the activity and starts a new one on the same files and preferences. */
    public MainActivity restart() {
        finish();
        return start();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets animations and delayed posts run, as a second of real time would. */
    public static void idleFor(long millis) {
        // Advances the main looper's clock, so posts delayed up to millis run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Selects a page through the tab bar, as a tap on its tab does. */
    public void selectTab(int page) {
        NavigationTabBar tabBar = activity.findViewById(R.id.ntb_horizontal);
        tabBar.getChildAt(page).performClick();
        // One second for the pager to settle on the page.
        idleFor(1000);
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The button of a dialog that shows the given text, or null. */
    public static Button button(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the given text, ignoring case, so
        // the first Button found wins.
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button) {
                return (Button) view;
            }
        }
        return null;
    }

    /** Clicks the button of a dialog that shows the given text, as a tap on it does. */
    public static void pressButton(Dialog dialog, String text) {
        button(dialog, text).performClick();
        idle();
    }

    /** Picks an entry of a MaterialSpinner as a user does: a tap on the spinner, then on the entry. */
    public static void choose(MaterialSpinner spinner, String text) {
        long now = SystemClock.uptimeMillis();
        // Down then up at (1, 1), inside the spinner, counts as a tap that opens its popup.
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        assertTrue(spinner.getPopupWindow().isShowing());
        ListView dropDown = spinner.getListView();
        for (int i = 0; i < dropDown.getAdapter().getCount(); i++) {
            if (dropDown.getAdapter().getItem(i).toString().equals(text)) {
                // A null view is passed because only the position and id are used to pick the
                // entry.
                dropDown.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(text + " not offered");
    }

    /** Picks the entry at position of a rey Spinner as a user does: a tap on it, then on the row of its popup. */
    public static void pick(Spinner spinner, int position) {
        spinner.performClick();
        idle();
        // The popup just opened by performClick is the latest one.
        ViewGroup list = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows carry their position as an Integer tag. If none matches, nothing is clicked and
            // the spinner keeps its selection.
            if (Integer.valueOf(position).equals(list.getChildAt(i).getTag())) {
                list.getChildAt(i).performClick();
            }
        }
        idle();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    /** Marks tutorials as shown, as showTutorial itself does, so that none opens over a test. */
    public static void tutorialsShown(String... ids) {
        for (String id : ids) {
            MainActivity.saveObject(context(), true, id);
        }
    }

    public static File itemsFolder() {
        return new File(context().getFilesDir(), "ITEMS");
    }

    /** Writes ITEMS/category/fileName with the given lines, as the calendar writes it. */
    public static File writeItem(String category, String fileName, String... lines) throws IOException {
        File folder = new File(itemsFolder(), category);
        // mkdirs makes any missing parent folders and is harmless when the folder already exists.
        folder.mkdirs();
        File file = new File(folder, fileName);
        try (FileWriter writer = new FileWriter(file)) {
            for (String line : lines) {
                // Every line, the last one included, ends with a newline.
                writer.write(line + "\n");
            }
        }
        return file;
    }

    @Override
    protected void after() {
        finish();
    }

    private void finish() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        // the dialogs' dismiss listeners and the calendar's timer ticks run while the page is there
        idle();
        // Stopped only after the idle above, whose ticks still need the page.
        FragmentCalendar.stopTimers();
        idle();
        if (controller != null) {
            // Lifecycle order: pause, stop, then destroy.
            controller.pause().stop().destroy();
            // Cleared so that a later finish, after restart or in after, skips the destroy.
            controller = null;
        }
        idle();
    }
}
