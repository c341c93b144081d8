/*
 * Tests the stats tab against item files written straight to storage. Each test writes events
 * dated relative to today, opens the tab, taps a category card and then an item row, and reads the
 * combined chart's bar or line data and the summary text. The helpers turn "days ago" into both
 * the date text of the files and the chart's x value, a day serial number from getSerialNumber, so
 * the expected values hold whatever day the tests run. The tests cover stacked bars and totals,
 * the last-7-days range, curve mode with its percent change, choices kept across a restart, and
 * the serial number scale.
 */
package custom.diary.tracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.llollox.androidtoggleswitch.widgets.ToggleSwitch;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    @Rule
    public final DiaryApp app = new DiaryApp();

    /**
     * Root view of the stats fragment, set by openStatsTab and searched by every view helper; a
     * restart needs a fresh lookup.
     */
    private View stats;

    @Test
    public void picksAnItemThenARangeAndTheCurveAndRemembersThem() throws Exception {
        itemsWithoutEvents();
        // Each event line holds a date, a value and the feature values joined by '#', with '§'
        // after each field; the header lists the feature names, or "-" when there are none. The
        // unit at the end of the file name shows up in the stats text.
        DiaryApp.writeItem("0_Feeding", "Bottle_true_ml.txt", "Milk#Formula#",
                day(20, 8) + "§100.0§1.0#1.0#§", day(2, 8) + "§120.0§1.0#0.0#§",
                day(2, 20) + "§60.0§0.0#0.0#§", day(0, 8) + "§30.0§1.0#2.0#§");
        DiaryApp.writeItem("3_Growth", "Weight_false_kg.txt", "-", day(1, 9) + "§5.0§-§");
        openStats();

        // a card opens its list and back closes it without leaving the app
        stats.findViewById(R.id.category_icon_0).performClick();
        RecyclerView list = stats.findViewById(R.id.rv_sub_category_expandable);
        assertEquals(View.VISIBLE, list.getVisibility());
        app.activity.onBackPressed();
        assertEquals(View.GONE, list.getVisibility());
        assertFalse(app.activity.isFinishing());

        select(0, "Bottle");
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(0, DiaryApp.prefs().getInt("selected_stats_category", -1));
        assertEquals("Bottle", DiaryApp.prefs().getString("selected_stats_title", ""));
        assertEquals(0, DiaryApp.prefs().getInt("selected_stats_position", -1));
        assertEquals("§0Bottle§", DiaryApp.prefs().getString("stats_string", ""));
        assertEquals("Bottle", text(R.id.subcategory_title));
        // all days from the first event to today, stacked by feature plus the rest
        IBarDataSet bars = chart().getData().getBarData().getDataSets().get(0);
        // 21 bars: one for each day from 20 days ago to today inclusive, days without events
        // included.
        assertEquals(21, bars.getEntryCount());
        assertEquals(serial(20), bars.getEntryForIndex(0).getX(), 0f);
        // Index 18 is two days ago: 120 ml with features 1 and 0 all goes to Milk, and 60 ml with
        // no feature values goes to the rest.
        assertArrayEquals(new float[]{120f, 0f, 60f}, bars.getEntryForIndex(18).getYVals(), 1e-4f);
        assertEquals(serial(20) - 0.5f, chart().getXAxis().getAxisMinimum(), 0f);
        assertEquals(serial(0) + 0.5f, chart().getXAxis().getAxisMaximum(), 0f);
        // 100 + 120 + 60 + 30 = 310; the weight events belong to another item and do not count.
        assertEquals("310.00 ml", text(R.id.stats_text));

        chooseRange(R.string.last7);
        assertEquals(serial(0) - 6.5f, chart().getXAxis().getAxisMinimum(), 0f);
        // The range now starts 6 days ago, so the 100 ml event 20 days ago drops out: 120 + 60 +
        // 30 = 210.
        assertEquals("210.00 ml", text(R.id.stats_text));

        ToggleSwitch toggle = stats.findViewById(R.id.toggle);
        // The second toggle child switches to the curve, and the bar data goes away.
        toggle.getChildAt(1).performClick();
        CombinedData data = chart().getData();
        assertNull(data.getBarData());
        List<Entry> curve = data.getLineData().getDataSets().get(0).getValues();
        // The curve keeps all 21 days; the range only moves the axis minimum.
        assertEquals(21, curve.size());
        assertEquals(serial(0), curve.get(20).getX(), 0f);
        // the change from the first day inside the range to the last one
        float first = curve.get(14).getY();
        assertEquals(serial(6), curve.get(14).getX(), 0f);
        // Index 14 is 6 days ago, the first day in the range. The int cast cuts toward zero, and
        // only a change of zero or more gets a "+". The expected text is built from the curve's
        // own values.
        int change = (int) ((curve.get(20).getY() - first) * 100 / first);
        assertEquals((change >= 0 ? "+" : "") + change + " %", text(R.id.stats_text));

        // After the restart the spinner, the toggle and the chart come back as left, so range,
        // mode and item survive from preferences.
        app.restart();
        openStatsTab();
        assertEquals(0, ((MaterialSpinner) stats.findViewById(R.id.spinner)).getSelectedIndex());
        assertEquals(1, ((ToggleSwitch) stats.findViewById(R.id.toggle)).getCheckedPosition());
        assertEquals(21, chart().getData().getLineData().getDataSets().get(0).getEntryCount());
        assertEquals(serial(0) - 6.5f, chart().getXAxis().getAxisMinimum(), 0f);
    }

    @Test
    public void barsSumOrAverageTheDaysInTheRange() throws Exception {
        itemsWithoutEvents();
        DiaryApp.writeItem("3_Growth", "Weight_false_kg.txt", "-", day(10, 9) + "§4.0§-§",
                day(3, 9) + "§4.5§-§", day(3, 19) + "§5.5§-§", day(1, 9) + "§5.0§-§");
        DiaryApp.writeItem("5_Me", "Sleep_true_Ø1.txt", "-", day(3, 7) + "§28800.0§-§",
                day(0, 7) + "§25200.0§-§", day(0, 15) + "§7200.0§-§");
        DiaryApp.writeItem("3_Growth", "Height_false_cm.txt", "-", day(10, 9) + "§60.0§-§");
        openStats();

        // a measure: one bar a day with events, their mean; the text is the mean of those days
        select(3, "Weight");
        IBarDataSet bars = chart().getData().getBarData().getDataSets().get(0);
        assertEquals(3, bars.getEntryCount());
        assertEquals(serial(3), bars.getEntryForIndex(1).getX(), 0f);
        assertEquals(5f, bars.getEntryForIndex(1).getY(), 1e-5f);
        assertEquals("4.67 kg", text(R.id.stats_text));
        chooseRange(R.string.last7);
        // Only the days 3 and 1 ago remain: (5 + 5) / 2 = 5.00.
        assertEquals("5.00 kg", text(R.id.stats_text));

        // a time: a bar every day, in hours once the days average two hours; the text is the total
        select(5, "Sleep");
        bars = chart().getData().getBarData().getDataSets().get(0);
        assertEquals(4, bars.getEntryCount());
        assertEquals(0f, bars.getEntryForIndex(1).getY(), 0f);
        assertEquals(9f, bars.getEntryForIndex(3).getY(), 1e-5f);
        assertEquals(FragmentCalendar.encodeQuantity(17 * 3600, "Ø1").toString(), text(R.id.stats_text));
        // a range past every event leaves no bar in it
        select(3, "Height");
        assertEquals("- cm", text(R.id.stats_text));
    }

    @Test
    public void theCurveSumsAWeekOrFollowsTheDailyMeans() throws Exception {
        itemsWithoutEvents();
        // One 2.0 bath event a day from 29 days ago to today; lines[0] is the header with no
        // features.
        String[] lines = new String[31];
        lines[0] = "-";
        for (int i = 0; i < 30; i++) {
            lines[i + 1] = day(i, 9) + "§2.0§-§";
        }
        DiaryApp.writeItem("1_Care", "Bath_true_times.txt", lines);
        DiaryApp.writeItem("3_Growth", "Weight_false_kg.txt", "-", day(10, 9) + "§4.0§-§",
                day(3, 9) + "§4.5§-§", day(3, 19) + "§5.5§-§", day(1, 9) + "§5.0§-§");
        // Mode 1 opens in curve mode, the same as toggle position 1 in the first test.
        DiaryApp.prefs().edit().putInt("chart_mode", 1).commit();
        openStats();

        // countable: after the first week the curve holds seven days' sum
        select(1, "Bath");
        List<Entry> curve = chart().getData().getLineData().getDataSets().get(0).getValues();
        // From index 10 on, every point sums seven days of 2.0: 7 × 2 = 14.
        assertEquals(30, curve.size());
        for (int i = 10; i < 30; i++) {
            assertEquals(14f, curve.get(i).getY(), 0.01f);
        }
        chooseRange(R.string.last7);
        // The first and last points in the range are both 14, so the change is 0.
        assertEquals("+0 %", text(R.id.stats_text));

        // a measure: a curve through the daily means, held to today, and its change over all days
        chooseRange(R.string.all);
        select(3, "Weight");
        curve = chart().getData().getLineData().getDataSets().get(0).getValues();
        // Ten points from the first event, 10 days ago; the daily means are 4.0 there and 5.0 on
        // the days 3 and 1 ago, and no point leaves 4 to 5.
        assertEquals(10, curve.size());
        assertEquals(serial(10), curve.get(0).getX(), 0f);
        assertEquals(4f, curve.get(0).getY(), 1e-5f);
        assertEquals(5f, curve.get(7).getY(), 1e-5f);
        assertEquals(5f, curve.get(9).getY(), 1e-5f);
        for (Entry point : curve) {
            assertTrue(point.getY() >= 4f && point.getY() <= 5f);
        }
        // From the first point, 4, to the last, 5: (5 − 4) × 100 / 4 = 25.
        assertEquals("+25 %", text(R.id.stats_text));
    }

    @Test
    public void stacksSplitEachEventByItsFeatures() throws Exception {
        itemsWithoutEvents();
        DiaryApp.writeItem("0_Feeding", "Bottle_true_ml.txt", "Milk#Formula#",
                day(1, 8) + "§10.0§1.0#3.0#§", day(1, 12) + "§40.0§0.0#0.0#§", day(1, 18) + "§20.0§1.0#1.0#§");
        DiaryApp.writeItem("2_Health", "Fever_false_C.txt", "Oral#Ear#",
                day(1, 8) + "§38.0§1.0#0.0#§", day(1, 20) + "§39.0§0.0#1.0#§");
        openStats();

        // each share follows the feature values; what no feature takes is the last part
        select(0, "Bottle");
        IBarDataSet bars = chart().getData().getBarData().getDataSets().get(0);
        assertArrayEquals(new String[]{"Milk", "Formula", "-"}, bars.getStackLabels());
        // Value is split in proportion to the feature values: 10 at 1:3 gives 2.5 and 7.5, and 20
        // at 1:1 gives 10 and 10. That makes 12.5 Milk and 17.5 Formula, while 40 with no features
        // goes to the rest.
        assertArrayEquals(new float[]{12.5f, 17.5f, 40f}, bars.getEntryForIndex(0).getYVals(), 1e-4f);
        // Index 1 is today, with no events, so all parts are zero.
        assertArrayEquals(new float[]{0f, 0f, 0f}, bars.getEntryForIndex(1).getYVals(), 0f);

        // a measure divides every part by the day's events
        select(2, "Fever");
        bars = chart().getData().getBarData().getDataSets().get(0);
        assertEquals(1, bars.getEntryCount());
        assertArrayEquals(new float[]{19f, 19.5f, 0f}, bars.getEntryForIndex(0).getYVals(), 1e-4f);
        assertEquals("38.50 C", text(R.id.stats_text));
    }

    @Test
    public void serialNumbersCountDaysFromTheStartOf1900() {
        // The scale puts 1 Jan 1900 at 2 and 1 Jan 2000 at 36526, so the hour of the date makes no
        // difference.
        assertEquals(2, FragmentStats.getSerialNumber(date(1900, 1, 1, 0)));
        assertEquals(36526, FragmentStats.getSerialNumber(date(2000, 1, 1, 0)));
        assertEquals(45658, FragmentStats.getSerialNumber(date(2025, 1, 1, 23)));
        // the time of day does not count; every next day, across months and years, adds one
        Calendar day = new GregorianCalendar(2023, Calendar.DECEMBER, 31, 23, 59);
        int serial = FragmentStats.getSerialNumber(day.getTime());
        assertEquals(serial, FragmentStats.getSerialNumber(date(2023, 12, 31, 0)));
        // 400 days from 31 Dec 2023 cross the leap day of 2024 and a year end.
        for (int i = 0; i < 400; i++) {
            day.add(Calendar.DATE, 1);
            assertEquals(++serial, FragmentStats.getSerialNumber(day.getTime()));
        }
    }

    /** The six categories, each with an item that has no events. */
    private static void itemsWithoutEvents() throws Exception {
        String[] folders = {"0_Feeding", "1_Care", "2_Health", "3_Growth", "4_Activities", "5_Me"};
        for (String folder : folders) {
            DiaryApp.writeItem(folder, "Note_true_times.txt", "-");
        }
        // Both are set before start, so the app starts with these files in place and without the
        // intro dialog.
        DiaryApp.prefs().edit().putBoolean("files_created", true).commit();
        DiaryApp.tutorialsShown("tutorial_intro");
    }

    private void openStats() {
        app.start();
        openStatsTab();
    }

    private void openStatsTab() {
        app.selectTab(1);
        ViewPager pager = app.activity.findViewById(R.id.vp_horizontal_ntb);
        // The pager's fragment at position 1, whose view all helpers search.
        stats = ((FragmentStats) app.activity.mAdapter.instantiateItem(pager, 1)).getView();
    }

    /** Taps the category's card, then the item's row in the list it opens. */
    private void select(int category, String item) {
        // The card ids are indexed by the category number, the number that starts each folder
        // name.
        stats.findViewById(new int[]{R.id.category_icon_0, R.id.category_icon_1, R.id.category_icon_2,
                R.id.category_icon_3, R.id.category_icon_4, R.id.category_icon_5}[category]).performClick();
        DiaryApp.idle();
        RecyclerView list = stats.findViewById(R.id.rv_sub_category_expandable);
        // Only rows currently laid out as children are searched; an item not found fails the test.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(item)) {
                row.findViewById(R.id.cv).performClick();
                DiaryApp.idle();
                return;
            }
        }
        throw new AssertionError(item + " not listed");
    }

    /** Taps the range spinner and then the label in its drop-down list. */
    private void chooseRange(int label) {
        DiaryApp.choose(stats.findViewById(R.id.spinner), stats.getContext().getString(label));
    }

    private CombinedChart chart() {
        return stats.findViewById(R.id.bar_chart);
    }

    private String text(int id) {
        return ((TextView) stats.findViewById(id)).getText().toString();
    }

    private static Calendar daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        return c;
    }

    private static float serial(int daysAgo) {
        // As a float, like the chart's x values, which the tests compare with zero tolerance.
        return FragmentStats.getSerialNumber(daysAgo(daysAgo).getTime());
    }

    /** An event date as the item files hold it. */
    private static String day(int daysAgo, int hour) {
        Calendar c = daysAgo(daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        // Minute 0 puts every event on the hour; seconds are left out by the format.
        c.set(Calendar.MINUTE, 0);
        return new SimpleDateFormat("dd MMM yyyy - HH:mm").format(c.getTime());
    }

    private static java.util.Date date(int year, int month, int day, int hour) {
        // month is 1-based here and turned into Calendar's 0-based month.
        return new GregorianCalendar(year, month - 1, day, hour, 0).getTime();
    }
}
