/*
 * Lets the user choose items from six diary categories, writes their recorded events to a CSV file
 * on external storage, and then offers to share that file. updateCategoriesAndEventsFromFiles
 * scans the ITEMS folder into parallel per-category arrays indexed by item position, and loadItems
 * reads every item file into the events list, sorted newest first. A choice is recorded in three
 * places that addSubcategoryToExportList, visibilityAdd and visibilityRemove update together:
 * exportList entries shown as chips, visibilityString tokens saved in preferences, and
 * visibilityMatrix, which colours the category cards. exportFile filters events by chosen item and
 * date range on a background thread and reports back through a Handler.
 */
package custom.diary.tracker;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.IntRange;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;
import com.beloo.widget.chipslayoutmanager.layouter.breaker.IRowBreaker;
import com.diegodobelo.expandingview.ExpandingList;
import com.github.mikephil.charting.charts.BarChart;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.llollox.androidtoggleswitch.widgets.ToggleSwitch;
import com.shashank.sony.fancygifdialoglib.FancyGifDialog;
import com.shashank.sony.fancygifdialoglib.FancyGifDialogListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Implements the row-click callback used by subCategoryAdapterLite and the back-press hook, whose
 * result here tells whether an open item list was closed.
 */
public class FragmentExport extends Fragment implements RecyclerViewClickListenerSubCategory, OnBackPressed{

    private BarChart mChart;
    private StaggeredGridLayoutManager mLayoutManager;
    private String currentSubItemPath;
    private String currentSubItemName;
    private ExpandingList itemList;
    private View exportView;
    /**
     * Separates the fields of each event line and builds both the visibility tokens and the export
     * entries, for example §2Coffee§ and 2-4§Coffee. Entries are parsed by taking the title after
     * the last §, so the title is whatever follows that final separator.
     */
    public static String charSeparator = "§";
    /**
     * Stands in for / inside unit names stored in file names, because / is the path separator.
     * Every reader turns it back, so a unit stored as km~h is shown and exported as km/h.
     */
    public static String slashSubstitute = "~";
    private SimpleDateFormat mySimpleDateFormat;
    private SimpleDateFormat mySimpleDateFormatTimer;
    private SimpleDateFormat mySimpleDateFormatFileName;
    private SimpleDateFormat textDateFormat;
    /**
     * Every event from every item file, kept newest first by sortEventsList. The export scans this
     * whole list once for each chosen item.
     */
    private ArrayList<Event> events;
    private ArrayList<Event> eventsToShow;
    private ArrayList<Date> selectedDates;
    /**
     * Chosen items as strings of the form category-position§title, newest choice first. The tags
     * adapter is given this same list object, so each change here is followed by
     * notifyDataSetChanged to redraw the chips.
     */
    private ArrayList<String> exportList;
    private ArrayList<String> subCategories;
    private subCategoryAdapterLite adapterSubCategory;
    private String[] colorArray;
    private int[] colorArrayA;
    private int[] colorArrayB;
    private int currentSubItem;
    private String currItemKey;
    private String currSubItemKey;
    private String path;
    private int currentItem;
    /**
     * Concatenated tokens made of §, the category index, the item name and §, one per chosen item.
     * It is persisted under visibility_export in the default preferences.
     */
    private String visibilityString = "";
    /**
     * Fixed category count. The six sets of views, the colour arrays and the CSV headings below
     * all assume exactly this number.
     */
    private int numberOfCategories = 6;
    /**
     * Filled from the middle part of each item file name. In this class it only takes part in the
     * change fingerprint built by updateItemCheck.
     */
    private Boolean[][] isSummableMatrix;
    /**
     * Same shape as itemsMatrix: the row is the category and the column is the item position. A
     * true cell marks a chosen item and drives the card colours.
     */
    private Boolean[][] visibilityMatrix;
    /**
     * These start-up arrays are replaced by updateCategoriesAndEventsFromFiles, which builds new
     * ones on every reload.
     */
    String[][] itemsMatrix= new String[numberOfCategories][];
    String[][] unitMatrix= new String[numberOfCategories][];
    String[] categoryMatrix= new String[numberOfCategories];
    private int chartMode = 0;
    /**
     * Two change fingerprints, set by updateItemCheck and compared in updateItems against
     * FragmentCalendar.itemCheck.
     */
    private int[] itemCheck = new int[2];
    /**
     * Holds the raw first line of each item file, which is the feature names joined with
     * FragmentCalendar.charSeparatorFeatures, or null when that line could not be read.
     */
    private String[][] featuresMatrix= new String[numberOfCategories][];
    private RecyclerView rvSubCategory;
    private HorizontalScrollView scrollView;
    private TextView t0,t1,t2,t3,t4,t5;
    private ImageButton c0,c1,c2,c3,c4,c5;
    private ImageButton sun0,sun1,sun2,sun3,sun4,sun5;
    private ImageButton arrow0,arrow1,arrow2,arrow3,arrow4,arrow5;
    private Button selectAllButton,exportButton;
    private ArrayList<Integer> colorList;
    private Context context;
    private CardView categoryCard0, categoryCard1, categoryCard2, categoryCard3, categoryCard4, categoryCard5;
    private CardView textArrowCard0, textArrowCard1, textArrowCard2, textArrowCard3, textArrowCard4, textArrowCard5;
    private RelativeLayout categoryCardBottom0, categoryCardBottom1, categoryCardBottom2, categoryCardBottom3, categoryCardBottom4, categoryCardBottom5;
    private SharedPreferences preferences;
    private String filename, folderPath;
    /**
     * While selectAllMode or clearAllMode is true, addSubcategoryToExportList only adds or only
     * removes instead of toggling. Both flags are set just before a bulk loop and reset after it.
     */
    private boolean selectAllMode = false, clearAllMode;
    private ToggleSwitch toggleSwitch;
    private File folder;
    private Button clearAllButton;
    /**
     * categoryOpened is the index of the category whose item list is showing, or -1 when no list
     * is open.
     */
    private int categoryOpened = -1, selectedPosition;
    private RecyclerView tagsRecyclerView;
    private myTagsAdapter tagsAdapter;
    private ChipsLayoutManager chipsLayoutManager;
    private String selectedTitle;
    /**
     * exportDateRange is a number of days taken from the graph_window array; the value -1 turns
     * off the date filter in exportFile.
     */
    private int selectedCategory, exportDateRange;
    private InputFilter fileNameInputFilter;
    private StringBuilder sb;
    private TextView selectedTitleTextView;
    private TextView statsTextView;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The setup below runs in a fixed order. Card views and listeners must exist before any
        // icon refresh, the chips layout manager before the tags list, and the tags adapter before
        // the saved selection is replayed. The category arrays must also be built before loadItems
        // and loadVisibilityString use them.
        exportView = inflater.inflate(R.layout.fragment_export, container, false);
        // MM-dd-yyyy is used for the CSV day column, and the file-name pattern for the export name
        // and the share subject. The text pattern parses event lines, and HH:mm:ss prints
        // time-type quantities.
        mySimpleDateFormat = new SimpleDateFormat("MM-dd-yyyy");
        mySimpleDateFormatFileName = new SimpleDateFormat("yyyyMMdd - HHmmss");
        textDateFormat = new SimpleDateFormat("dd MMM yyyy - HH:mm");
        mySimpleDateFormatTimer = new SimpleDateFormat("HH:mm:ss");
        selectedDates = new ArrayList<>();
        exportList = new ArrayList<>();
        events = new ArrayList<>();
        context = getContext();

        // Strong per-category colours: A fills the top card and B the bottom strip whenever any
        // item in that category is chosen. Index i belongs to category i.
        colorArrayA = new int[]{
                ContextCompat.getColor(context, R.color.c0A),
                ContextCompat.getColor(context, R.color.c1A),
                ContextCompat.getColor(context, R.color.c2A),
                ContextCompat.getColor(context, R.color.c3A),
                ContextCompat.getColor(context, R.color.c4A),
                ContextCompat.getColor(context, R.color.c5A),
        };

        colorArrayB = new int[]{
                ContextCompat.getColor(context, R.color.c0B),
                ContextCompat.getColor(context, R.color.c1B),
                ContextCompat.getColor(context, R.color.c2B),
                ContextCompat.getColor(context, R.color.c3B),
                ContextCompat.getColor(context, R.color.c4B),
                ContextCompat.getColor(context, R.color.c5B),
        };

        // Item data lives in an ITEMS folder under the app's private files directory.
        path = getContext().getFilesDir().getPath();
        preferences = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE);

        setupCategoryButtons();
        setUpLayoutManager();
        setUpExport();
        setupRecyclerViews();
        updateCategoriesAndEventsFromFiles();
        loadItems();
        // Replays the saved tokens into exportList and repaints the cards. The final
        // updateItemCheck then records the fingerprint of the data just loaded.
        loadVisibilityString();
        forceUpdateVisibilityIcons();
        updateItemCheck();
        return exportView;
    }

    @Override
    public void setUserVisibleHint(boolean isFragmentVisible_) {
        // A pager calls this when the page's visibility changes. If the fragment is already
        // resumed, onResume is run again so the refresh and the tutorial happen on each visit.
        super.setUserVisibleHint(isFragmentVisible_);
        if (isFragmentVisible_ && this.isResumed()) {
            this.onResume();}
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing happens while the page is hidden, so pages kept alive beside the current one do
        // no reload.
        if (!getUserVisibleHint()) {
            return;
        }
        // The data is refreshed before any tutorial covers the screen.
        updateItems();

        ArrayList<Integer> frontIds = new ArrayList<>();
        ArrayList<Spannable> descriptions = new ArrayList<>();
        // Two tutorial pages are offered under the key tutorial_export. showTutorial returns
        // whether it showed them, and a tip is shown only when it did not.
        frontIds.add(R.drawable.tutorial_export_1);
        descriptions.add(new SpannableStringBuilder(getString(R.string.tutorial_export_1)));
        frontIds.add(R.drawable.tutorial_export_2);
        descriptions.add(new SpannableStringBuilder(getString(R.string.tutorial_export_2)));
        Boolean tutorialShown = FragmentCalendar.showTutorial(getContext(), frontIds, descriptions, "tutorial_export");
        if (!tutorialShown)
        {
            MainActivity.showTip(getContext());
        }
    }

    /**
     * Orders events by date, descending, so the newest event comes first. Equal dates compare as 0
     * and keep their relative order, because Collections.sort is stable.
     */
    public class CustomComparator implements Comparator<Event> {
        @Override
        public int compare(Event o1, Event o2) { return o2.date.compareTo(o1.date);}
    }

    private void updateItems()
    {

        // Recomputes the local fingerprint first. Unless itemCheck equals
        // FragmentCalendar.itemCheck, it then reloads categories and events from disk and remaps
        // the chosen entries.
        updateItemCheck();
        if (!itemCheck.equals(FragmentCalendar.itemCheck))
        {
            // Rebuilds the category arrays; loadItems then reloads every event.
            updateCategoriesAndEventsFromFiles();
            loadItems();
            // Positions follow the sorted files, so each chosen item's is looked up again. An item
            // deleted or renamed in another tab leaves the list.
            for (int i = exportList.size() - 1; i >= 0; i--) {
                // The loop runs backwards so that removing entry i leaves the indices still to
                // visit unchanged. Example: 2-5§Coffee, after a new file sorts before Coffee,
                // gives catIndex 2 and title Coffee, new position 6, and becomes 2-6§Coffee.
                String entry = exportList.get(i);
                int catIndex = Integer.decode(entry.substring(0, entry.indexOf("-")));
                int position = getCurrentTitleIndex(catIndex, entry.substring(entry.lastIndexOf(charSeparator) + 1));
                // getCurrentTitleIndex returns -1 when the title is no longer in that category.
                if (position < 0) exportList.remove(i);
                else exportList.set(i, catIndex + "-" + position + entry.substring(entry.lastIndexOf(charSeparator)));
            }
            // The chips redraw with the remapped entries.
            tagsAdapter.notifyDataSetChanged();
        }
    }

    private void updateItemCheck()
    {
        // The first value follows the contents of the events list through ArrayList.hashCode. The
        // second adds the hash codes of the four array objects, and each reload creates new arrays
        // for these.
        itemCheck[0] = events.hashCode();
        itemCheck[1] = itemsMatrix.hashCode() + categoryMatrix.hashCode() + isSummableMatrix.hashCode() + unitMatrix.hashCode();
    }

    private void loadItems()
    {
        // Rebuilds events from scratch: it clears the list, refreshes the category arrays, reads
        // every item file of every category directory in sorted order, and sorts once more at the
        // end.
        events.clear();
        updateCategoriesAndEventsFromFiles();
        int k = 0;
        File fItems = new File(path + "/ITEMS");
        File[] fCategories = fItems.listFiles();
        // ITEMS must exist: listFiles returns null when it does not, and sorting that null array
        // throws. Sorting by name keeps the load order in line with the item positions.
        Arrays.sort(fCategories);
        for (File categories : fCategories) {
            if (categories.isDirectory()) {
                File[] fSubs = categories.listFiles();
                Arrays.sort(fSubs);
                for (File subcategory : fSubs) {
                    // The category index is the first character of the directory name, decoded as
                    // a number, so directory names must start with a digit from 0 to 5.
                    k = Integer.decode(categories.getName().substring(0,1));
                    String ListPath = subcategory.getPath();
                    loadEventsFromFile(ListPath, k);
                }
            }
        }
        sortEventsList();
    }

    @Override
    public void recyclerViewListClickedSubCategory(View v, int position) {
        // The nested if is the whole body of this one. Only rows tagged ADD or FILTER are handled,
        // and only for positions inside the open category's item list.
        if(v.getTag().toString().compareTo("ADD") == 0 || v.getTag().toString().compareTo("FILTER") == 0)
        if (position < itemsMatrix[categoryOpened].length) {
            visibilityAdd(categoryOpened, position);
            selectedCategory = categoryOpened;
            selectedTitle = itemsMatrix[categoryOpened][position];
            selectedPosition = position;
            addSubcategoryToExportList(selectedCategory,selectedPosition);
            // The last choice is saved synchronously to the default preferences under
            // selected_export_category, selected_export_title and selected_export_position.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            editor.putInt("selected_export_category", selectedCategory);
            editor.putString("selected_export_title", selectedTitle);
            editor.putInt("selected_export_position", selectedPosition);
            editor.commit();
            forceUpdateVisibilityIcons();
            View tagView = null;
            // The tag view is looked up in the clicked row's parent first, then in the clicked
            // view itself. When neither has one, only the steps above take effect.
            if (((View) v.getParent()).findViewById(R.id.tag) != null)
            {
                tagView = ((View) v.getParent()).findViewById(R.id.tag);
            }
            else
                tagView = v.findViewById(R.id.tag);
            if(tagView != null)
            {
                // Flips the tag's selected state and adds or removes the item's visibility token
                // to match the new state.
                if (!tagView.isSelected())
                {
                    tagView.setSelected(true);
                    visibilityAdd(categoryOpened, position);
                }
                else
                {
                    visibilityRemove(categoryOpened, position);
                    tagView.setSelected(false);
                }
            }
        }
    }

    public void loadVisibilityString()
    {
        // Reads the saved tokens and lists each item whose token is present. The trailing § keeps
        // one name from matching another: a stored §1Tea Green§ does not contain §1Tea§.
        visibilityString = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("visibility_export", "");
        // Every row of itemsMatrix must be non-null here, so this runs only after
        // updateCategoriesAndEventsFromFiles.
        for (int k = 0; k < numberOfCategories; k ++)
        {
            for (int j = 0; j < itemsMatrix[k].length; j++)
            {
                if (visibilityString.contains(charSeparator + k + itemsMatrix[k][j] + charSeparator))
                {
                    addSubcategoryToExportList(k,j);
                }
            }
        }
    }

    public void visibilityAddAll(int category)
    {
        // Chooses every item of one category. selectAllMode makes addSubcategoryToExportList skip
        // items already listed instead of toggling them off.
        selectAllMode = true;
        for (int j = 0; j < itemsMatrix[category].length; j++)
        {
            visibilityAdd(category, j);
            addSubcategoryToExportList(category,j);
        }
        selectAllMode = false;
    }

    public void visibilityRemoveAll(int category)
    {
        // Clears one category. clearAllMode makes addSubcategoryToExportList only remove, so items
        // that were not listed stay out.
        clearAllMode = true;
        for (int j = 0; j < itemsMatrix[category].length; j++)
        {
            visibilityRemove(category, j);
            addSubcategoryToExportList(category,j);
        }
        clearAllMode = false;
    }
    public void visibilityAdd(int category, int subcategory)
    {
        // Appends the item's token, marks the item in visibilityMatrix, repaints the cards, and
        // saves the string at once with commit. For category 2 and item Coffee the token is
        // §2Coffee§.
        sb = new StringBuilder();
        sb.append(visibilityString);
        sb.append(charSeparator + Integer.toString(category) + itemsMatrix[category][subcategory] + charSeparator);
        visibilityString = sb.toString();
        visibilityMatrix[category][subcategory] = true;
        forceUpdateVisibilityIcons();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        editor.putString("visibility_export", visibilityString);
        editor.commit();
        // The sun button of the open category, if there is one, is shown as selected; with
        // categoryOpened at -1 no button changes here.
        if (categoryOpened == 0) sun0.setSelected(true);
        if (categoryOpened == 1) sun1.setSelected(true);
        if (categoryOpened == 2) sun2.setSelected(true);
        if (categoryOpened == 3) sun3.setSelected(true);
        if (categoryOpened == 4) sun4.setSelected(true);
        if (categoryOpened == 5) sun5.setSelected(true);
    }

    public void visibilityRemove(int category, int subcategory)
    {
        // String.replace drops every copy of the token, so an item whose token was appended more
        // than once is still fully cleared. The shorter string is then saved synchronously.
        String result = charSeparator + Integer.toString(category) + itemsMatrix[category][subcategory] + charSeparator;
        int index = visibilityString.indexOf(result);
        visibilityString = visibilityString.replace(result, "");
        visibilityMatrix[category][subcategory] = false;
        forceUpdateVisibilityIcons();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        editor.putString("visibility_export", visibilityString);
        editor.commit();

    }

    /**
     * Shared by each sun button and each top category card. The view's tag holds the category
     * index and its selected state says whether the category is currently chosen, so a click
     * clears or selects all of its items and flips that state.
     */
    public View.OnClickListener onCategoryFilterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Boolean selected = view.isSelected();
            int k = (int) view.getTag();
            if(selected)
            {
                visibilityRemoveAll(k);
                view.setSelected(false);
                // The open item list is redrawn so its rows show the new visibility.
                if (categoryOpened != -1) rvSubCategory.getAdapter().notifyDataSetChanged();
            }else
            {
                visibilityAddAll(k);
                if (categoryOpened != -1) rvSubCategory.getAdapter().notifyDataSetChanged();
                view.setSelected(true);
            }
        }
    };

    public void forceUpdateVisibilityIcons()
    {
        // Repaints all six cards from visibilityMatrix. Every row must be non-null, which holds
        // when the last reload found a directory for each index from 0 to 5.
        for (int i = 0; i < numberOfCategories; i++)
        {
            // This flag becomes true when at least one item in the category is visible, not only
            // when all of them are.
            Boolean anyVisible = false;
            for (int j = 0; j < visibilityMatrix[i].length; j++)
            {
                if (anyVisible == true || visibilityMatrix[i][j] == true) anyVisible = true; else anyVisible = false;
            }
            // The category icon's selected state mirrors whether any item in that category is
            // chosen.
            if (i == 0) c0.setSelected(anyVisible);
            if (i == 1) c1.setSelected(anyVisible);
            if (i == 2) c2.setSelected(anyVisible);
            if (i == 3) c3.setSelected(anyVisible);
            if (i == 4) c4.setSelected(anyVisible);
            if (i == 5) c5.setSelected(anyVisible);
            // Chosen categories get their strong colours and a white arrow, sun and name. The
            // others get the closed strip colour, or the opened colour when they are the open
            // category, plus their own arrow and a disabled sun.
            if (anyVisible)
            {
                if (i == 0) categoryCardBottom0.setBackgroundColor(colorArrayB[i]);
                if (i == 1) categoryCardBottom1.setBackgroundColor(colorArrayB[i]);
                if (i == 2) categoryCardBottom2.setBackgroundColor(colorArrayB[i]);
                if (i == 3) categoryCardBottom3.setBackgroundColor(colorArrayB[i]);
                if (i == 4) categoryCardBottom4.setBackgroundColor(colorArrayB[i]);
                if (i == 5) categoryCardBottom5.setBackgroundColor(colorArrayB[i]);
                if (i == 0) categoryCard0.setCardBackgroundColor(colorArrayA[i]);
                if (i == 1) categoryCard1.setCardBackgroundColor(colorArrayA[i]);
                if (i == 2) categoryCard2.setCardBackgroundColor(colorArrayA[i]);
                if (i == 3) categoryCard3.setCardBackgroundColor(colorArrayA[i]);
                if (i == 4) categoryCard4.setCardBackgroundColor(colorArrayA[i]);
                if (i == 5) categoryCard5.setCardBackgroundColor(colorArrayA[i]);
                if (i == 0) arrow0.setImageResource(R.drawable.arrow_white);
                if (i == 1) arrow1.setImageResource(R.drawable.arrow_white);
                if (i == 2) arrow2.setImageResource(R.drawable.arrow_white);
                if (i == 3) arrow3.setImageResource(R.drawable.arrow_white);
                if (i == 4) arrow4.setImageResource(R.drawable.arrow_white);
                if (i == 5) arrow5.setImageResource(R.drawable.arrow_white);
                if (i == 0) sun0.setImageResource(R.drawable.sun_white);
                if (i == 1) sun1.setImageResource(R.drawable.sun_white);
                if (i == 2) sun2.setImageResource(R.drawable.sun_white);
                if (i == 3) sun3.setImageResource(R.drawable.sun_white);
                if (i == 4) sun4.setImageResource(R.drawable.sun_white);
                if (i == 5) sun5.setImageResource(R.drawable.sun_white);
                if (i == 0) sun0.setSelected(true);
                if (i == 1) sun1.setSelected(true);
                if (i == 2) sun2.setSelected(true);
                if (i == 3) sun3.setSelected(true);
                if (i == 4) sun4.setSelected(true);
                if (i == 5) sun5.setSelected(true);
                if (i == 0) t0.setTextColor(ContextCompat.getColor(getContext(), R.color.white0));
                if (i == 1) t1.setTextColor(ContextCompat.getColor(getContext(), R.color.white0));
                if (i == 2) t2.setTextColor(ContextCompat.getColor(getContext(), R.color.white0));
                if (i == 3) t3.setTextColor(ContextCompat.getColor(getContext(), R.color.white0));
                if (i == 4) t4.setTextColor(ContextCompat.getColor(getContext(), R.color.white0));
                if (i == 5) t5.setTextColor(ContextCompat.getColor(getContext(), R.color.white0));
            }
            else
            {
                if (i == 0) categoryCardBottom0.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_closed_bottom));
                if (i == 1) categoryCardBottom1.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_closed_bottom));
                if (i == 2) categoryCardBottom2.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_closed_bottom));
                if (i == 3) categoryCardBottom3.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_closed_bottom));
                if (i == 4) categoryCardBottom4.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_closed_bottom));
                if (i == 5) categoryCardBottom5.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_closed_bottom));
                // This overrides the closed colour set just above, so the open category's strip
                // stands out.
                if (categoryOpened == 0 && i == 0) categoryCardBottom0.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_opened));
                if (categoryOpened == 1 && i == 1) categoryCardBottom1.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_opened));
                if (categoryOpened == 2 && i == 2) categoryCardBottom2.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_opened));
                if (categoryOpened == 3 && i == 3) categoryCardBottom3.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_opened));
                if (categoryOpened == 4 && i == 4) categoryCardBottom4.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_opened));
                if (categoryOpened == 5 && i == 5) categoryCardBottom5.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_opened));
                if (i == 0) categoryCard0.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.c0A));
                if (i == 1) categoryCard1.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.c1A));
                if (i == 2) categoryCard2.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.c2A));
                if (i == 3) categoryCard3.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.c3A));
                if (i == 4) categoryCard4.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.c4A));
                if (i == 5) categoryCard5.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.c5A));
                if (i == 0) arrow0.setImageResource(R.drawable.arrow0);
                if (i == 1) arrow1.setImageResource(R.drawable.arrow1);
                if (i == 2) arrow2.setImageResource(R.drawable.arrow2);
                if (i == 3) arrow3.setImageResource(R.drawable.arrow3);
                if (i == 4) arrow4.setImageResource(R.drawable.arrow4);
                if (i == 5) arrow5.setImageResource(R.drawable.arrow5);
                if (i == 0) sun0.setImageResource(R.drawable.sun_disabled);
                if (i == 1) sun1.setImageResource(R.drawable.sun_disabled);
                if (i == 2) sun2.setImageResource(R.drawable.sun_disabled);
                if (i == 3) sun3.setImageResource(R.drawable.sun_disabled);
                if (i == 4) sun4.setImageResource(R.drawable.sun_disabled);
                if (i == 5) sun5.setImageResource(R.drawable.sun_disabled);
                if (i == 0) sun0.setSelected(false);
                if (i == 1) sun1.setSelected(false);
                if (i == 2) sun2.setSelected(false);
                if (i == 3) sun3.setSelected(false);
                if (i == 4) sun4.setSelected(false);
                if (i == 5) sun5.setSelected(false);
            }
        }

    }
    @Override
    public Boolean onBackPressed() {
        // Returns false after closing an open item list, and true when no list was open.
        if(categoryOpened != -1) {
            closeCategoryRecyclerView();
            return false;
        }
        else
        {
            return true;
        }
    }

    private void setupRecyclerViews()
    {
        // The item list starts empty and is filled by openCategoryRecyclerView.
        rvSubCategory = exportView.findViewById(R.id.rv_sub_category_expandable);
        rvSubCategory.setHasFixedSize(false);
        rvSubCategory.setLayoutManager(new LinearLayoutManager(getContext()));
        subCategories = new ArrayList<>();
        // This first adapter gets visibilityMatrix as it is at this moment.
        // openCategoryRecyclerView replaces the adapter with one built from the current arrays.
        adapterSubCategory = new subCategoryAdapterLite(subCategories, getContext(), this, 0, visibilityMatrix);
        rvSubCategory.setAdapter(adapterSubCategory);

        tagsRecyclerView = exportView.findViewById(R.id.tags_recycler_view);
        tagsRecyclerView.setHasFixedSize(true);
        // chipsLayoutManager must already have been built by setUpLayoutManager.
        tagsRecyclerView.setLayoutManager(chipsLayoutManager);

        RecyclerViewClickListenerExport listener = new RecyclerViewClickListenerExport() {
            @Override
            public void onClick(View view) {
                removeItemFromList(view);
            }
        };
        // The tags adapter receives exportList itself, so later changes show up after
        // notifyDataSetChanged. A click on a chip goes to removeItemFromList.
        tagsAdapter = new myTagsAdapter(exportList, getContext(), listener);
        tagsRecyclerView.setAdapter(tagsAdapter);
    }

    private void setupCategoryButtons() {

        // Finds the six sets of views and wires two actions. Sun buttons and top cards use
        // onCategoryFilterClickListener with the category index as their tag, while icons, bottom
        // strips, name cards and arrows open or close that category's list.
        scrollView = exportView.findViewById(R.id.scroll_view);
        sun0 = exportView.findViewById(R.id.c0_visibility);
        sun0.setTag(0);
        sun0.setOnClickListener(onCategoryFilterClickListener);
        sun1 = exportView.findViewById(R.id.c1_visibility);
        sun1.setTag(1);
        sun1.setOnClickListener(onCategoryFilterClickListener);
        sun2 = exportView.findViewById(R.id.c2_visibility);
        sun2.setTag(2);
        sun2.setOnClickListener(onCategoryFilterClickListener);
        sun3 = exportView.findViewById(R.id.c3_visibility);
        sun3.setTag(3);
        sun3.setOnClickListener(onCategoryFilterClickListener);
        sun4 = exportView.findViewById(R.id.c4_visibility);
        sun4.setTag(4);
        sun4.setOnClickListener(onCategoryFilterClickListener);
        sun5 = exportView.findViewById(R.id.c5_visibility);
        sun5.setTag(5);
        sun5.setOnClickListener(onCategoryFilterClickListener);

        c0 = exportView.findViewById(R.id.category_icon_0);
        c0.setTag(0);
        c0.setOnClickListener(OpenSubcategoriesClickListener0);
        c1 = exportView.findViewById(R.id.category_icon_1);
        c1.setTag(1);
        c1.setOnClickListener(OpenSubcategoriesClickListener1);
        c2 = exportView.findViewById(R.id.category_icon_2);
        c2.setTag(2);
        c2.setOnClickListener(OpenSubcategoriesClickListener2);
        c3 = exportView.findViewById(R.id.category_icon_3);
        c3.setTag(3);
        c3.setOnClickListener(OpenSubcategoriesClickListener3);
        c4 = exportView.findViewById(R.id.category_icon_4);
        c4.setTag(4);
        c4.setOnClickListener(OpenSubcategoriesClickListener4);
        c5 = exportView.findViewById(R.id.category_icon_5);
        c5.setTag(5);
        c5.setOnClickListener(OpenSubcategoriesClickListener5);

        t0 = exportView.findViewById(R.id.category_name_0);
        arrow0 = exportView.findViewById(R.id.arrow_down_imagebutton_0);
        textArrowCard0 = exportView.findViewById(R.id.text_arrow_category_card_0);
        categoryCard0 = exportView.findViewById(R.id.category_card_0);
        categoryCard0.setTag(0);
        categoryCard0.setOnClickListener(onCategoryFilterClickListener);
        categoryCardBottom0 = exportView.findViewById(R.id.category_card_bottom_layout_0);
        categoryCardBottom0.setOnClickListener(OpenSubcategoriesClickListener0);
        textArrowCard0.setOnClickListener(OpenSubcategoriesClickListener0);
        arrow0.setOnClickListener(OpenSubcategoriesClickListener0);

        t1 = exportView.findViewById(R.id.category_name_1);
        arrow1 = exportView.findViewById(R.id.arrow_down_imagebutton_1);
        textArrowCard1 = exportView.findViewById(R.id.text_arrow_category_card_1);
        categoryCard1 = exportView.findViewById(R.id.category_card_1);
        categoryCard1.setTag(1);
        categoryCard1.setOnClickListener(onCategoryFilterClickListener);
        categoryCardBottom1 = exportView.findViewById(R.id.category_card_bottom_layout_1);
        categoryCardBottom1.setOnClickListener(OpenSubcategoriesClickListener1);
        textArrowCard1.setOnClickListener(OpenSubcategoriesClickListener1);
        arrow1.setOnClickListener(OpenSubcategoriesClickListener1);

        t2 = exportView.findViewById(R.id.category_name_2);
        arrow2 = exportView.findViewById(R.id.arrow_down_imagebutton_2);
        textArrowCard2 = exportView.findViewById(R.id.text_arrow_category_card_2);
        categoryCard2 = exportView.findViewById(R.id.category_card_2);
        categoryCard2.setTag(2);
        categoryCard2.setOnClickListener(onCategoryFilterClickListener);
        categoryCardBottom2 = exportView.findViewById(R.id.category_card_bottom_layout_2);
        categoryCardBottom2.setOnClickListener(OpenSubcategoriesClickListener2);
        textArrowCard2.setOnClickListener(OpenSubcategoriesClickListener2);
        arrow2.setOnClickListener(OpenSubcategoriesClickListener2);

        t3 = exportView.findViewById(R.id.category_name_3);
        arrow3 = exportView.findViewById(R.id.arrow_down_imagebutton_3);
        textArrowCard3 = exportView.findViewById(R.id.text_arrow_category_card_3);
        categoryCard3 = exportView.findViewById(R.id.category_card_3);
        categoryCard3.setTag(3);
        categoryCard3.setOnClickListener(onCategoryFilterClickListener);
        categoryCardBottom3 = exportView.findViewById(R.id.category_card_bottom_layout_3);
        categoryCardBottom3.setOnClickListener(OpenSubcategoriesClickListener3);
        textArrowCard3.setOnClickListener(OpenSubcategoriesClickListener3);
        arrow3.setOnClickListener(OpenSubcategoriesClickListener3);

        t4 = exportView.findViewById(R.id.category_name_4);
        arrow4 = exportView.findViewById(R.id.arrow_down_imagebutton_4);
        textArrowCard4 = exportView.findViewById(R.id.text_arrow_category_card_4);
        categoryCard4 = exportView.findViewById(R.id.category_card_4);
        categoryCard4.setTag(4);
        categoryCard4.setOnClickListener(onCategoryFilterClickListener);
        categoryCardBottom4 = exportView.findViewById(R.id.category_card_bottom_layout_4);
        categoryCardBottom4.setOnClickListener(OpenSubcategoriesClickListener4);
        textArrowCard4.setOnClickListener(OpenSubcategoriesClickListener4);
        arrow4.setOnClickListener(OpenSubcategoriesClickListener4);

        t5 = exportView.findViewById(R.id.category_name_5);
        arrow5 = exportView.findViewById(R.id.arrow_down_imagebutton_5);
        textArrowCard5 = exportView.findViewById(R.id.text_arrow_category_card_5);
        categoryCard5 = exportView.findViewById(R.id.category_card_5);
        categoryCard5.setTag(5);
        categoryCard5.setOnClickListener(onCategoryFilterClickListener);
        categoryCardBottom5 = exportView.findViewById(R.id.category_card_bottom_layout_5);
        categoryCardBottom5.setOnClickListener(OpenSubcategoriesClickListener5);
        textArrowCard5.setOnClickListener(OpenSubcategoriesClickListener5);
        arrow5.setOnClickListener(OpenSubcategoriesClickListener5);

        // Splits the screen width evenly among the six bottom strips after subtracting 12 dp and
        // ten card margins. With a 1080 px width, 3 px per dp and a 12 px margin: (1080 - 36 -
        // 120) / 6 = 154, minus 1 gives 153.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        Resources r = getResources();
        int px = (int)((width  - 12*TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, r.getDisplayMetrics())
                - 5*2*getResources().getDimension(R.dimen.card_margin_horizontal))/numberOfCategories) - 1;
        categoryCardBottom0.setMinimumWidth(px);
        categoryCardBottom1.setMinimumWidth(px);
        categoryCardBottom2.setMinimumWidth(px);
        categoryCardBottom3.setMinimumWidth(px);
        categoryCardBottom4.setMinimumWidth(px);
        categoryCardBottom5.setMinimumWidth(px);
    }

    private View.OnClickListener OpenSubcategoriesClickListener0 = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            // A card's name text is empty while it is closed, since closeCategoryRecyclerView
            // blanks every name and openCategoryRecyclerView fills only one. isOpen is therefore
            // true for a closed card, and the click opens it; a click on the open card closes it.
            boolean isOpen = t0.getText().toString().compareTo("") == 0 ? true : false;
            if (isOpen)
            {
                openCategoryRecyclerView(0);
            }else {closeCategoryRecyclerView();}
        }
    };
    /**
     * Listeners 1 to 5 repeat listener 0, each with its own name view and category index.
     */
    private View.OnClickListener OpenSubcategoriesClickListener1 = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            boolean isOpen = t1.getText().toString().compareTo("") == 0 ? true : false;
            if (isOpen)
            {
                openCategoryRecyclerView(1);
            }else {closeCategoryRecyclerView();}
        }
    };
    private View.OnClickListener OpenSubcategoriesClickListener2 = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            boolean isOpen = t2.getText().toString().compareTo("") == 0 ? true : false;
            if (isOpen)
            {
                openCategoryRecyclerView(2);
            }else {closeCategoryRecyclerView();}
        }
    };

    private View.OnClickListener OpenSubcategoriesClickListener3 = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            boolean isOpen = t3.getText().toString().compareTo("") == 0 ? true : false;
            if (isOpen)
            {
                openCategoryRecyclerView(3);
            }else {closeCategoryRecyclerView();}
        }
    };
    private View.OnClickListener OpenSubcategoriesClickListener4 = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            boolean isOpen = t4.getText().toString().compareTo("") == 0 ? true : false;
            if (isOpen)
            {
                openCategoryRecyclerView(4);
            }else {closeCategoryRecyclerView();}
        }
    };
    private View.OnClickListener OpenSubcategoriesClickListener5 = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            boolean isOpen = t5.getText().toString().compareTo("") == 0 ? true : false;
            if (isOpen)
            {
                openCategoryRecyclerView(5);
            }else {closeCategoryRecyclerView();}
        }
    };

    private void closeCategoryRecyclerView()
    {
        // Resets to the state with no open list: it hides and empties the list, blanks every name
        // and shows every arrow. It then repaints, so no strip keeps the opened colour.
        categoryOpened = -1;
        rvSubCategory.setVisibility(View.GONE);
        subCategories.clear();
        adapterSubCategory.notifyDataSetChanged();
        if (t0.getText().toString().compareTo("") != 0) t0.setText("");
        if (t1.getText().toString().compareTo("") != 0) t1.setText("");
        if (t2.getText().toString().compareTo("") != 0) t2.setText("");
        if (t3.getText().toString().compareTo("") != 0) t3.setText("");
        if (t4.getText().toString().compareTo("") != 0) t4.setText("");
        if (t5.getText().toString().compareTo("") != 0) t5.setText("");
        arrow0.setVisibility(View.VISIBLE);
        arrow1.setVisibility(View.VISIBLE);
        arrow2.setVisibility(View.VISIBLE);
        arrow3.setVisibility(View.VISIBLE);
        arrow4.setVisibility(View.VISIBLE);
        arrow5.setVisibility(View.VISIBLE);
        forceUpdateVisibilityIcons();
    }

    private void openCategoryRecyclerView(int category)
    {
        // Closing first clears the name and arrow of any other open card, so only one category
        // shows its name at a time.
        closeCategoryRecyclerView();
        categoryOpened = category;

        rvSubCategory.setVisibility(View.VISIBLE);
        subCategories.clear();
        // Copies the category's item names into the list the adapter displays.
        subCategories.addAll(Arrays.asList(itemsMatrix[category]));
        // A new adapter is built with the category index and the current visibilityMatrix, an
        // array that each reload replaces.
        adapterSubCategory = new subCategoryAdapterLite(subCategories, getContext(), this, category, visibilityMatrix);
        rvSubCategory.setAdapter(adapterSubCategory);
        adapterSubCategory.notifyDataSetChanged();

        // Only the opened card shows its name and hides its arrow.
        if (category == 0) {t0.setText(categoryMatrix[category]); arrow0.setVisibility(View.GONE);}
        else
        if (category == 1) {t1.setText(categoryMatrix[category]); arrow1.setVisibility(View.GONE);}
        else
        if (category == 2) {t2.setText(categoryMatrix[category]); arrow2.setVisibility(View.GONE);}
        else
        if (category == 3) {t3.setText(categoryMatrix[category]); arrow3.setVisibility(View.GONE);}
        else
        if (category == 4) {t4.setText(categoryMatrix[category]); arrow4.setVisibility(View.GONE);}
        else
        if (category == 5) {t5.setText(categoryMatrix[category]); arrow5.setVisibility(View.GONE);}
        forceUpdateVisibilityIcons();
    }

    private void loadEventsFromFile(String fileName, int category) {
        // Reads one item file into events. The first line, the feature names, is skipped. Each
        // later line containing § is split into date, quantity, feature values and note, while the
        // title, summable flag and unit come from the file name.
        File file = new File(fileName);
        try {
            if (file.exists()) {
                FileInputStream stream = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                Date readFileDate = null;
                String readFileDateString;
                String line = "";
                String readUnit = "";
                float readQty = -1;
                reader.readLine(); //first line holds the feature names
                while (line!=null)
                {
                    line = reader.readLine();
                    if (line != null)
                    if (line.contains(charSeparator)) {
                        // A line that does not parse is left out, and the lines after it still load.
                        try {
                            // The date uses the dd MMM yyyy - HH:mm pattern. The note is
                            // everything after the third §, so it may itself contain §.
                            readFileDateString = line.substring(0, line.indexOf(charSeparator));
                            readFileDate = textDateFormat.parse(readFileDateString);
                            line = line.substring(line.indexOf(charSeparator) + 1);
                            readQty = Float.parseFloat(line.substring(0, line.indexOf(charSeparator)));
                            line = line.substring(line.indexOf(charSeparator) + 1);
                            String featureString = line.substring(0, line.indexOf(charSeparator));
                            line = line.substring(line.indexOf(charSeparator) + 1);
                            String readNote = line.substring(0);
                            // The title ends at the first underscore of the file name, so a title
                            // cannot contain one. Example: Coffee_true_cups.txt gives title
                            // Coffee, flag true and unit cups.
                            String readTitle = file.getName().substring(0, file.getName().indexOf("_"));
                            String temp = file.getName().substring(file.getName().indexOf("_") + 1);
                            boolean isSummable = Boolean.valueOf(temp.substring(0, temp.indexOf("_")));
                            temp = temp.substring(temp.indexOf("_") + 1);
                            readUnit = temp.substring(0, temp.indexOf(".txt"));
                            addEvent(readFileDate, readTitle, readNote, readQty, readUnit.replace(slashSubstitute,"/"),category, lineToFeatureValues(featureString));
                        } catch (Exception e) {
                            Log.d("log", e.toString());
                        }
                    }
                }
                reader.close();
            } else {
                Log.d("log","file does not exist");
            }
        } catch (Exception e) {
            Log.d("log", e.toString());
        }
    }

    private String featuresToLine(ArrayList<String> features)
    {
        String s = "";
        if (features == null)
        {
            s = FragmentCalendar.emptyInitString;
        }else {
            for (String f : features) {
                if (f.compareTo(getString(R.string.add_new)) != 0)
                    s += f + FragmentCalendar.charSeparatorFeatures;
            }
        }
        return s;
    }

    private String featureValuesToLine(ArrayList<Float> features)
    {
        String s = "";
        if (features == null)
        {
            s = FragmentCalendar.emptyInitString;
        }else {
            for (float f : features) {
                s += Float.toString(f) + FragmentCalendar.charSeparatorFeatures;
            }
        }
        return s;
    }

    private ArrayList<Float> lineToFeatureValues(String line)
    {
        // Each value is followed by FragmentCalendar.charSeparatorFeatures; text after the last
        // separator is dropped, and emptyInitString gives an empty list. With separator s,
        // 1.0s0.0s gives [1.0, 0.0]. Skipping by indexOf plus 1 expects a one-character separator.
        ArrayList<Float> features = new ArrayList<>();
        if (line.compareTo(FragmentCalendar.emptyInitString) != 0)
        {
            while (line.contains(FragmentCalendar.charSeparatorFeatures)) {
                float f = Float.parseFloat(line.substring(0, line.indexOf(FragmentCalendar.charSeparatorFeatures)));
                line = line.substring(line.indexOf(FragmentCalendar.charSeparatorFeatures) + 1);
                features.add(f);
            }
        }
        return features;
    }

    private ArrayList<String> lineToFeatures(String line)
    {
        // Same split as lineToFeatureValues, but the feature names are kept as text, in file
        // order.
        ArrayList<String> features = new ArrayList<>();
        if (line.compareTo(FragmentCalendar.emptyInitString) != 0)
        {
            while (line.contains(FragmentCalendar.charSeparatorFeatures)) {
                String f = line.substring(0, line.indexOf(FragmentCalendar.charSeparatorFeatures));
                line = line.substring(line.indexOf(FragmentCalendar.charSeparatorFeatures) + 1);
                features.add(f);
            }
        }
        return features;
    }

    private int addEvent(Date date, String title, String note, float qty, String unit, int category, ArrayList<Float> featuresValues) {
        // Adds one event, saves its quantity under the category index plus title in the default
        // preferences, and sorts again. Because lines are read in file order, the last line read
        // for an item leaves its quantity there. Returns the event's index after sorting.
        Event event = new Event(date, title, note, qty, unit, category, featuresValues);
        events.add(event);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        editor.putFloat(Integer.toString(category) + title, qty);
        editor.commit();
        sortEventsList();
        return events.indexOf(event);
    }

    public int getCurrentTitleIndex(int category, String title)
    {
        // Returns the title's position in that category's row, or -1 when the title is absent.
        return Arrays.asList(itemsMatrix[category]).indexOf(title);
    }

    private void updateCategoriesAndEventsFromFiles()
    {
        // All six per-category arrays are rebuilt together and indexed by the same k and item
        // position. A category directory without files gets empty rows.
        categoryMatrix = new String[numberOfCategories];
        itemsMatrix = new String[numberOfCategories][];
        unitMatrix = new String[numberOfCategories][];
        isSummableMatrix = new Boolean[numberOfCategories][];
        visibilityMatrix = new Boolean[numberOfCategories][];
        featuresMatrix = new String[numberOfCategories][];

        int k = 0;
        File fItems = new File(path + "/ITEMS");
        File[] fCategories = fItems.listFiles();
        Arrays.sort(fCategories);
        for (File categories : fCategories) {
            if (categories.isDirectory()) {
                // For a name like 2_Walks, the index is 2 and the displayed name is Walks, taken
                // from the third character on.
                String catName = categories.getName();
                k = Integer.decode(catName.substring(0,1));
                String catNameDisplayed = catName.substring(2);
                categoryMatrix[k] = catNameDisplayed;
                File[] fSubs = categories.listFiles();
                String visString = visibilityString;
                // Sorting by file name fixes the item positions used throughout, including inside
                // export entries.
                Arrays.sort(fSubs);
                for (File subcategory : fSubs) {
                    String itemName = subcategory.getName().substring(0, subcategory.getName().indexOf("_"));
                    String temp = subcategory.getName().substring(subcategory.getName().indexOf("_") + 1);
                    // The flag counts as summable whenever its text contains true.
                    boolean isSummable = temp.substring(0, temp.indexOf("_")).contains("true");
                    temp = temp.substring(temp.indexOf("_") + 1);
                    String readUnit = temp.substring(0, temp.indexOf(".txt"));
                    // The first line of the item file holds its feature names.
                    String features = readFirstLine(subcategory);
                    // A row grows by copying it into a list, adding the new value and converting
                    // it back. All five rows grow together, so column j names the same item in
                    // each.
                    if (itemsMatrix[k] != null)
                    {
                        List<String> tempList2 = new ArrayList<>();
                        Collections.addAll(tempList2, itemsMatrix[k]);
                        Collections.addAll(tempList2, itemName);
                        itemsMatrix[k] = tempList2.toArray(new String[tempList2.size()]);

                        List<String> tempList3 = new ArrayList<>();
                        Collections.addAll(tempList3, unitMatrix[k]);
                        Collections.addAll(tempList3, readUnit.replace(slashSubstitute,"/"));
                        unitMatrix[k] = tempList3.toArray(new String[tempList3.size()]);

                        List<Boolean> tempList4 = new ArrayList<>();
                        Collections.addAll(tempList4, isSummableMatrix[k]);
                        Collections.addAll(tempList4, isSummable);
                        isSummableMatrix[k] = tempList4.toArray(new Boolean[tempList4.size()]);

                        List<Boolean> tempList5 = new ArrayList<>();
                        Collections.addAll(tempList5, visibilityMatrix[k]);
                        // An item starts out visible when its token is present in the saved
                        // visibility string.
                        Collections.addAll(tempList5, visString.contains(charSeparator + Integer.toString(k) + itemName + charSeparator));
                        visibilityMatrix[k] = tempList5.toArray(new Boolean[tempList5.size()]);

                        List<String> tempList6 = new ArrayList<>();
                        Collections.addAll(tempList6, featuresMatrix[k]);
                        Collections.addAll(tempList6, features);
                        featuresMatrix[k] = tempList6.toArray(new String[tempList6.size()]);


                    } else
                    {
                        itemsMatrix[k] = new String[]{itemName};
                        isSummableMatrix[k] = new Boolean[]{isSummable};
                        unitMatrix[k] = new String[]{readUnit.replace(slashSubstitute,"/")};
                        String result = charSeparator + Integer.toString(k) + itemName + charSeparator;
                        visibilityMatrix[k] = new Boolean[]{visibilityString.contains(result)};
                        featuresMatrix[k] = new String[]{features};
                    }
                }
                if (itemsMatrix[k] == null) {
                    itemsMatrix[k] = new String[0];
                    unitMatrix[k] = new String[0];
                    isSummableMatrix[k] = new Boolean[0];
                    visibilityMatrix[k] = new Boolean[0];
                    featuresMatrix[k] = new String[0];
                }
            }
        }
    }

    public String readFirstLine(File file)
    {
        // Returns the first line, or null when the file is missing, empty or unreadable; errors
        // are only logged.
        String firstLine = null;
        try {
            if (file.exists()) {
                FileInputStream stream = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                firstLine = reader.readLine();
                reader.close();
            } else {
                Log.d("log","file does not exist");
            }
        } catch (Exception e) {
            Log.d("log", e.toString());
        }
        return firstLine;
    }

    private void sortEventsList() {
        // Sorts in place with CustomComparator, newest first.
        Collections.sort(events, new CustomComparator());
    }

    private void setUpExport() {
        // Wires the export, select-all and clear-all buttons, plus the date-range spinner.
        exportButton = exportView.findViewById(R.id.export_button);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Without the storage write permission, the request is made with code 0 and
                    // the export waits for onRequestPermissionsResult. Otherwise the export starts
                    // at once.
                    if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                    } else {
                        exportFile();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        selectAllButton = exportView.findViewById(R.id.select_all_button);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAll();
            }
        });
        clearAllButton = exportView.findViewById(R.id.clear_all_button);
        clearAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAll();
            }
        });
        // graph_window holds day counts in the same order as the six labels below. Index 5, the
        // last label, is the default when nothing has been saved.
        final int[] daysInInt = getResources().getIntArray(R.array.graph_window);
        int spinnerPosition = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("export_days_index",5);
        exportDateRange = daysInInt[spinnerPosition];
        String[] dateRangeLabels = {getString(R.string.last7),getString(R.string.last30),getString(R.string.last90),getString(R.string.last180),getString(R.string.last_year), getString(R.string.all)};
        final MaterialSpinner spinner = exportView.findViewById(R.id.spinner);
        spinner.setItems(dateRangeLabels);
        spinner.setSelectedIndex(spinnerPosition);
        spinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            @Override public void onItemSelected(MaterialSpinner view, int position, long id, String item) {
                // The chosen index is saved under export_days_index, and its day count applies to
                // the next export.
                exportDateRange = daysInInt[position];
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                editor.putInt("export_days_index", position);
                editor.commit();
            }
        });
    }

    public void clearAll()
    {
        // Removes every item of all six categories. clearAllMode turns the toggle into
        // remove-only, so unlisted items are left alone.
        clearAllMode = true;
        for (int i = 0; i < numberOfCategories; i++)
            for (int j = 0; j < itemsMatrix[i].length; j++)
                addSubcategoryToExportList(i,j);
        clearAllMode = false;
    }

    public void selectAll()
    {
        // Adds every item of all six categories. selectAllMode turns the toggle into add-only, so
        // items already listed stay listed.
        selectAllMode = true;

        for (int i = 0; i < numberOfCategories; i++)
            for (int j = 0; j < itemsMatrix[i].length; j++)
                addSubcategoryToExportList(i,j);

        selectAllMode = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 0 is the request made by the export button. An empty grantResults counts as
        // refused.
        switch (requestCode) {
            case 0:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        exportFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getContext(), getString(R.string.missing_permission),Toast.LENGTH_SHORT).show();
                }
                return;
        }
    }

    public void exportFile() throws IOException {
        // With a non-empty list, creates the export folder and names the CSV after the current
        // time. It then shows a progress dialog and writes the file on a new thread. With an empty
        // list, it shows the first tutorial page and a toast instead.
        if (exportList.size()>0) {
            // The folder sits at the external storage root and is named after the app with a -
            // Export suffix. The result of mkdir is only printed.
            folder = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + " - Export");
            boolean folderCreated = false;
            if (!folder.exists())
                folderCreated = folder.mkdir();
            System.out.println("" + folderCreated);
            folderPath = folder.getCanonicalPath();
            // The name is the yyyyMMdd - HHmmss time followed by Export.csv, so exports made in
            // different seconds get different files.
            filename = folder.toString() + "/" + mySimpleDateFormatFileName.format(Calendar.getInstance().getTime()) + " Export" + ".csv";
            String title = getString(R.string.app_name);
            final ProgressDialog progressDialog = ProgressDialog.show(getContext(), title, getString(R.string.export_in_progress), true);
            // Built with the no-argument constructor, this handler runs on the looper of the
            // thread that calls exportFile. Message 0 reports success.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Message 1 tells that the CSV could not be written.
                    if (msg.what == 1) {
                        Toast.makeText(getContext(), getString(R.string.export_failed), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // On success, the dialog offers sharing and an analytics event records how
                    // many items were exported.
                    showExportDialog();
                    Bundle bundle = new Bundle();
                    bundle.putInt("exported_subitems",exportList.size());
                    FragmentCalendar.mFirebaseAnalytics.logEvent("export",bundle);
                }
            };

            // The thread reads exportList, events, featuresMatrix and exportDateRange as they
            // stand while it runs.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try (FileWriter fw = new FileWriter(filename)) {
                        //append CSV header
                        fw.append(getString(R.string.category_file_header) + ",");
                        // Seven column names, each followed by a comma, so every line ends with an
                        // empty eighth field.
                        fw.append(getString(R.string.item_file_header) + ",");
                        fw.append(getString(R.string.day_file_header) + ",");
                        fw.append(getString(R.string.qty_file_header) + ",");
                        fw.append(getString(R.string.unity_file_header) + ",");
                        fw.append(getString(R.string.additional_features) + ",");
                        fw.append(getString(R.string.notes_file_header) + ",");
                        fw.append('\n');
                        // Day numbers turn the range check into a subtraction of whole days.
                        int today = getSerialNumber(Calendar.getInstance().getTime());
                        // Category headings come from string resources with their first two
                        // characters dropped, indexed by the event's category.
                        String[] topicHeadings = {
                            getString(R.string.category_name_0).substring(2),
                            getString(R.string.category_name_1).substring(2),
                            getString(R.string.category_name_2).substring(2),
                            getString(R.string.category_name_3).substring(2),
                            getString(R.string.category_name_4).substring(2),
                            getString(R.string.category_name_5).substring(2)
                        };

                        // Entries are written in list order, newest choice first, and within each
                        // entry events come newest first because events is sorted.
                        for (int k = 0; k < exportList.size(); k++) {
                            int catIndex, selPosition;
                            String selTitle, selected = exportList.get(k);
                            selTitle = selected.substring(selected.lastIndexOf(charSeparator) + 1);
                            // For 2-4§Coffee, catIndex is 2, selPosition is 4 and the title is
                            // Coffee. The match below uses only the category and the title.
                            catIndex = Integer.decode(selected.substring(0, selected.indexOf("-")));
                            selPosition = Integer.decode(selected.substring(selected.indexOf("-")+1,selected.lastIndexOf(charSeparator)));
                            for (int i = 0; i < events.size(); i++) {
                                if (events.get(i).category == catIndex && events.get(i).title.compareTo(selTitle) == 0) {
                                    // With a range of 7 and today's day number N, an event passes
                                    // when its day number is above N - 7, that is N - 6 through N
                                    // or later. A range of -1 skips the check.
                                    if (getSerialNumber(events.get(i).date) > today - exportDateRange || exportDateRange == -1) {
                                        String quantity = Float.toString(events.get(i).quantity);
                                        // Commas in units, titles and notes become spaces because
                                        // the fields are written without quoting.
                                        String units = events.get(i).unit.replace(",", " ");
                                        if (FragmentCalendar.getUnitType(units) == 1)
                                        {
                                            // For a time unit, the quantity is a number of seconds
                                            // cast to int, converted by
                                            // FragmentCalendar.secondsToDate and printed as
                                            // HH:mm:ss. The unit column then holds the pattern
                                            // text itself.
                                            Date date = FragmentCalendar.secondsToDate((int)events.get(i).quantity);
                                            quantity = mySimpleDateFormatTimer.format(date);
                                            units = mySimpleDateFormatTimer.toPattern();
                                        }
                                        else if (FragmentCalendar.getUnitType(units) == 2){
                                            // Unit type 2 writes the shared placeholder from
                                            // FragmentCalendar instead of the stored unit.
                                            units = FragmentCalendar.eventTypesPlaceHolders[2];
                                        }
                                        String selectedFeatures = "";
                                        // Feature names are looked up by the item's current
                                        // position. A value of exactly 1 marks a feature as set,
                                        // and the names are joined with ; so they stay in one CSV
                                        // column. Names [Tired, Sore] with values [1.0, 0.0] give
                                        // Tired;
                                        ArrayList<String> features = lineToFeatures(featuresMatrix[events.get(i).category][getCurrentTitleIndex(events.get(i).category,events.get(i).title)]);
                                        for (int j = 0; j < events.get(i).featuresValues.size(); j++)
                                        {
                                            if (events.get(i).featuresValues.get(j) == 1f)
                                            {
                                                selectedFeatures += features.get(j) + ";";
                                            }
                                        }
                                        // One line per event: category, title, day as MM-dd-yyyy,
                                        // quantity, unit, set features and note, each followed by
                                        // a comma.
                                        fw.append(topicHeadings[events.get(i).category] + "," +
                                                events.get(i).title.replace(",", " ") + "," +
                                                mySimpleDateFormat.format(events.get(i).date) + "," +
                                                quantity + "," +
                                                units + "," +
                                                selectedFeatures + "," +
                                                events.get(i).notes.replace(",", " ") + ",");
                                        fw.append('\n');
                                    }
                                }
                            }
                        }
                        fw.close();
                        // The handler receives 0 after a complete write and 1 from any exception.
                        handler.sendEmptyMessage(0);
                    } catch (Exception e) {
                        String x = e.toString();
                        handler.sendEmptyMessage(1);
                    }
                    progressDialog.dismiss();
                }
            };
            thread.start();
        } else {
            // An empty list shows the first tutorial page under a key made from the current time,
            // instead of the fixed tutorial_export key, and then a toast.
            ArrayList<Integer> frontIds = new ArrayList<>();
            ArrayList<Spannable> descriptions = new ArrayList<>();
            frontIds.add(R.drawable.tutorial_export_1);
            descriptions.add(new SpannableStringBuilder(getString(R.string.tutorial_export_1)));
            FragmentCalendar.showTutorial(getContext(), frontIds, descriptions, Long.toString(Calendar.getInstance().getTimeInMillis()));
            Toast.makeText(getContext(), getString(R.string.empty_export_list), Toast.LENGTH_LONG).show();
        }
    }

    // day number in spreadsheet serial form (1900 date system, including its 29 Feb 1900)
    public int getSerialNumber(Date date) {
        // Calendar uses the default time zone, so the day counted is the local day of the date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int dayOfMonth = calendar.get(Calendar.DATE);
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);
        if (dayOfMonth == 29 && month == 2 && year == 1900) {
            return 60;
        }
        // a is -1 for January and February and 0 otherwise, because integer division truncates
        // toward zero: (1 - 14) / 12 = -1 and (3 - 14) / 12 = 0. This treats those months as
        // months 13 and 14 of the year before.
        int a = (month - 14) / 12;
        // Julian day number formula for the Gregorian calendar. In this class only differences of
        // these values are used, so the fixed offset below cancels out in the range check.
        int jDate = (1461 * (year + 4800 + a)) / 4 + (367 * (month - 2 - 12 * a)) / 12
                - (3 * ((year + 4900 + a) / 100)) / 4 + dayOfMonth - 32075;
        return jDate - 2415019;
    }

    private void showExportDialog()
    {
        // The message shows the folder path. The positive button shares the file named by
        // filename, as set in exportFile, and the negative listener does nothing more.
        new FancyGifDialog.Builder(getActivity())
                .setTitle(getString(R.string.export_title))
                .setMessage(getString(R.string.export_desc)+"\n"+ folderPath)
                .setNegativeBtnText(getString(R.string.yes_sure))
                .setPositiveBtnBackground("#FF4081")
                .setPositiveBtnText(getString(R.string.share_file))
                .setNegativeBtnBackground("#FFA9A7A8")
                .setGifResource(R.drawable.hooray)
                .isCancellable(true)
                .OnPositiveClicked(new FancyGifDialogListener() {
                    @Override
                    public void OnClick() {
                        shareFile(filename);
                    }
                })
                .OnNegativeClicked(new FancyGifDialogListener() {
                    @Override
                    public void OnClick() {
                    }
                })
                .build();
    }

    public void shareFile(String url)
    {
        // Shares the CSV through FileProvider under the authority custom.diary.tracker, which must
        // match a provider declared by the app. Nothing happens if the file no longer exists.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        File file = new File(url);
        if (file.exists())
        {
            intent.setType("text/csv");
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(),"custom.diary.tracker",file));
            // The subject is a fixed prefix plus the current time in the file-name pattern.
            String title = "Correlate export - " + mySimpleDateFormatFileName.format(Calendar.getInstance().getTime());
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
            startActivity(Intent.createChooser(intent, "Share File"));
        }
    }

    public void removeItemFromList(View v) {

        // A chip's data_tv text is the export entry itself. The clicked view is checked first,
        // then its parent, and nothing changes when neither text is in exportList.
        String text = ((TextView) (v.findViewById(R.id.data_tv))).getText().toString();

        String parentText = ((TextView) (((View) v.getParent()).findViewById(R.id.data_tv))).getText().toString();
        {
            if (exportList.contains(text))
            {

            }else
            {
                if (exportList.contains(parentText))
                {
                    text = parentText;
                }
                else
                {
                    text = null;
                }
            }
            if (text != null)
            {
                // For 2-3§Coffee, the title is Coffee, catIndex is 2 and selPosition is 3.
                String title = text.substring(text.lastIndexOf(charSeparator) + 1);
                int catIndex = Integer.decode(text.substring(0, text.indexOf("-")));
                int selPosition = Integer.decode(text.substring(text.indexOf("-")+1,text.lastIndexOf(charSeparator)));
                // The visibility token is removed first, then the entry, and the chips are
                // redrawn.
                visibilityRemove(catIndex,selPosition);
                exportList.remove(text);
                tagsAdapter.notifyDataSetChanged();
            }
        }
    }

    public void setUpLayoutManager()
    {
        // Chips are aligned to the top of their row and to the left, at most ten per row, and no
        // position forces a new row.
        chipsLayoutManager = ChipsLayoutManager.newBuilder(getContext())
                //set vertical gravity for all items in a row
                .setChildGravity(Gravity.TOP)
                //whether RecyclerView can scroll
                .setScrollingEnabled(true)
                //set maximum views count in a particular row
                .setMaxViewsInRow(10)
                .setGravityResolver(new IChildGravityResolver() {
                    @Override
                    public int getItemGravity(int position) {
                        return Gravity.LEFT;
                    }
                })
                .setRowBreaker(new IRowBreaker() {
                    @Override
                    public boolean isItemBreakRow(@IntRange(from = 0) final int position) {
                        return false;
                    }
                })
                //set RecyclerView scroll direction
                .setOrientation(1)
                //set rows strategy
                .setRowStrategy(1)
                .withLastRow(true)
                .build();

    }

    private void addSubcategoryToExportList(int selectedCategory, int selectedPosition)
    {
        // The entry includes the item's position as well as its name. Positions follow the sorted
        // file order, so renaming or adding files can shift them; updateItems looks them up again.
        String categoryText = selectedCategory + "-" + selectedPosition + charSeparator + itemsMatrix[selectedCategory][selectedPosition];

        // In select-all mode an entry is only added and in clear-all mode only removed; otherwise
        // it is toggled. New entries go to index 0 so the latest choice shows first, and each
        // change also updates the visibility token.
        if (selectAllMode)
        {
            if (!exportList.contains(categoryText))
            {
                exportList.add(0,categoryText);
                tagsAdapter.notifyDataSetChanged();
                visibilityAdd(selectedCategory, selectedPosition);
            }
        }else
        if (clearAllMode)
        {
            if (exportList.contains(categoryText))
            {
                exportList.remove(categoryText);
                tagsAdapter.notifyDataSetChanged();
                visibilityRemove(selectedCategory, selectedPosition);
            }

        }else{
            if (!exportList.contains(categoryText))
            {
                exportList.add(0,categoryText);
                tagsAdapter.notifyDataSetChanged();
                visibilityAdd(selectedCategory, selectedPosition);
            }else
            if (exportList.contains(categoryText))
            {
                exportList.remove(categoryText);
                tagsAdapter.notifyDataSetChanged();
                visibilityRemove(selectedCategory, selectedPosition);
            }
        }
    }

    private void loadSelectedDaysFromFile(String path, String file) {
        selectedDates.clear();
        File dates = new File(path, file);
        try {
            if (dates.exists()) {
                FileInputStream stream = new FileInputStream(dates);
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                Date readFileDate = null;
                String line = "";

                while (line != null)
                {
                    line = reader.readLine();
                    readFileDate = mySimpleDateFormat.parse(line);
                    selectedDates.add(readFileDate);
                }
            } else {
                Log.d("log","file does not exist");
            }
        } catch (Exception e) {
            Log.d("log", e.toString());
        }
    }

    public void setAskForFeedbackOK(Boolean value) {
        // Saves the flag under go_ask_rate in the default preferences, synchronously through
        // commit.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        editor.putBoolean("go_ask_rate", value);
        editor.commit();
    }
}
