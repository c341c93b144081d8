/*
 * Robolectric tests of the KPI strip in MainActivity. writeData lays out item files with dated
 * entries. The tests then either save KPI lists under the "kpis" preference or build them through
 * the add dialog, start the activity, and read the computed tiles back through the adapter. strip
 * forces a measure and layout so that view holders exist before tile looks one up, and preview
 * reads the dialog's one-tile adapter to see which type a spinner position picked. The expected
 * values come from the dates and quantities in writeData, so changing either moves the numbers in
 * the second test.
 */
package custom.diary.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.rey.material.widget.Spinner;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarKpiTest {

    @Rule
    public final DiaryApp app = new DiaryApp();

    /**
     * Unit marker these tests treat as a timer, whose quantities are seconds shown as durations.
     */
    private static final String TIMER = "\u00D81";
    /**
     * Order matters: the tests index types by this array, so index i here is the type i that the
     * expected table and the spinner checks refer to.
     */
    private static final int[] TYPES = {R.string.time_since_last_kpi, R.string.last_entry_kpi,
            R.string.current_serie_kpi, R.string.maximum_kpi, R.string.minimum_kpi, R.string.total_kpi,
            R.string.total_last_7_kpi, R.string.total_last_30_kpi, R.string.avg_kpi, R.string.avg_last_7_kpi,
            R.string.avg_last_30_kpi};
    private final String[] types = new String[TYPES.length];
    {
        for (int i = 0; i < TYPES.length; i++) {
            // Resolved through the app context so the assertions compare against the same
            // localized text a KPI stores as its description.
            types[i] = DiaryApp.context().getString(TYPES[i]);
        }
    }

    /** A date `days` days before now, to the minute as the files hold it. */
    private static Date daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Only the date moves and the time of day stays at now, so daysAgo(0) is the current
        // minute and daysAgo(1) is a full day old.
        c.add(Calendar.DATE, -days);
        return c.getTime();
    }

    private static String line(int days, float quantity) {
        // An entry line holds the date, then the quantity, then empty features and notes, split by
        // the section sign; the float prints with a decimal, so line(1, 50) ends "§50.0§§".
        return new SimpleDateFormat("dd MMM yyyy - HH:mm").format(daysAgo(days)) + "\u00A7" + quantity + "\u00A7\u00A7";
    }

    /** Six categories; Weight holds the newest entry, Medication and Happiness none. */
    private static void writeData() throws IOException {
        // Bottle is summable with 50, 30, 20 and 100 at 1, 5, 20 and 40 days ago, so the total is
        // 200, the last 7 days give 80 and the last 30 days give 100.
        DiaryApp.writeItem("0_Feeding", "Bottle_true_ml.txt", "-", line(1, 50), line(5, 30), line(20, 20), line(40, 100));
        // Timer entries are in seconds: 1800 and 5400 give a total of 7200, shown as 02h 00m.
        DiaryApp.writeItem("1_Care", "Bath_true_" + TIMER + ".txt", "-", line(2, 1800), line(3, 5400));
        DiaryApp.writeItem("2_Health", "Medication_true_pills.txt", "-");
        // Weight is not summable, with 4, 3, 2, 6 and 7 at 0, 1, 3, 10 and 40 days. The average is
        // 22/5 = 4.4, over 7 days (4+3+2)/3 = 3, and over 30 days 15/4 = 3.75. Entries today and
        // yesterday make a current series of 2 days.
        DiaryApp.writeItem("3_Growth", "Weight_false_kg.txt", "-", line(0, 4), line(1, 3), line(3, 2), line(10, 6), line(40, 7));
        DiaryApp.writeItem("4_Activities", "Playing_true_" + TIMER + ".txt", "-");
        // Medication, Playing and Happiness get no lines, which covers the "-" result for empty
        // items.
        DiaryApp.writeItem("5_Me", "Happiness_false_\u00D82.txt", "-");
        DiaryApp.prefs().edit().putBoolean("files_created", true).commit();
        DiaryApp.tutorialsShown("tutorial_intro", "tutorial_kpi");
    }

    static RecyclerView strip(MainActivity activity) {
        RecyclerView strip = activity.findViewById(R.id.rv_kpi);
        // The width is exact at 1080 and the height is capped at 400. Without an explicit measure
        // and layout the RecyclerView binds no holders, and tile would find none.
        strip.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        strip.layout(0, 0, 1080, strip.getMeasuredHeight());
        return strip;
    }

    static View tile(RecyclerView strip, int position) {
        // Only positions bound by the last layout in strip have a holder; any other position
        // returns null here.
        return strip.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View tile, int id) {
        return ((TextView) tile.findViewById(id)).getText().toString();
    }

    private static KPI preview(Dialog dialog) {
        // The dialog shows one KPI built from the current spinner choices, and entry 0 is that
        // preview.
        return ((KPIAdapter) ((RecyclerView) dialog.findViewById(R.id.rv_kpi)).getAdapter()).kpis.get(0);
    }

    @Test
    public void addsAKpiThroughItsDialogShowsItsTileAndDeletesItForGood() throws IOException {
        writeData();
        MainActivity activity = app.start();
        // The strip starts hidden until the arrow is clicked.
        assertEquals(View.GONE, activity.findViewById(R.id.rv_kpi).getVisibility());

        activity.findViewById(R.id.kpi_arrow).performClick();
        assertTrue(DiaryApp.prefs().getBoolean("visible_kpi", false));
        RecyclerView strip = strip(activity);
        assertEquals(View.VISIBLE, strip.getVisibility());
        // With no saved KPIs the strip still holds one tile, the one that opens the add dialog.
        assertEquals(1, strip.getAdapter().getItemCount());

        tile(strip, 0).performClick();
        Dialog dialog = DiaryApp.latestDialog();
        // the newest entry's item, as a one-tile preview of the first type
        assertEquals(3, ((Spinner) dialog.findViewById(R.id.category_spinner)).getSelectedItemPosition());
        // Category 3 is preselected because Weight holds the newest entry, written today.
        assertEquals("Weight", preview(dialog).title);
        assertEquals(types[0], preview(dialog).description);
        dialog.findViewById(R.id.ok_button).performClick();
        DiaryApp.idle();

        strip = strip(activity);
        // The new tile goes in front of the add tile.
        assertEquals(2, strip.getAdapter().getItemCount());
        assertEquals(types[0], text(tile(strip, 0), R.id.description));
        assertEquals("Weight", text(tile(strip, 0), R.id.title));
        // Weight's newest entry is from this minute, so the time since it is under an hour and
        // shows in hours and minutes, starting "00h".
        assertTrue(text(tile(strip, 0), R.id.value).startsWith("00h"));
        assertTrue(DiaryApp.prefs().getString("kpis", "").contains("Weight"));

        tile(strip, 0).findViewById(R.id.delete_button).performClick();
        // Deleting updates the adapter at once; the restart below checks that the "kpis"
        // preference lost the KPI as well.
        assertEquals(1, strip.getAdapter().getItemCount());

        activity = app.restart();
        assertEquals(1, strip(activity).getAdapter().getItemCount());
        assertFalse(DiaryApp.prefs().getString("kpis", "").contains("Weight"));
    }

    @Test
    public void computesTheElevenTypesForSummableNonSummableAndTimerItems() throws IOException {
        writeData();
        // Each row is a saved KPI and its expected value. Rows are saved in this order, so row i
        // maps to adapter position i.
        String[][] expected = {
                // type, category, item, value
                {types[0], "0", "Bottle", "01d 00h"},
                {types[1], "3", "Weight", new SimpleDateFormat("dd MMM").format(daysAgo(0)).toUpperCase()},
                {types[2], "3", "Weight", "2"},
                {types[3], "3", "Weight", "7"},
                {types[4], "3", "Weight", "2"},
                {types[5], "0", "Bottle", "200"},
                {types[6], "0", "Bottle", "80"},
                {types[7], "0", "Bottle", "100"},
                {types[8], "3", "Weight", "4.4"},
                {types[9], "3", "Weight", "3"},
                {types[10], "3", "Weight", "3.75"},
                {types[5], "1", "Bath", "02h 00m"},
                {types[3], "1", "Bath", "01h 30m"},
                {types[4], "1", "Bath", "30m 00s"},
                // no entries
                {types[0], "2", "Medication", "-"},
                {types[1], "2", "Medication", "-"},
                {types[3], "2", "Medication", "-"},
                {types[4], "2", "Medication", "-"},
                {types[8], "5", "Happiness", "-"},
                {types[10], "5", "Happiness", "-"},
        };
        ArrayList<KPI> saved = new ArrayList<>();
        for (String[] kpi : expected) {
            // Value and unit are left empty, and the activity fills them in when it computes the
            // strip on start.
            saved.add(new KPI(kpi[0], Integer.parseInt(kpi[1]), kpi[2], "", ""));
        }
        MainActivity.saveObject(DiaryApp.context(), saved, "kpis");

        MainActivity activity = app.start();

        List<KPI> computed = ((KPIAdapter) strip(activity).getAdapter()).kpis;
        for (int i = 0; i < expected.length; i++) {
            // The row text is the failure message, naming the type and item that went wrong.
            assertEquals(Arrays.toString(expected[i]), expected[i][3], computed.get(i).value);
        }
        // Weight's current series counts in days and its maximum keeps the item unit kg. The Bath
        // total at index 11 has no unit because its duration text carries its own.
        assertEquals("days", computed.get(2).unit);
        assertEquals("kg", computed.get(3).unit);
        assertEquals("", computed.get(11).unit);
    }

    @Test
    public void typeSpinnerPositionsMapToTypesForSummableAndNonSummableItems() throws IOException {
        writeData();
        ArrayList<KPI> saved = new ArrayList<>();
        saved.add(new KPI(types[3], 3, "Weight", "", ""));
        saved.add(new KPI(types[9], 3, "Weight", "", ""));
        saved.add(new KPI(types[6], 0, "Bottle", "", ""));
        MainActivity.saveObject(DiaryApp.context(), saved, "kpis");
        MainActivity activity = app.start();
        activity.findViewById(R.id.kpi_arrow).performClick();
        RecyclerView strip = strip(activity);

        // opening a tile selects its type: non-summable below and past the missing totals, summable
        int[] positions = {3, 6, 6};
        // The first three tiles are the saved KPIs. The non-summable spinner lacks the three total
        // types, so Weight's types[9] sits at position 6, while Bottle's types[6] is also at 6.
        for (int i = 0; i < positions.length; i++) {
            tile(strip, i).performClick();
            Dialog dialog = DiaryApp.latestDialog();
            assertEquals(positions[i], ((Spinner) dialog.findViewById(R.id.desc_spinner)).getSelectedItemPosition());
            dialog.dismiss();
        }

        // choosing a position: Weight is not summable, Bottle is
        tile(strip, 3).performClick();
        // Position 3 is the add tile, whose dialog starts on Weight. Each pair is a spinner
        // position and the type index it yields, shifted by the three skipped totals from position
        // 5 on.
        Dialog dialog = DiaryApp.latestDialog();
        Spinner type = dialog.findViewById(R.id.desc_spinner);
        int[][] chosen = {{1, 1}, {4, 4}, {5, 8}, {7, 10}};
        for (int[] pair : chosen) {
            type.setSelection(pair[0]);
            assertEquals(types[pair[1]], preview(dialog).description);
        }
        ((Spinner) dialog.findViewById(R.id.category_spinner)).setSelection(0);
        // After switching to Bottle, which is summable, position 5 maps straight to types[5], the
        // total.
        type.setSelection(5);
        assertEquals(types[5], preview(dialog).description);
        dialog.findViewById(R.id.ok_button).performClick();
        // The confirmed KPI lands at the front of the adapter list.
        assertEquals(new KPI(types[5], 0, "Bottle", "", ""), ((KPIAdapter) strip.getAdapter()).kpis.get(0));
    }
}
