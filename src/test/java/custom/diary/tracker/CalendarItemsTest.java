/*
 * Robolectric tests of the calendar page's item management: adding, renaming and deleting items,
 * their features, the event filters and the visibility string. start() sets files_created so no
 * default items are created, writes a small set of item files across all six categories and keeps
 * the calendar page's view. The helpers click and then idle, find item rows and feature chips, and
 * read files and sorted folder listings. The tests check item file names (title_summable_unit),
 * header and event lines, toasts, and preferences such as visibility_string and kpis.
 */
package custom.diary.tracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.rey.material.widget.Spinner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CalendarItemsTest {

    @Rule
    public final DiaryApp app = new DiaryApp();

    /**
     * Root view of the calendar page, set by start() and looked up again after a restart where a
     * test needs it.
     */
    private View calendar;

    /** Six categories with one or two items each; Bottle has two features and two entries. */
    private void start() throws IOException {
        DiaryApp.tutorialsShown("tutorial_intro");
        // With files_created set, first-run creation is skipped, so each folder holds only the
        // files written below.
        DiaryApp.prefs().edit().putBoolean("files_created", true).commit();
        DiaryApp.writeItem("0_Feeding", "Bottle_true_ml.txt", "Milk#Formula#",
                "07 Mar 2019 - 14:05§120.0§1.0#0.0#§", "06 Mar 2019 - 09:30§90.0§0.0#1.0#§");
        DiaryApp.writeItem("0_Feeding", "Nap_true_Ø1.txt", "-", "07 Mar 2019 - 13:00§600.0§§");
        DiaryApp.writeItem("1_Care", "Bath_true_Ø1.txt", "Mom#Dad#", "05 Mar 2019 - 20:00§900.0§1.0#0.0#§");
        DiaryApp.writeItem("2_Health", "Flow_true_ml~h.txt", "-", "04 Mar 2019 - 10:00§3.0§§");
        DiaryApp.writeItem("3_Growth", "Weight_false_kg.txt", "-");
        DiaryApp.writeItem("4_Activities", "Crying_true_Ø1.txt", "-");
        DiaryApp.writeItem("5_Me", "Happiness_false_Ø2.txt", "-");
        MainActivity activity = app.start();
        ViewPager pager = activity.findViewById(R.id.vp_horizontal_ntb);
        // The fragment for pager page 0, obtained through the activity's adapter; its view holds
        // the calendar controls.
        calendar = ((Fragment) activity.mAdapter.instantiateItem(pager, 0)).getView();
    }

    private void click(View view) {
        view.performClick();
        DiaryApp.idle();
    }

    /** A control of the row at position in the open category's item list. */
    private View row(int position, int id) {
        RecyclerView list = calendar.findViewById(R.id.rv_sub_category_expandable);
        // Scrolling first gives the row a view holder before it is read.
        list.scrollToPosition(position);
        DiaryApp.idle();
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private View chip(Dialog item, int position) {
        RecyclerView chips = item.findViewById(R.id.features_recyclerview);
        // Chips are the feature buttons of the item dialog, with the add-new chip after the
        // features: position 0 on a new item, position 2 on Bath with its two features.
        return chips.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.button);
    }

    private void type(int id, String text) {
        ((EditText) DiaryApp.latestDialog().findViewById(id)).setText(text);
    }

    private static List<String> lines(String category, String name) throws IOException {
        return Files.readAllLines(new File(new File(DiaryApp.itemsFolder(), category), name).toPath());
    }

    private Dialog openItemDialog(View button) {
        click(button);
        return DiaryApp.latestDialog();
    }

    private void select(Dialog dialog, int type) {
        ((Spinner) dialog.findViewById(R.id.type_spinner)).setSelection(type);
    }

    private static String[] items(String category) {
        // A folder listing has no fixed order, so the names are sorted before they are compared.
        String[] names = new File(DiaryApp.itemsFolder(), category).list();
        Arrays.sort(names);
        return names;
    }

    /** Titles of the event cards shown, day headers left out, once there are count of them. */
    private List<String> shownTitles(int count) throws InterruptedException {
        RVAdapter adapter = (RVAdapter) ((RecyclerView) calendar.findViewById(R.id.rv_events_cards)).getAdapter();
        List<String> titles = new ArrayList<>();
        // Polls up to 100 times, 10 ms apart, until count titles appear; if they never do, the
        // last reading is returned and the caller's assertion fails.
        for (int tries = 0; tries < 100 && titles.size() != count; tries++) {
            Thread.sleep(10); // the filter works on its own thread
            DiaryApp.idle();
            titles.clear();
            for (Event event : adapter.events) {
                // isSection 0 marks an event card; day headers are skipped.
                if (event.isSection == 0) {
                    titles.add(event.title);
                }
            }
        }
        return titles;
    }

    private static String visibility() {
        return DiaryApp.prefs().getString("visibility_string", null);
    }

    @Test
    public void addsRenamesAndDeletesAnItem() throws IOException {
        start();
        List<String> bottle = lines("0_Feeding", "Bottle_true_ml.txt");
        click(calendar.findViewById(R.id.category_icon_0));
        Dialog item = openItemDialog(row(2, R.id.cv)); // the "add new" row
        type(R.id.title_edittext, "Walk");
        type(R.id.unit_edittext, "km");
        // Ticking summable puts true in the new file's name.
        click(item.findViewById(R.id.checkbox));
        click(chip(item, 0)); // the "add new" chip
        type(R.id.title_edittext, "Cold");
        click(DiaryApp.latestDialog().findViewById(R.id.ok_button));
        click(item.findViewById(R.id.ok_button));

        // The new file holds only its header with the one feature, and Bottle's file is unchanged.
        assertEquals(Arrays.asList("Cold#"), lines("0_Feeding", "Walk_true_km.txt"));
        assertEquals(bottle, lines("0_Feeding", "Bottle_true_ml.txt"));

        item = openItemDialog(row(2, R.id.edit_button));
        type(R.id.title_edittext, "Run");
        click(item.findViewById(R.id.ok_button));
        // The rename changes only the title part of the name; the summable flag, the unit and the
        // content stay.
        assertEquals(Arrays.asList("Cold#"), lines("0_Feeding", "Run_true_km.txt"));

        click(row(2, R.id.delete_button));
        DiaryApp.pressButton(DiaryApp.latestDialog(), "Delete");
        // Delete removes Run's file and leaves the other two.
        assertArrayEquals(new String[] {"Bottle_true_ml.txt", "Nap_true_Ø1.txt"}, items("0_Feeding"));
    }

    /** Picks the emptied Care in a calendar dialog: Feeding shows instead, in its colour and with its two items. */
    private static void pickEmptiedCare(Dialog dialog) {
        Spinner category = dialog.findViewById(R.id.category_spinner);
        // Position 1 is the emptied Care; the spinner returns to 0, which is Feeding in colour c0A
        // with its two items, Bottle and Nap.
        DiaryApp.pick(category, 1);
        assertEquals(0, category.getSelectedItemPosition());
        assertEquals(ContextCompat.getColor(DiaryApp.context(), R.color.c0A), ((ColorDrawable) category.getBackground()).getColor());
        assertEquals(2, ((Spinner) dialog.findViewById(R.id.event_spinner)).getAdapter().getCount());
    }

    @Test
    public void deletingTheOnlyItemOfACategoryLeavesItOpenForANewOne() throws IOException {
        // The statistics selection points at Bath, which this test deletes; the tabs opened later
        // must still open.
        DiaryApp.prefs().edit().putInt("selected_stats_category", 1).putString("selected_stats_title", "Bath").commit();
        DiaryApp.tutorialsShown("tutorial_event_added", "tutorial_kpi");
        start();
        click(calendar.findViewById(R.id.category_icon_1));
        click(row(0, R.id.delete_button)); // Bath, the only Care item
        DiaryApp.pressButton(DiaryApp.latestDialog(), "Delete");
        assertEquals(0, items("1_Care").length);

        // picking the emptied Care falls back to Feeding in the event and KPI dialogs, and OK saves there
        click(calendar.findViewById(R.id.category_icon_3));
        // Row 0 in Growth is Weight; its event dialog has the category spinner.
        Dialog dialog = openItemDialog(row(0, R.id.title)); // Weight's event dialog
        pickEmptiedCare(dialog);
        type(R.id.quantity_edittext, "80");
        click(dialog.findViewById(R.id.ok_button));
        // The quantity goes to Bottle, Feeding's first item, as the first line after its header.
        assertTrue(lines("0_Feeding", "Bottle_true_ml.txt").get(1).contains("§80.0§"));
        click(calendar.findViewById(R.id.kpi_arrow));
        // Tile 0 of the KPI strip is the add-new tile; its dialog falls back in the same way.
        click(CalendarKpiTest.tile(CalendarKpiTest.strip(app.activity), 0)); // "add new"
        dialog = DiaryApp.latestDialog();
        pickEmptiedCare(dialog);
        click(dialog.findViewById(R.id.ok_button));
        // The new KPI is stored under Feeding (category 0) and Bottle, not under the emptied Care.
        KPI kpi = ((KPIAdapter) ((RecyclerView) calendar.findViewById(R.id.rv_kpi)).getAdapter()).kpis.get(0);
        assertEquals(0, kpi.category);
        assertEquals("Bottle", kpi.title);

        // Each tab is opened once with Care empty, then again after a restart.
        for (int tab = 1; tab < 5; tab++) {
            app.selectTab(tab);
        }
        app.restart();
        // in Correlations it gives way to the next category with items, Health
        app.selectTab(2);
        View correlations = ((Fragment) app.activity.mAdapter.instantiateItem(
                (ViewPager) app.activity.findViewById(R.id.vp_horizontal_ntb), 2)).getView();
        Spinner category = correlations.findViewById(R.id.category_spinner1);
        DiaryApp.pick(category, 1);
        // The selection lands on position 2 with Flow as the item.
        assertEquals(2, category.getSelectedItemPosition());
        assertEquals("Flow", ((Spinner) correlations.findViewById(R.id.event_spinner1)).getSelectedItem());
        calendar = ((Fragment) app.activity.mAdapter.instantiateItem(
                (ViewPager) app.activity.findViewById(R.id.vp_horizontal_ntb), 0)).getView();
        click(calendar.findViewById(R.id.category_icon_1));
        Dialog item = openItemDialog(row(0, R.id.cv)); // only the "add new" row
        type(R.id.title_edittext, "Walk");
        type(R.id.unit_edittext, "km");
        click(item.findViewById(R.id.ok_button));
        // With summable left unticked, the new item's name carries false.
        assertArrayEquals(new String[] {"Walk_false_km.txt"}, items("1_Care"));
    }

    @Test
    public void kpisFollowARenamedItemAndGoWithADeletedOneAndTheOtherTabsStillOpen() throws IOException {
        // With Height added, Growth still holds an item after Weight is deleted.
        DiaryApp.writeItem("3_Growth", "Height_false_cm.txt", "-");
        ArrayList<KPI> saved = new ArrayList<>();
        saved.add(new KPI(DiaryApp.context().getString(R.string.total_kpi), 0, "Bottle", "", ""));
        saved.add(new KPI(DiaryApp.context().getString(R.string.maximum_kpi), 3, "Weight", "", ""));
        MainActivity.saveObject(DiaryApp.context(), saved, "kpis");
        // The statistics and both correlation slots point at Bottle or Weight, the items this test
        // renames and deletes.
        DiaryApp.prefs().edit().putInt("selected_stats_category", 3).putString("selected_stats_title", "Weight")
                .putInt("selected_stats_position", 1).putString("correlations_title_1", "Bottle")
                .putInt("correlations_category_2", 3).putString("correlations_title_2", "Weight").commit();
        start();
        click(calendar.findViewById(R.id.category_icon_0));
        // Row 0 in Feeding is Bottle, which is renamed to Milk.
        Dialog item = openItemDialog(row(0, R.id.edit_button));
        type(R.id.title_edittext, "Milk");
        click(item.findViewById(R.id.ok_button));
        click(calendar.findViewById(R.id.category_icon_3));
        click(row(1, R.id.delete_button)); // Weight
        DiaryApp.pressButton(DiaryApp.latestDialog(), "Delete");

        List<KPI> kpis = ((KPIAdapter) ((RecyclerView) calendar.findViewById(R.id.rv_kpi)).getAdapter()).kpis;
        // Two entries remain, and the Bottle Total now carries the title Milk with its value still
        // 120 + 90 = 210.
        assertEquals(2, kpis.size());
        assertEquals("Milk", kpis.get(0).title);
        assertEquals("210", kpis.get(0).value);
        // The saved kpis preference no longer names Weight either.
        assertFalse(DiaryApp.prefs().getString("kpis", "").contains("Weight"));
        // The test passes when every tab, and the statistics and correlations tabs after a
        // restart, open without failing on the renamed and deleted items.
        for (int tab = 1; tab < 5; tab++) {
            app.selectTab(tab);
        }
        app.restart();
        app.selectTab(1);
        app.selectTab(2);
    }

    @Test
    public void refusesATitleThatAnotherItemOfTheCategoryHasWhateverItsUnit() throws IOException {
        start();
        click(calendar.findViewById(R.id.category_icon_0));
        String refused = DiaryApp.context().getString(R.string.file_already_present);
        Dialog item = openItemDialog(row(2, R.id.cv));
        type(R.id.title_edittext, "Bottle");
        // Same title as Bottle with a different unit: refused, since a title may appear only once
        // in a category.
        type(R.id.unit_edittext, "oz");
        click(item.findViewById(R.id.ok_button));
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        item.dismiss();
        ShadowToast.reset();
        // Renaming Nap to Bottle is refused in the same way.
        item = openItemDialog(row(1, R.id.edit_button)); // Nap
        type(R.id.title_edittext, "Bottle");
        click(item.findViewById(R.id.ok_button));
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        item.dismiss();
        // Neither refusal created or renamed a file.
        assertArrayEquals(new String[] {"Bottle_true_ml.txt", "Nap_true_Ø1.txt"}, items("0_Feeding"));

        // Changing only Bottle's own unit is allowed, and the file becomes Bottle_true_oz.txt.
        item = openItemDialog(row(0, R.id.edit_button));
        type(R.id.unit_edittext, "oz");
        click(item.findViewById(R.id.ok_button));
        assertArrayEquals(new String[] {"Bottle_true_oz.txt", "Nap_true_Ø1.txt"}, items("0_Feeding"));
    }

    @Test
    public void namesItemFilesByTitleSummableAndTypeAndRefusesBadOnes() throws IOException {
        // A second Health item with ~ in the unit part of its name, used later for the rename.
        DiaryApp.writeItem("2_Health", "Dose_false_mg~kg.txt", "-");
        start();
        click(calendar.findViewById(R.id.category_icon_2));
        // a timer item keeps its summable choice
        Dialog item = openItemDialog(row(2, R.id.cv));
        type(R.id.title_edittext, "Sleep");
        click(item.findViewById(R.id.checkbox));
        // Type 1, a timer, gives the unit part Ø1: Sleep_true_Ø1.txt.
        select(item, 1);
        click(item.findViewById(R.id.ok_button));
        // a slider item is never summable
        item = openItemDialog(row(3, R.id.cv));
        type(R.id.title_edittext, "Mood");
        click(item.findViewById(R.id.checkbox));
        // Type 2, a slider, gives Ø2 and false despite the ticked box: Mood_false_Ø2.txt.
        select(item, 2);
        click(item.findViewById(R.id.ok_button));
        assertArrayEquals(new String[] {"Dose_false_mg~kg.txt", "Flow_true_ml~h.txt", "Mood_false_Ø2.txt",
                "Sleep_true_Ø1.txt"}, items("2_Health"));

        // One dialog, three refusals: a duplicate title, an empty title, then a standard item
        // whose unit was emptied. The dialog stays open and no file is added.
        item = openItemDialog(row(4, R.id.cv));
        type(R.id.title_edittext, "Mood");
        select(item, 2);
        click(item.findViewById(R.id.ok_button));
        assertEquals(DiaryApp.context().getString(R.string.file_already_present), ShadowToast.getTextOfLatestToast());
        type(R.id.title_edittext, "");
        click(item.findViewById(R.id.ok_button));
        type(R.id.title_edittext, "Cough");
        select(item, 0); // back to standard: the unit is emptied
        click(item.findViewById(R.id.ok_button));
        assertTrue(item.isShowing());
        assertEquals(4, items("2_Health").length);
        item.dismiss();
        DiaryApp.idle();

        // a unit "mg/kg" is "mg~kg" in the file name, which edit and delete rebuild
        item = openItemDialog(row(0, R.id.edit_button));
        // Row 0 is Dose; the rename rebuilds its file name from the title, the summable flag and
        // the stored unit.
        type(R.id.title_edittext, "Rate");
        click(item.findViewById(R.id.ok_button));
        assertEquals(4, items("2_Health").length);
        // Sorted, the files are Flow, Mood, Rate and Sleep, so the renamed one is third.
        assertTrue(items("2_Health")[2].startsWith("Rate_false_"));
        click(row(0, R.id.delete_button)); // Flow
        DiaryApp.pressButton(DiaryApp.latestDialog(), "Delete");
        // With Flow gone, Mood is first and three files remain.
        assertEquals("Mood_false_Ø2.txt", items("2_Health")[0]);
        assertEquals(3, items("2_Health").length);
    }

    @Test
    public void aRunningTimerBlocksEditingAndDeletingItsItemButNotAddingOne() throws IOException {
        // A Nap event with a start date is saved in ongoing_events before the activity starts, so
        // Nap counts as a running timer.
        Event nap = new Event(new Date(), "Nap", "", 0f, "Ø1", 0, new ArrayList<Float>());
        nap.ongoingStartDate = new Date();
        MainActivity.saveObject(DiaryApp.context(), Collections.singletonList(nap), "ongoing_events");
        start();
        click(calendar.findViewById(R.id.category_icon_0));
        String refused = DiaryApp.context().getString(R.string.cant_when_timer_ongoing);

        // Row 1 is Nap; edit and delete only show a toast, and no dialog opens.
        click(row(1, R.id.edit_button));
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(row(1, R.id.delete_button));
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertEquals(null, DiaryApp.latestDialog());

        // Row 2, the add-new row, still opens the item dialog.
        Dialog item = openItemDialog(row(2, R.id.cv));
        assertTrue(item.isShowing() && item.findViewById(R.id.title_edittext) != null);
    }

    @Test
    public void addsAndDeletesAFeatureInTheHeaderAndTheEvents() throws IOException {
        start();
        click(calendar.findViewById(R.id.category_icon_1));
        Dialog item = openItemDialog(row(0, R.id.edit_button));
        // Bath has two features, so chip 2 is the add-new chip.
        click(chip(item, 2));
        type(R.id.title_edittext, "Mom");
        click(DiaryApp.latestDialog().findViewById(R.id.ok_button));
        // Mom is already a feature, so it is refused with a toast.
        assertEquals(DiaryApp.context().getString(R.string.feature_already_present), ShadowToast.getTextOfLatestToast());
        type(R.id.title_edittext, "Cold");
        click(DiaryApp.latestDialog().findViewById(R.id.ok_button));
        // Adding Cold extends the header and gives each event a 0.0 value for it.
        assertEquals(Arrays.asList("Mom#Dad#Cold#", "05 Mar 2019 - 20:00§900.0§1.0#0.0#0.0#§"),
                lines("1_Care", "Bath_true_Ø1.txt"));

        // Chip 0 is Mom. Deleting it drops the first header entry and the first value of each
        // event, so 1.0#0.0#0.0# becomes 0.0#0.0#.
        click(chip(item, 0));
        DiaryApp.pressButton(DiaryApp.latestDialog(), "Delete");
        assertEquals(Arrays.asList("Dad#Cold#", "05 Mar 2019 - 20:00§900.0§0.0#0.0#§"),
                lines("1_Care", "Bath_true_Ø1.txt"));
    }

    @Test
    public void filtersEventsByItemAndByCategoryAndClearsTheFilters() throws Exception {
        start();
        View bar = calendar.findViewById(R.id.filter_applied_layout);
        View sun = calendar.findViewById(R.id.c0_visibility);
        View card = calendar.findViewById(R.id.category_card_bottom_layout_0);
        int filtered = ContextCompat.getColor(DiaryApp.context(), R.color.c0B);
        click(calendar.findViewById(R.id.category_icon_0));
        // The tag on Bottle's row filters the events down to that item.
        click(row(0, R.id.tag));

        assertEquals(Arrays.asList("Bottle", "Bottle"), shownTitles(2));
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(sun.isSelected());
        // While a filter is on, the category card takes the c0B colour.
        assertEquals(filtered, ((ColorDrawable) card.getBackground()).getColor());

        click(calendar.findViewById(R.id.filter_applied_cancel));
        // Clearing the filter shows all five events again, newest first across categories: Bottle
        // and Nap on 07 Mar, then Bottle, Bath and Flow.
        assertEquals(Arrays.asList("Bottle", "Nap", "Bottle", "Bath", "Flow"), shownTitles(5));
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(sun.isSelected());
        assertNotEquals(filtered, ((ColorDrawable) card.getBackground()).getColor());

        // The category's visibility toggle shows only Feeding's three events.
        click(sun);
        assertEquals(Arrays.asList("Bottle", "Nap", "Bottle"), shownTitles(3));
    }

    @Test
    public void visibilityStringAddsRemovesAndTogglesAWholeCategory() throws IOException {
        start();
        View sun = calendar.findViewById(R.id.c0_visibility);
        click(calendar.findViewById(R.id.category_icon_0));
        click(row(0, R.id.tag));
        // Each filtered item is stored as §, category index, title, §; a second tap on the same
        // tag removes it.
        assertEquals("§0Bottle§", visibility());
        click(row(0, R.id.tag));
        assertEquals("", visibility());

        click(sun);
        // The category toggle adds one key per item in row order, Bottle then Nap.
        assertEquals("§0Bottle§§0Nap§", visibility());
        click(sun);
        assertEquals("", visibility());

        // the card adds all of its category again; removing clears every copy of a key
        click(row(1, R.id.tag));
        click(calendar.findViewById(R.id.category_card_0));
        // Nap's key came from its tag, then the card added Bottle and Nap again, so Nap appears
        // twice.
        assertEquals("§0Nap§§0Bottle§§0Nap§", visibility());
        click(sun);
        // One toggle removes every copy, leaving an empty string.
        assertEquals("", visibility());
    }
}
