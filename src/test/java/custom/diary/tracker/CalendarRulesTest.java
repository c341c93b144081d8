/*
 * Robolectric tests of FragmentCalendar's static helpers and of how the calendar loads item files.
 * Quantities are encoded to text and decoded back by unit kind, and seconds convert to a time of
 * day and back. loaded and CalendarEventsTest.rows read the events adapter after start to check
 * parsing, order and day headers.
 */
package custom.diary.tracker;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the calendar's event jobs rest on: quantities, durations, the file lines, the day headers. */
@RunWith(RobolectricTestRunner.class)
public class CalendarRulesTest {

    @Rule
    public final DiaryApp app = new DiaryApp();

    /**
     * The two-argument form, which these checks show using minutes and seconds under an hour.
     */
    private static String encode(float quantity, String unit) {
        return FragmentCalendar.encodeQuantity(quantity, unit).toString();
    }

    @Test
    public void quantitiesShowAndReadBackByUnitType() {
        DiaryApp.tutorialsShown("tutorial_intro");
        app.start(); // the calendar sets the duration formats

        // plain units: no decimals when whole, else one or two
        assertEquals("120", encode(120f, "ml"));
        assertEquals("2.5", encode(2.5f, "ml"));
        assertEquals("2.25", encode(2.25f, "ml"));
        assertEquals(2.25f, FragmentCalendar.decodeQuantity("2.25", "ml"), 0);
        assertEquals(0f, FragmentCalendar.decodeQuantity("", "ml"), 0);
        // timers: minutes and seconds, hours and minutes, days and hours
        assertEquals("12m 34s", encode(754, "Ø1"));
        // With false, the same 754 seconds come out in hours and minutes instead.
        assertEquals("00h 12m", FragmentCalendar.encodeQuantity(754, "Ø1", false).toString());
        // 3725 seconds is 1 h 2 min 5 s, and the seconds drop out of the text.
        assertEquals("01h 02m", encode(3725, "Ø1"));
        // 90000 seconds is 25 hours, hence 1 day and 1 hour.
        assertEquals("01d 01h", encode(90000, "Ø1"));
        assertEquals(754f, FragmentCalendar.decodeQuantity("12m 34s", "Ø1"), 0);
        // Decoding "01h 02m" gives 3600 + 120 = 3720, not 3725, because the encoded text holds no
        // seconds.
        assertEquals(3720f, FragmentCalendar.decodeQuantity("01h 02m", "Ø1"), 0);
        // sliders: whole values
        assertEquals("7", encode(7, "Ø2"));
        assertEquals(7f, FragmentCalendar.decodeQuantity("7", "Ø2"), 0);
        assertEquals(0f, FragmentCalendar.decodeQuantity("", "Ø2"), 0);
    }

    @Test
    public void secondsBecomeATimeOfDayAndBack() throws Exception {
        assertEquals(3725, FragmentCalendar.dateToSeconds(FragmentCalendar.secondsToDate(3725)));
        // 14 h 5 min 30 s is 50400 + 300 + 30 = 50730.
        assertEquals(50730, FragmentCalendar.dateToSeconds(new SimpleDateFormat("HH:mm:ss").parse("14:05:30")));
        // a day and more goes into the day of the month
        Calendar days = Calendar.getInstance();
        days.setTime(FragmentCalendar.secondsToDate(2 * 86400 + 3600));
        // A full day or more lands in the date field, so 2 days and 1 hour read as date 2, hour 1.
        assertEquals(2, days.get(Calendar.DATE));
        assertEquals(1, days.get(Calendar.HOUR_OF_DAY));
    }

    private List<String> loaded() {
        RVAdapter adapter = (RVAdapter) ((RecyclerView) CalendarEventsTest.view(app, R.id.rv_events_cards)).getAdapter();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        List<String> rows = new ArrayList<>();
        for (Event event : adapter.events) {
            // Section rows become "day" plus the date alone; event rows list date, title,
            // quantity, feature values and notes.
            rows.add(event.isSection == 1 ? "day " + format.format(event.date).substring(0, 10)
                    : format.format(event.date) + " " + event.title + " " + event.quantity + " "
                    + event.featuresValues + " " + event.notes);
        }
        return rows;
    }

    @Test
    public void fileLinesLoadWithTheirFeaturesAndABadLineIsLeftOut() throws Exception {
        // Of these four lines, one lacks the separator and one has a date that does not parse, yet
        // the other two must still load.
        DiaryApp.writeItem("0_Feeding", CalendarEventsTest.BOTTLE, "Milk#Formula#",
                "07 Mar 2019 - 14:05§120.5§1.0#0.0#§after nap, left side",
                "no separator: not an entry",
                "06 Mar 2019 - 09:30§90.0§§",
                "yesterday§60.0§1.0#1.0#§");
        DiaryApp.writeItem("0_Feeding", "Pumping_true_ml.txt", "Left#Right#", "05 Mar 2019 - 22:15§30.0§0.0#1.0#§");
        DiaryApp.tutorialsShown("tutorial_intro");
        app.start();

        // Events from both files merge newest first with one header per day, and a line with empty
        // features gives an empty list.
        assertEquals(asList("day 2019-03-07", "2019-03-07 14:05 Bottle 120.5 [1.0, 0.0] after nap, left side",
                "day 2019-03-06", "2019-03-06 09:30 Bottle 90.0 [] ",
                "day 2019-03-05", "2019-03-05 22:15 Pumping 30.0 [0.0, 1.0] "), loaded());
    }

    @Test
    public void eachCalendarDayGetsOneHeaderAboveItsEvents() throws Exception {
        // The lines are out of order, with two on 07 Mar 2019 at opposite ends of the day and one
        // a year earlier.
        DiaryApp.writeItem("0_Feeding", CalendarEventsTest.BOTTLE, "-",
                "07 Mar 2019 - 00:00§1.0§§", "08 Mar 2019 - 00:00§2.0§§", "07 Mar 2018 - 12:00§3.0§§",
                "07 Mar 2019 - 23:59§4.0§§");
        DiaryApp.tutorialsShown("tutorial_intro");
        app.start();

        // The 2018 entry gets its own "07 Mar" header, so days are also told apart by year; whole
        // quantities show without decimals.
        assertEquals(asList("08 Mar", "Bottle 2 ml", "07 Mar", "Bottle 4 ml", "Bottle 1 ml", "07 Mar", "Bottle 3 ml"),
                CalendarEventsTest.rows(app));
    }
}
