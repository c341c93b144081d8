/*
 * Checks the correlations tab of MainActivity under Robolectric. Each test writes item files of
 * dated values through DiaryApp, opens tab 2 with startOnCorrelations, and then reads the score
 * seekbar, the two titles and the description text, or the rows of the best-correlations result
 * dialog. The write helpers count days back from today, so the expected scores hold on whatever
 * day the tests run. In each test the files are written before startOnCorrelations. That call sets
 * the page field that text, score, pick and tapItem all read, so none of them can run before it.
 */
package custom.diary.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rey.material.widget.Spinner;
import com.warkiz.widget.IndicatorSeekBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CorrelationsTest {

    /**
     * The rule's after step closes the activity and every shown dialog once each test ends, so no
     * test sees another's page.
     */
    @Rule
    public final DiaryApp app = new DiaryApp();

    /**
     * Set only by startOnCorrelations; the view helpers dereference it and throw a
     * NullPointerException if it is still null.
     */
    private FragmentCorrelations page;

    /** Writes an item with one entry a day at noon for the days before today, the last one yesterday. */
    private static void writeDays(String category, String fileName, double... values) throws Exception {
        // A step of 1 ending one day back: with three values the entries fall 3, 2 and 1 days ago.
        writeEvery(1, 1, category, fileName, values);
    }

    /** Writes an item with one entry at noon every step days, the last one lastDaysAgo days before today. */
    private static void writeEvery(int step, int lastDaysAgo, String category, String fileName, double... values)
            throws Exception {
        // The same day and time layout as the entry lines ExportTest writes for its own items.
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy - HH:mm");
        String[] lines = new String[values.length + 1];
        // The header line; here it is '-', as in ExportTest's item files that list no feature
        // names.
        lines[0] = "-";
        for (int i = 0; i < values.length; i++) {
            Calendar day = Calendar.getInstance();
            // Value i goes lastDaysAgo + step * (count - 1 - i) days back, so the last value lands
            // lastDaysAgo days back; for step 3, lastDaysAgo 2 and 8 values, value 0 is 23 days
            // back and value 7 is 2 days back.
            day.add(Calendar.DATE, -lastDaysAgo - step * (values.length - 1 - i));
            // Only the hour is fixed; the minutes keep the current clock time, which the HH:mm
            // format also writes.
            day.set(Calendar.HOUR_OF_DAY, 12);
            // Date and value are joined by '§', followed by '-' and a trailing '§'; the double
            // prints with a decimal point, so 1 is written as 1.0.
            lines[i + 1] = format.format(day.getTime()) + "§" + values[i] + "§-§";
        }
        DiaryApp.writeItem(category, fileName, lines);
    }

    /** times * (day + 1) for n days, day 0 first. */
    private static double[] rising(int n, double times) {
        double[] values = new double[n];
        for (int i = 0; i < n; i++) {
            // rising(3, 2) gives 2, 4, 6: a straight rise, so any two such series move in step
            // whatever their slopes.
            values[i] = times * (i + 1);
        }
        return values;
    }

    /** A wave of period 10 days over n days, its first day at phase 0. */
    private static double[] wave(int n) {
        double[] values = new double[n];
        for (int i = 0; i < n; i++) {
            // Centred on 5 with amplitude 4, so values stay between 1 and 9: day 0 is 5, the peak
            // of 9 comes at a quarter period (2.5 days), and day 5 is back at 5.
            values[i] = 5 + 4 * Math.sin(i * 2 * Math.PI / 10);
        }
        return values;
    }

    /** Sleep and Cry rise together over 30 days; Bath goes up and down; Bark has no entries. */
    private static void writeJobData() throws Exception {
        // Cry's slope is twice Sleep's, yet the tests expect the two to correlate strongly.
        writeDays("0_Feeding", "Sleep_true_kg.txt", rising(30, 1));
        writeDays("1_Care", "Bath_true_kg.txt", wave(30));
        // No values, so the file holds only its header and Bark falls below the minimum the
        // description asks for.
        writeDays("2_Health", "Bark_true_kg.txt");
        writeDays("2_Health", "Cry_true_kg.txt", rising(30, 2));
        writeOtherCategories();
    }

    /**
     * Empty items for categories 3 to 5, so that each of the six categories, 0_ to 5_, has an item
     * file.
     */
    private static void writeOtherCategories() throws Exception {
        writeDays("3_Growth", "Weight_true_kg.txt");
        writeDays("4_Activities", "Walk_true_kg.txt");
        writeDays("5_Me", "Mood_true_kg.txt");
    }

    private void startOnCorrelations() {
        // The files_created flag is the same one ExportTest sets before its own data.
        DiaryApp.prefs().edit().putBoolean("files_created", true).commit();
        DiaryApp.tutorialsShown("tutorial_intro", "tutorial_correlations");
        MainActivity activity = app.start();
        app.selectTab(2);
        ViewPager pager = activity.findViewById(R.id.vp_horizontal_ntb);
        // The cast expects the adapter to hold a FragmentCorrelations at position 2, the tab just
        // selected.
        page = (FragmentCorrelations) activity.mAdapter.instantiateItem(pager, 2);
    }

    private String text(int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    /** The seekbar once its animation has ended. */
    private float score() {
        // Five seconds of looper time; the tests compare the final value against thresholds such
        // as above 70 or below 1.
        DiaryApp.idleFor(5000);
        return ((IndicatorSeekBar) page.getView().findViewById(R.id.seekbar)).getProgressFloat();
    }

    private void pick(int spinnerId, int position) {
        Spinner spinner = page.getView().findViewById(spinnerId);
        DiaryApp.pick(spinner, position);
        // DiaryApp.pick clicks nothing when no popup row carries the position tag, so this check
        // makes a wrong position fail here and not at a later assertion.
        assertEquals(position, spinner.getSelectedItemPosition());
    }

    /** Waits (at most 10 s) for the search running in the background to show its result dialog. */
    private static Dialog awaitResult() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            // Each round runs the main looper, so anything the background search has posted
            // reaches the screen.
            DiaryApp.idle();
            Dialog dialog = DiaryApp.latestDialog();
            boolean computing = false;
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                // A ProgressDialog that is still showing means the search is not done, even if the
                // latest dialog already looks like a result.
                computing |= shown instanceof ProgressDialog && shown.isShowing();
            }
            // The result dialog is told apart by its list_view. The latest dialog is used without
            // a check, so some dialog must already have been shown when the first round runs.
            if (!computing && dialog.isShowing() && dialog.findViewById(R.id.list_view) != null) {
                return dialog;
            }
            Thread.sleep(10);
        }
        // Reached only when every round has passed without a finished result showing.
        throw new AssertionError("no result dialog");
    }

    /** The title and the shown rows of the result dialog, each row "left center right"; then closes it. */
    private static List<String> result(Dialog dialog) {
        List<String> lines = new ArrayList<>();
        lines.add(((TextView) dialog.findViewById(R.id.title)).getText().toString());
        ListView list = dialog.findViewById(R.id.list_view);
        // A ListView creates child views only for rows laid out on screen, so rows beyond the
        // visible area are not read.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            lines.add(((TextView) row.findViewById(R.id.text_left)).getText() + " "
                    + ((TextView) row.findViewById(R.id.text_center)).getText() + " "
                    + ((TextView) row.findViewById(R.id.text_right)).getText());
        }
        // Dismissed here, so that the next awaitResult does not find this same dialog still
        // showing.
        dialog.dismiss();
        return lines;
    }

    /** Opens a category card's item list and taps the item at that position. */
    private void tapItem(int categoryIconId, int position) {
        page.getView().findViewById(categoryIconId).performClick();
        // The idle lets the list expand; findViewHolderForAdapterPosition returns null for a
        // position not yet laid out.
        DiaryApp.idleFor(500);
        RecyclerView items = page.getView().findViewById(R.id.rv_sub_category_expandable);
        items.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title).performClick();
    }

    @Test
    public void twoItemsPickedInTheSpinnersThatRiseTogetherCorrelateStrongly() throws Exception {
        writeJobData();
        startOnCorrelations();
        // the first items of the first two categories
        assertTrue(text(R.id.correlation_description).startsWith("Sleep and Bath do not seem correlated"));

        // Category position 2 is 2_Health, whose first item Bark has no entries, hence the
        // more-data text; item position 1 is then Cry.
        pick(R.id.category_spinner2, 2);
        assertEquals("More data needed for Bark \n(minimum 10 days and 3 entries)", text(R.id.correlation_description));
        pick(R.id.event_spinner2, 1);

        // Both series rise by a fixed step on the same 30 days.
        assertTrue(score() > 70);
        assertEquals("Sleep", text(R.id.subcategory_title1));
        assertEquals("vs", text(R.id.vs));
        assertEquals("Cry", text(R.id.subcategory_title2));
        assertEquals("Sleep and Cry are strongly correlated\n\nWhen Sleep goes up, Cry tends to go up too.",
                text(R.id.correlation_description));
        // The second side's choice is saved under keys ending in _2: category index 2 and item
        // title Cry.
        assertEquals(2, DiaryApp.prefs().getInt("correlations_category_2", -1));
        assertEquals("Cry", DiaryApp.prefs().getString("correlations_title_2", ""));
    }

    @Test
    public void anItemDeletedOnTheCalendarGivesWayToTheFirstLeftWithoutARestart() throws Exception {
        // Milk is written before the job data and is expected as side 1's first item, ahead of
        // Sleep in 0_Feeding.
        writeDays("0_Feeding", "Milk_true_kg.txt");
        writeJobData();
        startOnCorrelations();
        assertEquals("Milk", text(R.id.subcategory_title1));

        app.selectTab(0);
        // Tab 0 is the calendar, taken from the same adapter; category_icon_0 opens 0_Feeding,
        // where row 0 is Milk.
        View calendar = ((Fragment) app.activity.mAdapter.instantiateItem(
                (ViewPager) app.activity.findViewById(R.id.vp_horizontal_ntb), 0)).getView();
        calendar.findViewById(R.id.category_icon_0).performClick();
        DiaryApp.idleFor(500);
        RecyclerView items = calendar.findViewById(R.id.rv_sub_category_expandable);
        items.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete_button).performClick();
        // The delete needs confirming through the dialog's Delete button.
        DiaryApp.pressButton(DiaryApp.latestDialog(), "Delete");
        // Back on tab 2 within the same activity, with no restart in between.
        app.selectTab(2);

        Spinner item1 = page.getView().findViewById(R.id.event_spinner1);
        assertEquals("Sleep", item1.getSelectedItem());
        // A count of 1: with Milk gone, Sleep is the only item left in 0_Feeding.
        assertEquals(1, item1.getAdapter().getCount());
        assertEquals("Sleep", text(R.id.subcategory_title1));
        pick(R.id.category_spinner2, 2);
        pick(R.id.event_spinner2, 1);
        assertEquals("Sleep and Cry are strongly correlated\n\nWhen Sleep goes up, Cry tends to go up too.",
                text(R.id.correlation_description));
    }

    @Test
    public void bestCorrelationsListThePairThatRisesTogetherForAllItemsAndForOne() throws Exception {
        writeJobData();
        startOnCorrelations();

        // With no item tapped the search looks at every pair, and only Sleep with Cry is expected,
        // at 100.0 %.
        page.getView().findViewById(R.id.best_correlation_button).performClick();
        assertEquals(Arrays.asList("Strongest correlations", "Sleep 100.0 % Cry"), result(awaitResult()));

        // In category 2, row 0 is Bark and row 1 is Cry; the search for one item names that item
        // first.
        tapItem(R.id.category_icon_2, 1);
        assertEquals(Arrays.asList("Strongest correlations for: \nCry", "Cry 100.0 % Sleep"), result(awaitResult()));

        tapItem(R.id.category_icon_1, 0);
        // Bath's wave matches nothing, so the dialog holds its title and no rows.
        assertEquals(Arrays.asList("No correlations found for \nBath"), result(awaitResult()));
    }

    @Test
    public void unrelatedMeasurementsEndingOnDifferentDaysDoNotCorrelate() throws Exception {
        // Weight lies 23, 20 … 2 days back and Mood 19, 16 … 4 days back, so no day has both.
        writeEvery(3, 2, "3_Growth", "Weight_false_kg.txt", 5.0, 5.3, 4.8, 5.1, 4.9, 5.2, 4.7, 5.0);
        writeEvery(3, 4, "5_Me", "Mood_false_\u00D82.txt", 5, 7, 4, 6, 5, 6);
        writeDays("0_Feeding", "Sleep_true_kg.txt");
        writeDays("1_Care", "Bath_true_kg.txt");
        writeDays("2_Health", "Bark_true_kg.txt");
        writeDays("4_Activities", "Walk_true_kg.txt");
        // Height and Joy use the same dates as Weight and Mood but rise steadily, so only the
        // values set the two pairs apart.
        writeEvery(3, 2, "3_Growth", "Height_false_cm.txt", rising(8, 1));
        writeEvery(3, 4, "5_Me", "Joy_false_\u00D82.txt", rising(6, 1));
        startOnCorrelations();

        // Called on the page directly with a category index and an item title for each side; score
        // then reads the result.
        page.getCorrelation(3, "Weight", 5, "Mood");
        assertTrue(score() < 30);
        page.getCorrelation(3, "Height", 5, "Joy");
        assertTrue(score() > 70);
    }

    @Test
    public void scoresAllowAShiftNeedTenDaysOfOverlapAndDropForFlatSeries() throws Exception {
        writeDays("0_Feeding", "Grow_false_kg.txt", rising(30, 1));
        writeDays("0_Feeding", "Tenth_false_kg.txt", rising(30, 0.1));
        writeDays("0_Feeding", "Tiny_false_kg.txt", rising(30, 0.001));
        // Lead's wave is two days ahead of Lag's
        writeDays("1_Care", "Lag_false_kg.txt", wave(30));
        // On a shared day Lead's index is 2 higher than Lag's: yesterday is index 31 in wave(32)
        // and index 29 in wave(30).
        writeDays("1_Care", "Lead_false_kg.txt", wave(32));
        // Ten days against nine, one on each side of the ten-day minimum.
        writeDays("2_Health", "New10_true_kg.txt", rising(10, 1));
        writeDays("2_Health", "New9_true_kg.txt", rising(9, 1));
        writeOtherCategories();
        startOnCorrelations();

        // unshifted the waves hardly match; each moved a day towards the other they do, and the one
        // ahead is named first
        page.getCorrelation(1, "Lag", 1, "Lead");
        assertTrue(score() > 70);
        assertEquals("Lag and Lead are strongly correlated\n\nWhen Lead goes up, Lag tends to go up too.",
                text(R.id.correlation_description));
        // With the sides swapped, the sentence still names Lead as the one that goes up.
        page.getCorrelation(1, "Lead", 1, "Lag");
        assertTrue(text(R.id.correlation_description).endsWith("When Lead goes up, Lag tends to go up too."));

        // New9 falls short, so the score stays under 1 and the more-data text replaces the
        // verdict.
        page.getCorrelation(0, "Grow", 2, "New9");
        assertTrue(score() < 1);
        assertEquals("More data needed for New9 \n(minimum 10 days and 3 entries)", text(R.id.correlation_description));
        // New10 meets the minimum, and a verdict naming both items follows.
        page.getCorrelation(2, "New10", 0, "Grow");
        assertTrue(text(R.id.correlation_description).startsWith("New10 and Grow are"));

        // the same rise, but a tenth of a unit is enough movement and a thousandth is not
        page.getCorrelation(0, "Grow", 0, "Tenth");
        assertTrue(score() > 70);
        page.getCorrelation(0, "Grow", 0, "Tiny");
        assertTrue(score() < 1);
        assertTrue(text(R.id.correlation_description).startsWith("Grow and Tiny do not seem correlated"));
    }
}
