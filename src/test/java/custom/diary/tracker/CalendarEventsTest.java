/*
 * Robolectric tests of the calendar page's event handling, each run against item files written
 * through DiaryApp and a started MainActivity. Item files sit in a folder per category, such as
 * 0_Feeding, and are named title_summable_unit. The first line holds the features, each followed
 * by #, and each later line is one event written as date§quantity§feature values§notes. The static
 * helpers find views inside FragmentCalendar, scroll rows into view and read the event list as
 * strings. The tests tap cards, dialogs, pickers and the start button, then compare the files, the
 * rows shown and the KPI values.
 */
package custom.diary.tracker;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.ikovac.timepickerwithseconds.TimePicker;
import com.rey.material.widget.Spinner;
import com.vallato.ratingseekbar.RatingSeekBar;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The calendar's event jobs, each through MainActivity and the calendar's own views. */
@RunWith(RobolectricTestRunner.class)
public class CalendarEventsTest {

    /**
     * File of the Bottle item in Feeding: summable, with unit ml.
     */
    static final String BOTTLE = "Bottle_true_ml.txt";

    @Rule
    public final DiaryApp app = new DiaryApp();

    /**
     * Searches the fragment manager for FragmentCalendar and looks up id in its view; returns null
     * when no calendar fragment is attached.
     */
    static View view(DiaryApp app, int id) {
        for (Fragment page : app.activity.getSupportFragmentManager().getFragments()) {
            if (page instanceof FragmentCalendar) {
                return page.getView().findViewById(id);
            }
        }
        return null;
    }

    /** The rows the event list shows: a day header's text, or a card's title and quantity. */
    static List<String> rows(DiaryApp app) {
        // A second of idle time first, so the list has been reloaded before it is read.
        DiaryApp.idleFor(1000);
        RecyclerView list = (RecyclerView) view(app, R.id.rv_events_cards);
        List<String> rows = new ArrayList<>();
        // Walks every adapter position, not only the children on screen; shown scrolls each row
        // into view.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = shown(list, i);
            TextView header = row.findViewById(R.id.section_title);
            // A row with a section_title is a day header. Any other row joins title and quantity
            // with a space, as in Bottle 120 ml.
            rows.add(header != null ? header.getText().toString() : ((TextView) row.findViewById(R.id.title)).getText()
                    + " " + ((TextView) row.findViewById(R.id.quantity)).getText());
        }
        return rows;
    }

    /** The row at position, scrolled to if it is off screen. */
    static View shown(RecyclerView list, int position) {
        // findViewByPosition is null for a row that has not been laid out, so the list scrolls and
        // the layout runs once before the second lookup.
        if (list.getLayoutManager().findViewByPosition(position) == null) {
            list.scrollToPosition(position);
            DiaryApp.idle();
        }
        return list.getLayoutManager().findViewByPosition(position);
    }

    static List<String> lines(String category, String file) throws Exception {
        return Files.readAllLines(new File(new File(DiaryApp.itemsFolder(), category), file).toPath());
    }

    private View row(int position) {
        return shown((RecyclerView) view(app, R.id.rv_events_cards), position);
    }

    /** Opens the category's item list and taps the item at the given row: the event dialog. */
    private Dialog tapItem(int category, int item) {
        // Category index 0 to 5 maps onto the six category icons.
        int[] icons = {R.id.category_icon_0, R.id.category_icon_1, R.id.category_icon_2, R.id.category_icon_3,
                R.id.category_icon_4, R.id.category_icon_5};
        view(app, icons[category]).performClick();
        // Half a second lets the item list open before its row is looked up.
        DiaryApp.idleFor(500);
        RecyclerView items = (RecyclerView) view(app, R.id.rv_sub_category_expandable);
        shown(items, item).findViewById(R.id.title).performClick();
        DiaryApp.idle();
        return DiaryApp.latestDialog();
    }

    private Dialog tapCard(int position) {
        row(position).performClick();
        DiaryApp.idle();
        return DiaryApp.latestDialog();
    }

    /**
     * Depth-first search of the view tree, children in order; returns the first view that passes
     * wanted, or null.
     */
    private static View find(View root, Predicate<View> wanted) {
        if (wanted.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String today(Dialog eventDialog) {
        // The date text that the event file gets for an event saved today: day, month and year,
        // then the time the dialog showed.
        return new SimpleDateFormat("dd MMM yyyy").format(new Date()) + " - " + text(eventDialog, R.id.hour_text_view);
    }

    @Test
    public void firstRunCreatesTheItemsOnceAndListsTheEventsByDay() throws Exception {
        // an item file already there is kept; createFiles adds the other defaults
        DiaryApp.writeItem("0_Feeding", BOTTLE, "Milk#Formula#", "06 Mar 2019 - 09:30§90.0§0.0#1.0#§",
                "07 Mar 2019 - 08:00§60.0§1.0#0.0#§", "07 Mar 2019 - 14:05§120.0§1.0#0.0#§after nap");
        app.start();

        // Counts files over every category folder; the 26 include the pre-written Bottle.
        int items = 0;
        for (File category : DiaryApp.itemsFolder().listFiles()) {
            items += category.list().length;
        }
        assertEquals(26, items);
        assertEquals("[Left#Right#]", lines("0_Feeding", "Breastfeeding_true_Ø1.txt").toString());
        // First run also stores 1800 under 1Bath, which the Bath dialog later shows as 30m 00s.
        assertEquals(1800f, DiaryApp.prefs().getFloat("1Bath", 0), 0);
        Dialog tutorial = DiaryApp.latestDialog();
        assertTrue(tutorial.isShowing());
        assertNotNull(tutorial.findViewById(R.id.viewpager));
        // Newest day first, and newest event first within a day: 14:05 comes before 08:00.
        assertEquals(asList("07 Mar", "Bottle 120 ml", "Bottle 60 ml", "06 Mar", "Bottle 90 ml"), rows(app));

        // the fast scroller's bubble shows the day of the rows dragged to
        View scroller = view(app, R.id.fastscroll);
        long now = SystemClock.uptimeMillis();
        // A press at the right edge, at the bottom of the scroller, drags to the last rows, so the
        // bubble (the scroller's second child) shows the older day.
        float x = scroller.getWidth() - 1;
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, scroller.getHeight(), 0));
        assertEquals("06 Mar", ((TextView) ((ViewGroup) scroller).getChildAt(1)).getText().toString());

        // the next start creates nothing again and shows no tutorial
        File stress = new File(new File(DiaryApp.itemsFolder(), "5_Me"), "Stress level_false_Ø2.txt");
        // A default file deleted before restarting: if first-run creation ran again it would be
        // back.
        stress.delete();
        app.restart();
        assertFalse(stress.exists());
        // The same dialog object as before means that the restart opened no new dialog.
        assertSame(tutorial, DiaryApp.latestDialog());
        assertEquals(5, rows(app).size());
    }

    @Test
    public void addsAnEventThroughTheDialog() throws Exception {
        DiaryApp.tutorialsShown("tutorial_intro", "tutorial_event_added");
        app.start();

        // Category 1, item 2 is Diaper change, in times, with the two features Pee and Poo and a
        // default quantity of 1.
        Dialog dialog = tapItem(1, 2);
        EditText quantity = dialog.findViewById(R.id.quantity_edittext);
        assertEquals("1", quantity.getText().toString());
        assertEquals("times", text(dialog, R.id.unit_textview));
        assertEquals(new SimpleDateFormat("dd MMM").format(new Date()), text(dialog, R.id.day_text_view));
        RecyclerView features = dialog.findViewById(R.id.features_recyclerview);
        assertEquals(2, features.getAdapter().getItemCount());

        quantity.setText("2");
        ((EditText) dialog.findViewById(R.id.notes_edittext)).setText("after nap");
        // Ticks the second feature, so the saved feature values become 0.0#1.0#.
        features.getLayoutManager().findViewByPosition(1).findViewById(R.id.checkbox).performClick();
        dialog.findViewById(R.id.ok_button).performClick();

        // The file keeps its header and gains one line: today's date, quantity 2.0, the feature
        // values and the notes.
        assertEquals(asList("Pee#Poo#", today(dialog) + "§2.0§0.0#1.0#§after nap"),
                lines("1_Care", "Diaper change_true_times.txt"));
        assertEquals(asList(new SimpleDateFormat("dd MMM").format(new Date()), "Diaper change 2 times"), rows(app));
    }

    @Test
    public void editsAnEventAndMovesItToAnotherItem() throws Exception {
        DiaryApp.writeItem("0_Feeding", BOTTLE, "Milk#Formula#", "07 Mar 2019 - 14:05§120.0§1.0#0.0#§after nap",
                "06 Mar 2019 - 09:30§90.0§0.0#1.0#§");
        DiaryApp.tutorialsShown("tutorial_intro");
        app.start();

        // Position 1 is the first card under the 07 Mar header, which is the 14:05 Bottle event.
        Dialog dialog = tapCard(1);
        EditText quantity = dialog.findViewById(R.id.quantity_edittext);
        assertEquals("120", quantity.getText().toString());
        assertEquals("after nap", text(dialog, R.id.notes_edittext));
        quantity.setText("150");
        ((EditText) dialog.findViewById(R.id.notes_edittext)).setText("long nap");
        ((Spinner) dialog.findViewById(R.id.event_spinner)).setSelection(2);
        dialog.findViewById(R.id.ok_button).performClick();

        assertEquals(asList("Milk#Formula#", "06 Mar 2019 - 09:30§90.0§0.0#1.0#§"), lines("0_Feeding", BOTTLE));
        // The moved line keeps its date and takes the new quantity and notes; its feature values
        // become zeros for Pumping's two features.
        assertEquals(asList("Left#Right#", "07 Mar 2019 - 14:05§150.0§0.0#0.0#§long nap"),
                lines("0_Feeding", "Pumping_true_ml.txt"));
        assertEquals(asList("07 Mar", "Pumping 150 ml", "06 Mar", "Bottle 90 ml"), rows(app));
    }

    @Test
    public void deletesAnEventAndUndoBringsItBack() throws Exception {
        String[] bottle = {"Milk#Formula#", "07 Mar 2019 - 14:05§120.0§1.0#0.0#§after nap",
                "06 Mar 2019 - 09:30§90.0§0.0#1.0#§"};
        DiaryApp.writeItem("0_Feeding", BOTTLE, bottle);
        DiaryApp.tutorialsShown("tutorial_intro");
        // A saved Total KPI for Bottle: 120 + 90 = 210 before the delete, 90 after it.
        ArrayList<KPI> total = new ArrayList<>();
        total.add(new KPI(DiaryApp.context().getString(R.string.total_kpi), 0, "Bottle", "", ""));
        MainActivity.saveObject(DiaryApp.context(), total, "kpis");
        app.start();
        // The adapter's own list, so later checks see the values as they are recomputed.
        List<KPI> kpis = ((KPIAdapter) ((RecyclerView) view(app, R.id.rv_kpi)).getAdapter()).kpis;

        Dialog dialog = tapCard(1);
        // a spinner moved before deleting does not change which file loses the event
        ((Spinner) dialog.findViewById(R.id.event_spinner)).setSelection(2);
        // The line removed is the one from Bottle's file, where the card came from, not from
        // Pumping's.
        dialog.findViewById(R.id.delete_button).performClick();

        assertEquals(asList(bottle[0], bottle[2]), lines("0_Feeding", BOTTLE));
        assertEquals(asList("Left#Right#"), lines("0_Feeding", "Pumping_true_ml.txt"));
        assertEquals(asList("06 Mar", "Bottle 90 ml"), rows(app));
        assertEquals("90", kpis.get(0).value);

        // The CANCEL button shown in the calendar layout after the delete undoes it; it is found
        // by its text.
        find(view(app, R.id.calendar_internal_layout),
                v -> v instanceof Button && ((Button) v).getText().toString().equals("CANCEL")).performClick();

        assertEquals(asList(bottle), lines("0_Feeding", BOTTLE));
        assertEquals(asList("07 Mar", "Bottle 120 ml", "06 Mar", "Bottle 90 ml"), rows(app));
        // Total is back to 120 + 90 = 210.
        assertEquals("210", kpis.get(0).value);
    }

    @Test
    public void timerRunsAcrossARestartAndStopWritesTheElapsedSeconds() throws Exception {
        DiaryApp.tutorialsShown("tutorial_intro", "tutorial_timer_added");
        app.start();
        NotificationManager notifications =
                (NotificationManager) DiaryApp.context().getSystemService(Context.NOTIFICATION_SERVICE);

        // Category 4, item 5 is Sleeping, a timer item. Start posts an ongoing notification on
        // my_channel_01 and stores the event in ongoing_events.
        tapItem(4, 5).findViewById(R.id.start_button).performClick();
        DiaryApp.idle();

        Notification running = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("my_channel_01", running.getChannelId());
        assertTrue((running.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(DiaryApp.prefs().getString("ongoing_events", "").contains("Sleeping"));
        // Starting writes no event line; the file holds only its header.
        assertEquals(asList("-"), lines("4_Activities", "Sleeping_true_Ø1.txt"));

        app.restart();
        // After the restart the running timer is shown again from ongoing_events, with a visible
        // stop button and an animated tag.
        View card = row(1);
        assertEquals(View.VISIBLE, card.findViewById(R.id.stop_button).getVisibility());
        assertNotNull(card.findViewById(R.id.tag).getAnimation());
        // ninety seconds later the card counts them
        RVAdapter adapter = (RVAdapter) ((RecyclerView) view(app, R.id.rv_events_cards)).getAdapter();
        // The start moved ninety seconds back makes the counter read 01m 3x; the loop polls for it
        // for up to eight seconds (80 × 100 ms).
        adapter.events.get(1).ongoingStartDate = new Date(System.currentTimeMillis() - 90_000);
        String counter = "";
        for (int i = 0; i < 80 && !counter.startsWith("01m 3"); i++) {
            Thread.sleep(100);
            DiaryApp.idle();
            counter = ((TextView) row(1).findViewById(R.id.quantity)).getText().toString();
        }
        assertTrue(counter, counter.startsWith("01m 3"));

        // Stop writes one event whose quantity is the elapsed seconds, cancels the notification
        // and leaves ongoing_events as an empty list.
        row(1).findViewById(R.id.stop_button).performClick();

        List<String> sleeping = lines("4_Activities", "Sleeping_true_Ø1.txt");
        assertEquals(2, sleeping.size());
        float seconds = Float.parseFloat(sleeping.get(1).split("§")[1]);
        // At least 90 because of the moved start; below 100 leaves room for the polling time.
        assertTrue(seconds >= 90 && seconds < 100);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals("[]", DiaryApp.prefs().getString("ongoing_events", ""));
        app.restart();
        // After another restart the card no longer counts, so its stop button is gone.
        assertEquals(View.GONE, row(1).findViewById(R.id.stop_button).getVisibility());
    }

    @Test
    public void dateAndDurationComeFromTheirPickers() throws Exception {
        DiaryApp.tutorialsShown("tutorial_intro", "tutorial_event_added");
        app.start();
        Dialog dialog = tapItem(1, 0);
        // Bath, category 1 item 0, is a timer item whose default of 1800 seconds shows as 30m 00s.
        assertEquals("30m 00s", text(dialog, R.id.quantity_edittext));

        dialog.findViewById(R.id.day_text_view).performClick();
        AlertDialog dates = (AlertDialog) DiaryApp.latestDialog();
        // Opening the date picker hides the event dialog until the picker is closed.
        assertFalse(dialog.isShowing());
        dates.onBackPressed(); // the picker ends only through OK
        assertTrue(dates.isShowing());
        assertEquals(View.GONE, dates.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        SingleDateAndTimePicker picker = (SingleDateAndTimePicker) find(dates.getWindow().getDecorView(),
                v -> v instanceof SingleDateAndTimePicker);
        // A date two days ahead is not kept: the picker holds no future date.
        picker.setDate(new Date(System.currentTimeMillis() + 2 * 86400_000L));
        assertFalse(picker.getDate().after(new Date()));
        picker.setDate(new SimpleDateFormat("dd MMM yyyy - HH:mm").parse("07 Mar 2019 - 14:05"));
        dates.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DiaryApp.idle();
        assertTrue(dialog.isShowing());
        assertEquals("07 Mar", text(dialog, R.id.day_text_view));
        assertEquals("14:05", text(dialog, R.id.hour_text_view));

        dialog.findViewById(R.id.quantity_edittext).performClick();
        AlertDialog duration = (AlertDialog) DiaryApp.latestDialog();
        TimePicker hms = (TimePicker) find(duration.getWindow().getDecorView(), v -> v instanceof TimePicker);
        // The duration picker opens on the dialog's 30 minutes.
        assertEquals(30, hms.getCurrentMinute());
        hms.setCurrentHour(0);
        hms.setCurrentMinute(12);
        hms.setCurrentSeconds(34);
        duration.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DiaryApp.idle();
        assertEquals("12m 34s", text(dialog, R.id.quantity_edittext));

        dialog.findViewById(R.id.ok_button).performClick();

        // 0 h 12 m 34 s is 12 × 60 + 34 = 754 seconds, the quantity saved with the picked date.
        assertEquals(asList("Mom#Dad#", "07 Mar 2019 - 14:05§754.0§0.0#0.0#§"), lines("1_Care", "Bath_true_Ø1.txt"));
        assertEquals(asList("07 Mar", "Bath 12m 34s"), rows(app));
    }

    @Test
    public void sliderTakesTheValueSlidOnTheStartButton() throws Exception {
        DiaryApp.tutorialsShown("tutorial_intro", "tutorial_event_added");
        app.start();
        Dialog dialog = tapItem(5, 2);
        View start = dialog.findViewById(R.id.start_button);
        RatingSeekBar slider = dialog.findViewById(R.id.slider);

        long now = SystemClock.uptimeMillis();
        // The press starts on the start button, and the move and release that follow set the
        // slider.
        start.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        DiaryApp.idle();
        // the button passes x times three to the slider: a third of the slider's 7/10 point
        float thumb = 14 * slider.getResources().getDisplayMetrics().density;
        // The slider's track runs from thumb to width minus thumb, so its 7/10 point lies at thumb
        // + 0.7 × (width − 2 × thumb). Dividing by three gives the x on the start button that the
        // button scales back up.
        float x = (thumb + 0.7f * (slider.getWidth() - 2 * thumb)) / 3;
        start.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x, 0, 0));
        start.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x, 0, 0));
        assertEquals("7", text(dialog, R.id.quantity_edittext));

        dialog.findViewById(R.id.ok_button).performClick();

        // Happiness has no features: the header line is empty and the event's feature field is
        // empty too.
        assertEquals(asList("", today(dialog) + "§7.0§§"), lines("5_Me", "Happiness_false_Ø2.txt"));
        assertEquals("Happiness 7 /10", rows(app).get(1));
    }
}
