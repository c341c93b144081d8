/*
 * Checks the export tab, tab 3 of MainActivity, under Robolectric. writeData puts six item files,
 * one for each category, and the tutorial flags in place before each test. openExportTab starts
 * the activity and keeps tab 3's root view in page, where the tests tap category icons, rows and
 * chips to choose items, pick a range and press export. The CSV is read back from the export
 * folder on external storage. The storage permission is granted or denied on the application
 * shadow, or answered through the activity. Results come back on the main looper, so the waits
 * poll it.
 */
package custom.diary.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jaredrummler.materialspinner.MaterialSpinner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    /**
     * Tests grant or deny this on the application's shadow before pressing export.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Rule
    public final DiaryApp app = new DiaryApp();

    /**
     * Root view of the export fragment, set by openExportTab; every lookup by id searches under
     * it.
     */
    private View page;

    /**
     * JUnit runs this before each test and before the test starts the activity, so each page opens
     * over these files.
     */
    @Before
    public void writeData() throws Exception {
        DiaryApp.prefs().edit().putBoolean("files_created", true).commit();
        DiaryApp.tutorialsShown("tutorial_intro", "tutorial_export");
        // a line that does not parse is left out, and the line after it still loads
        DiaryApp.writeItem("0_Feeding", "Bottle_true_ml.txt", "Milk#Formula#",
                day(-3, "14:30") + "§120.0§1.0#0.0#§after nap, calm", "yesterday§60.0§§",
                day(-60, "09:00") + "§90.0§0.0#1.0#§");
        DiaryApp.writeItem("1_Care", "Bath_false_times.txt", "-", day(-2, "19:00") + "§1.0§-§");
        DiaryApp.writeItem("2_Health", "Temperature_false_C.txt", "-");
        DiaryApp.writeItem("3_Growth", "Weight_false_kg.txt", "-");
        // 5400.0 is expected in the CSV as 01:30:00 with the unit HH:mm:ss.
        DiaryApp.writeItem("4_Activities", "Sleeping_true_Ø1.txt", "-", day(-1, "13:00") + "§5400.0§-§");
        DiaryApp.writeItem("5_Me", "Mood_false_Ø2.txt", "-");
    }

    @Test
    public void exportsTheChosenItemsInTheRangeAndSharesTheFile() throws Exception {
        // Granted up front, so the export gets to the writing without any request to answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        openExportTab();

        // a row, a category's sun, and a chip that is tapped away again
        click(R.id.category_icon_0);
        clickRow("Bottle");
        // c4_visibility selects all of category 4, whose only item is Sleeping.
        click(R.id.c4_visibility);
        click(R.id.category_icon_1);
        clickRow("Bath");
        // Bath is chosen by its row and then dropped by tapping its chip, so Bath alone should be
        // missing.
        clickChip("Bath");
        assertEquals(List.of("Sleeping", "Bottle"), chips());
        String saved = DiaryApp.prefs().getString("visibility_export", "");
        // Each chosen item is saved as '§', its category digit and its title, then '§', as in
        // §0Bottle§; the later tests write this form straight into the preference.
        assertTrue(saved.contains("§0Bottle§") && saved.contains("§4Sleeping§") && !saved.contains("Bath"));

        // last30 leaves out Bottle's entry from 60 days back and keeps the one from 3 days back.
        chooseRange(R.string.last30);
        click(R.id.export_button);
        Dialog done = awaitExportDialog();

        File csv = exportedFile();
        // Expected: Activities before Feeding, feature 1.0#0.0# kept as Milk only, the note's
        // comma turned into a space, and the unparsable line skipped.
        assertEquals(List.of("Category,Item,Day,Quantity,Unit,Features,Notes,",
                "Activities,Sleeping," + csvDay(-1) + ",01:30:00,HH:mm:ss,,,",
                "Feeding,Bottle," + csvDay(-3) + ",120.0,ml,Milk;,after nap  calm,"),
                Files.readAllLines(csv.toPath()));

        DiaryApp.pressButton(done, string(R.string.share_file));
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        // The share button starts a chooser that wraps an ACTION_SEND of text/csv.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/csv", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Only the first 31 characters, the scheme and authority with a slash, are compared, so
        // the path may be anything.
        assertEquals("content://custom.diary.tracker/", uri.toString().substring(0, 31));
        // the provider finds the file again from the uri
        try (Cursor cursor = DiaryApp.context().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(csv.getName(), cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // Name and size from the provider must match the file on disk, which ties the uri to
            // that file.
            assertEquals(csv.length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void theStoragePermissionIsAskedByThePageAndTheExportGoesOnOnceGranted() throws Exception {
        // Denied, so the first press of export leads to a permission request and not to a write.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        // Bottle is chosen through the saved preference and not by taps.
        DiaryApp.prefs().edit().putString("visibility_export", "§0Bottle§").commit();
        openExportTab();

        click(R.id.export_button);
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals(string(R.string.missing_permission), ShadowToast.getTextOfLatestToast());
        // After the denial, a toast shows and no export folder exists.
        assertFalse(exportFolder().exists());

        click(R.id.export_button);
        // Granted on the shadow before the answer, so any later check of the permission also
        // passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        awaitExportDialog();
        // the default range is all: both of Bottle's events, around the line that does not parse
        assertEquals(3, Files.readAllLines(exportedFile().toPath()).size());
    }

    @Test
    public void aFileThatCannotBeWrittenIsReportedAndNotShownAsDone() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        DiaryApp.prefs().edit().putString("visibility_export", "§0Bottle§").commit();
        // Only the parent is made; an empty file then takes the export folder's own path.
        exportFolder().getParentFile().mkdirs();
        assertTrue(exportFolder().createNewFile()); // a file where the folder goes
        openExportTab();

        click(R.id.export_button);
        // No dialog is expected, so up to 500 rounds wait for any toast.
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            DiaryApp.idle();
            Thread.sleep(10);
        }
        assertEquals(string(R.string.export_failed), ShadowToast.getTextOfLatestToast());
        // The share button must not show; button returns null when no button has that text.
        assertNull(DiaryApp.button(DiaryApp.latestDialog(), string(R.string.share_file)));
    }

    @Test
    public void aChipTappedAwayAfterItemsChangedInAnotherTabUnselectsItsOwnItem() throws Exception {
        DiaryApp.prefs().edit().putString("visibility_export", "§0Bottle§").commit();
        openExportTab();
        // Added while the page is open; going to tab 0 and back to tab 3 makes the page run its
        // tab switch again over the new file.
        DiaryApp.writeItem("0_Feeding", "Apple_true_g.txt", "-"); // sorts before Bottle
        app.selectTab(0);
        app.selectTab(3);

        // Tapping Bottle's chip must clear Bottle itself, leaving no chips and an empty saved
        // string.
        clickChip("Bottle");
        assertEquals(List.of(), chips());
        assertEquals("", DiaryApp.prefs().getString("visibility_export", null));
    }

    @Test
    public void selectAllThenClearAllLeavesNothingToExport() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        openExportTab();

        click(R.id.select_all_button);
        // Six chips, one for each item written in writeData.
        assertEquals(6, chips().size());
        click(R.id.clear_all_button);
        assertEquals(0, chips().size());
        assertEquals("", DiaryApp.prefs().getString("visibility_export", null));

        // With nothing chosen, export shows the empty-list toast and creates no folder.
        click(R.id.export_button);
        assertEquals(string(R.string.empty_export_list), ShadowToast.getTextOfLatestToast());
        assertFalse(exportFolder().exists());
    }

    private void openExportTab() {
        app.start();
        app.selectTab(3);
        ViewPager pager = app.activity.findViewById(R.id.vp_horizontal_ntb);
        // Tab 3 holds the export fragment; only its root view is kept.
        page = ((Fragment) app.activity.mAdapter.instantiateItem(pager, 3)).getView();
    }

    private void click(int id) {
        page.findViewById(id).performClick();
        // 100 ms of looper time lets the click's posted work and short animations run before the
        // next check.
        DiaryApp.idleFor(100);
    }

    private void clickRow(String title) {
        RecyclerView rows = page.findViewById(R.id.rv_sub_category_expandable);
        // Only rows laid out by the RecyclerView are searched, so the row must be in view in the
        // opened list.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView row = rows.getChildAt(i).findViewById(R.id.title);
            if (row.getText().toString().equals(title)) {
                row.performClick();
                DiaryApp.idleFor(100);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private RecyclerView chipList() {
        return page.findViewById(R.id.tags_recycler_view);
    }

    private List<String> chips() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < chipList().getChildCount(); i++) {
            titles.add(((TextView) chipList().getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private void clickChip(String title) {
        // A missing title gives indexOf -1, getChildAt returns null for it, and the click then
        // throws a NullPointerException.
        chipList().getChildAt(chips().indexOf(title)).performClick();
        DiaryApp.idleFor(100);
    }

    /** Picks a range in the spinner's drop-down list, as a tap on it does. */
    private void chooseRange(int label) {
        MaterialSpinner spinner = page.findViewById(R.id.spinner);
        DiaryApp.choose(spinner, string(label));
        // The spinner's text must now show the label, which proves the drop-down click took
        // effect.
        assertEquals(string(label), spinner.getText().toString());
    }

    /** Answers the last permission request as the system does, through the activity. */
    private void answerPermission(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(List.of(STORAGE), List.of(request.requestedPermissions));
        // The names and results go under the extras an Activity reads for a permission answer.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // An Activity sends a result whose who value starts with '@android:requestPermissions:' on
        // to onRequestPermissionsResult, as a real permission reply reaches it.
        shadowOf(app.activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                request.requestCode, Activity.RESULT_OK, answer);
        DiaryApp.idle();
    }

    /** The export writes in a worker thread and shows its dialog through the main looper. */
    private Dialog awaitExportDialog() throws InterruptedException {
        // 500 rounds with a 10 ms sleep give the worker thread about 5 s of real time.
        for (int i = 0; i < 500; i++) {
            DiaryApp.idle();
            Dialog dialog = DiaryApp.latestDialog();
            // A showing dialog with a share button is taken to be the export's finished dialog.
            if (dialog != null && dialog.isShowing() && DiaryApp.button(dialog, string(R.string.share_file)) != null) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no export dialog");
    }

    private static File exportFolder() {
        // The folder name is the app name followed by ' - Export', directly under the external
        // storage root.
        return new File(Environment.getExternalStorageDirectory(), string(R.string.app_name) + " - Export");
    }

    private static File exportedFile() {
        File[] files = exportFolder().listFiles();
        assertEquals(1, files.length);
        // Exactly one file is expected, named with eight digits, ' - ', six digits and '
        // Export.csv'.
        assertTrue(files[0].getName().matches("\\d{8} - \\d{6} Export\\.csv"));
        return files[0];
    }

    private static String string(int id) {
        return DiaryApp.context().getString(id);
    }

    private static Date daysFromNow(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }

    private static String day(int days, String time) {
        // Built in the same layout the entry lines use: dd MMM yyyy, ' - ', then the given time.
        return new SimpleDateFormat("dd MMM yyyy").format(daysFromNow(days)) + " - " + time;
    }

    private static String csvDay(int days) {
        // The CSV writes days as month-day-year, unlike the entry lines.
        return new SimpleDateFormat("MM-dd-yyyy").format(daysFromNow(days));
    }
}
