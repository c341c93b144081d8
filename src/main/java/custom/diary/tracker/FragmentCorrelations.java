/*
 * Shows how strongly two tracked items move together over time, and lets the user search for the
 * strongest such pairs. Item names, units and flags come from the directory tree under ITEMS in
 * the app's files directory, and events come from the lines of each item file. Both are loaded
 * into parallel per-category matrices and a date-sorted events list. For a chosen pair, dataSpanOK
 * builds daily series and smoothed curves into shared fields, and computeCorrelation must run
 * after it to read them. The resulting score drives an animated seekbar and a worded description,
 * and the search repeats both calls for many pairs on a background thread.
 */
package custom.diary.tracker;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.diegodobelo.expandingview.ExpandingList;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.llollox.androidtoggleswitch.widgets.ToggleSwitch;
import com.rey.material.widget.Spinner;
import com.timqi.sectorprogressview.ColorfulRingProgressView;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import custom.diary.tracker.util.SplineInterpolator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;

/**
 * Receives row clicks from the item list and back presses from its host through the two
 * implemented callbacks.
 */
public class FragmentCorrelations extends Fragment implements RecyclerViewClickListenerSubCategory, OnBackPressed {

    /**
     * Separates the fields of each event line, and brackets each token in visibilityString, for
     * example "§2Coffee§" for item Coffee of category 2.
     */
    public static String charSeparator = "§";
    /**
     * Takes the place of "/" in the unit part of item file names, because a file name can't
     * contain a slash; units are turned back when read.
     */
    public static String slashSubstitute = "~";
    private int category1, category2, position1, position2, subItemIndex1, subItemIndex2;
    private TextView correlationDescriptionTV;
    private TextView vsTextView;
    private TextView subCategoryTextView1;
    private TextView subCategoryTextView2;
    private IndicatorSeekBar seekBar;
    private Runnable progressRunnable;
    private float corrPercentage;
    private SharedPreferences preferences;
    private boolean isSelected1, isSelected2;
    private String title1, title2;
    private int periodStart, periodEnd;
    /**
     * Thresholds on the score from computeCorrelation, which runs from -100 to 100. A magnitude
     * above 70 counts as strong, which with the cubed score needs a Pearson coefficient above
     * about 0.89. minimumVariability is compared with computeVariability's result.
     */
    private Float corrIndex, strongCorrelation = 70.0F, minimumVariability = 0.07F;
    /**
     * Scores at or below 30 in magnitude are treated as no correlation and left out of search
     * results; reaching 30 needs a coefficient of about 0.67, since 0.67 cubed is about 0.30.
     */
    private float minimumCorrelation = 30.0F;
    private SimpleDateFormat textDateFormat;
    private Button bestCorrelationsButton;
    private int selectedCategory;
    private String selectedTitle;
    private int selectedPosition;
    private TextView selectedTitleTextView;
    private String path;
    private int showDateRange;
    private View correlationsView;
    /**
     * maxShift bounds the shift tried in computeCorrelation, in days, applied in opposite
     * directions to the two curves.
     */
    private int maxShift = 1, correlationAvgPeriod = 7;
    private int bestShift;
    private StringBuilder sb;
    private static Handler handler;
    private ProgressDialog progressDialog;
    /**
     * Written by onBackPressed on the main thread and read by the search worker thread; volatile
     * makes the write visible to that thread.
     */
    private volatile boolean stopThread = false;
    private BarChart mChart;
    private ArrayList<Integer> days1, days2;
    /**
     * Added to the later of the two first-event days when periodStart is set; at 0 the window
     * starts on that day.
     */
    private int additionalSpanDays = 0;
    /**
     * A pair needs at least minimumSpan days from its window start to today, and at least
     * minimumSize events for each item.
     */
    private int minimumSpan = 10, minimumSize = 3;
    private SimpleDateFormat mySimpleDateFormat;
    /**
     * Window length, in days, of the rolling totals that createAvgEntries builds for summable
     * items.
     */
    private int avgPeriod = 7;
    private ToggleSwitch toggleSwitch;
    private int chartMode = 0;
    private int numberOfCategories = 6;
    /**
     * These are parallel [category][item] arrays. Row c of itemsMatrix, unitMatrix,
     * isSummableMatrix, visibilityMatrix and featuresMatrix describes the same items in the same
     * order, which is the sorted order of the item files.
     */
    String itemsMatrix[][] = new String[numberOfCategories][];
    String unitMatrix[][] = new String[numberOfCategories][];
    String categoryMatrix[] = new String[numberOfCategories];
    private Boolean visibilityMatrix[][];
    private Boolean isSummableMatrix[][];
    private String[][] featuresMatrix = new String[numberOfCategories][];
    private String visibilityString = "";
    private RecyclerView rvSubCategory;
    private subCategoryAdapterLite adapterSubCategory;
    private ExpandingList itemList;
    private Dialog dialog;
    private CustomAdapter adapter;
    private ArrayList<Event> events;
    /**
     * Set while updateCorrelationResults moves the spinners to a result, so that their listeners
     * don't start another getCorrelation.
     */
    private boolean dont_recompute;
    private InputFilter fileNameInputFilter;
    private InputFilter fileNameInputFiletr;
    private Context context;
    private CardView categoryCard0, categoryCard1, categoryCard2,
            categoryCard3, categoryCard4, categoryCard5;
    private RelativeLayout categoryCardBottom0, categoryCardBottom1, categoryCardBottom2,
            categoryCardBottom3, categoryCardBottom4, categoryCardBottom5;
    private ImageButton c0, c1, c2, c3, c4, c5;
    private CardView textArrowCard0, textArrowCard1, textArrowCard2,
            textArrowCard3, textArrowCard4, textArrowCard5;
    private TextView t0, t1, t2, t3, t4, t5;
    private ImageButton arrow0, arrow1, arrow2, arrow3, arrow4, arrow5;
    private ArrayList<String> subCategories;
    /**
     * Index of the category whose item list is open, or -1 when none is open.
     */
    private int categoryOpened = -1;
    private Spinner categorySpinner1, categorySpinner2, subCategorySpinner1, subCategorySpinner2;
    private ArrayAdapter<String> spinnerAdapterCategory1, spinnerAdapterCategory2, spinnerAdapterSubCategory1, spinnerAdapterSubCategory2;
    /**
     * Fingerprint of the loaded data from updateItemCheck: the events hash, and the combined
     * hashes of the matrices.
     */
    private int[] itemCheck = new int[2];
    private String[] colorArray;
    private int[] colorArrayA;
    private int[] colorArrayB;
    private LinearLayout categoryLayout1, categoryLayout2;
    private ColorfulRingProgressView circle;
    private ArrayList<Integer> colorList;
    private TextView percTV;
    private TextView statsTextView;
    private ImageButton clearButton1, clearButton2;
    /**
     * Working data of the current pair. dataSpanOK fills these and computeCorrelation reads them;
     * any later dataSpanOK call replaces them.
     */
    private ArrayList<BarEntry> entries1 = new ArrayList<>();
    private ArrayList<BarEntry> entries2 = new ArrayList<>();
    private ArrayList<Entry> entriesAVG1 = new ArrayList<>();
    private ArrayList<Entry> entriesAVG2 = new ArrayList<>();
    private ArrayList<Event> eventsToShow1 = new ArrayList<>();
    private ArrayList<Event> eventsToShow2 = new ArrayList<>();
    private String currItemKey, currSubItemKey;
    private int currentItem, currentSubItem;
    private String currentSubItemName, currentSubItemPath;
    /**
     * The smoothed curves cut to the current window, built in computeCorrelation.
     */
    private double[] avg1, avg2;

    public FragmentCorrelations() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        correlationsView = inflater.inflate(R.layout.fragment_correlations, container, false);
        days1 = new ArrayList<>();
        days2 = new ArrayList<>();

        context = getContext();

        colorArrayA = new int[]{
                ContextCompat.getColor(context, R.color.c0A),
                ContextCompat.getColor(context, R.color.c1A),
                ContextCompat.getColor(context, R.color.c2A),
                ContextCompat.getColor(context, R.color.c3A),
                ContextCompat.getColor(context, R.color.c4A),
                ContextCompat.getColor(context, R.color.c5A)};
        colorArrayB = new int[]{
                ContextCompat.getColor(context, R.color.c0B),
                ContextCompat.getColor(context, R.color.c1B),
                ContextCompat.getColor(context, R.color.c2B),
                ContextCompat.getColor(context, R.color.c3B),
                ContextCompat.getColor(context, R.color.c4B),
                ContextCompat.getColor(context, R.color.c5B)};

        // The A colours as "#RRGGBB" strings, used in the HTML font tags of messages and
        // descriptions.
        colorArray = createStringColorArray(colorArrayA);

        preferences = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE);

        // Created on the main thread, so runnables posted to it, such as the seekbar animation,
        // run there.
        handler = new Handler();
        setUpRunnable();
        // Uses the default locale, so month abbreviations in event files are read in that locale's
        // language.
        textDateFormat = new SimpleDateFormat("dd MMM yyyy - HH:mm");

        path = getContext().getFilesDir().getPath();

        // The order of these calls matters. Views are found before anything paints them, and
        // setupRecyclerViews creates the events list that loadItems later clears and fills. The
        // matrices are built before forceUpdateVisibilityIcons and setupSpinners read them.
        setUpViews();

        loadVisibilityString();

        setupInputFilter();

        setupCategoryButtons();
        setupRecyclerViews();

        updateCategoriesAndEventsFromFiles();
        loadItems();

        forceUpdateVisibilityIcons();

        setupSpinners();

        return correlationsView;
    }

    private void setupSpinners() {
        categorySpinner1 = correlationsView.findViewById(R.id.category_spinner1);
        subCategorySpinner1 = correlationsView.findViewById(R.id.event_spinner1);
        categorySpinner2 = correlationsView.findViewById(R.id.category_spinner2);
        subCategorySpinner2 = correlationsView.findViewById(R.id.event_spinner2);
        categoryLayout1 = correlationsView.findViewById(R.id.category_1ayout1);
        categoryLayout2 = correlationsView.findViewById(R.id.category_1ayout2);

        // Defaults are the first item of categories 0 and 1. The item spinners can't hold an empty
        // category, so an emptied one gives way to the next that has items, and a stored title
        // that no longer exists (renamed or deleted) to the first item of its category.
        category1 = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("correlations_category_1", 0);
        category2 = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("correlations_category_2", 1);
        // Steps forward at most numberOfCategories times, wrapping at the end. For example, with
        // category1 = 4 and rows 4 and 5 empty, it moves to 5 and then lands on 0.
        for (int i = 0; i < numberOfCategories && itemsMatrix[category1].length == 0; i++) category1 = (category1 + 1) % numberOfCategories;
        for (int i = 0; i < numberOfCategories && itemsMatrix[category2].length == 0; i++) category2 = (category2 + 1) % numberOfCategories;
        // Reading itemsMatrix[c][0] as the default needs the chosen category to have at least one
        // item, which the loops above look for.
        title1 = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("correlations_title_1", itemsMatrix[category1][0]);
        title2 = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("correlations_title_2", itemsMatrix[category2][0]);
        if (getCurrentTitleIndex(category1, title1) < 0) title1 = itemsMatrix[category1][0];
        if (getCurrentTitleIndex(category2, title2) < 0) title2 = itemsMatrix[category2][0];

        // 1st category spinner
        spinnerAdapterCategory1 = new ArrayAdapter<String>(getContext(), R.layout.spinner_row_category);
        spinnerAdapterCategory1.addAll(categoryMatrix);
        categorySpinner1.setAdapter(spinnerAdapterCategory1);
        ((TextView) categorySpinner1.getChildAt(0)).setTextColor(Color.parseColor("#ffffff"));
        categorySpinner1.setSelection(category1);
        categorySpinner1.setBackgroundColor((colorArrayA[category1]));
        categoryLayout1.setBackgroundColor(colorArrayA[category1]);

        // 2nd category spinner
        spinnerAdapterCategory2 = new ArrayAdapter<String>(getContext(), R.layout.spinner_row_category);
        spinnerAdapterCategory2.addAll(categoryMatrix);
        categorySpinner2.setAdapter(spinnerAdapterCategory2);
        ((TextView) categorySpinner2.getChildAt(0)).setTextColor(Color.parseColor("#ffffff"));
        categorySpinner2.setSelection(category2);
        categorySpinner2.setBackgroundColor((colorArrayA[category2]));
        categoryLayout2.setBackgroundColor(colorArrayA[category2]);

        // 1st subcategory spinner
        spinnerAdapterSubCategory1 = new ArrayAdapter<String>(getContext(), R.layout.spinner_row_event);
        spinnerAdapterSubCategory1.addAll(itemsMatrix[category1]);
        subCategorySpinner1.setAdapter(spinnerAdapterSubCategory1);
        // Selects the item that matches title1; the checks above keep this index at 0 or more.
        subCategorySpinner1.setSelection(Arrays.asList(itemsMatrix[category1]).indexOf(title1));

        // 2nd subcategory spinner
        spinnerAdapterSubCategory2 = new ArrayAdapter<String>(getContext(), R.layout.spinner_row_event);
        spinnerAdapterSubCategory2.addAll(itemsMatrix[category2]);
        subCategorySpinner2.setAdapter(spinnerAdapterSubCategory2);
        subCategorySpinner2.setSelection(Arrays.asList(itemsMatrix[category2]).indexOf(title2));

        // Shows the pair at once, and also writes the possibly corrected selection back to
        // preferences.
        getCorrelation(category1, title1, category2, title2);

        categorySpinner1.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(Spinner view, View rView, int position, long id) {
                // As on opening, an emptied category gives way to the next that has items.
                if (itemsMatrix[position].length == 0) {
                    // When the new selection reports back to this listener, the same check runs
                    // for the next index, so the spinner walks forward to a category that has
                    // items.
                    categorySpinner1.setSelection((position + 1) % numberOfCategories);
                    return;
                }
                category1 = position;
                categorySpinner1.setBackgroundColor((colorArrayA[position]));
                categoryLayout1.setBackgroundColor(colorArrayA[position]);
                // Resets the item spinner to its first position and refills it with the new
                // category's items. title1 moves to the first item, matching that position.
                subCategorySpinner1.setSelection(0);
                spinnerAdapterSubCategory1.clear();
                spinnerAdapterSubCategory1.addAll(itemsMatrix[category1]);
                title1 = itemsMatrix[category1][0];
                if (!dont_recompute)
                    getCorrelation(category1, title1, category2, title2);
            }
        });

        subCategorySpinner1.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(Spinner view, View rView, int position, long id) {
                // position indexes itemsMatrix[category1] because the adapter was filled from that
                // same row.
                title1 = itemsMatrix[category1][position];
                if (!dont_recompute)
                    getCorrelation(category1, title1, category2, title2);
            }
        });

        categorySpinner2.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(Spinner view, View rView, int position, long id) {
                // As on opening, an emptied category gives way to the next that has items.
                if (itemsMatrix[position].length == 0) {
                    categorySpinner2.setSelection((position + 1) % numberOfCategories);
                    return;
                }
                category2 = position;
                categorySpinner2.setBackgroundColor((colorArrayA[position]));
                categoryLayout2.setBackgroundColor(colorArrayA[position]);
                subCategorySpinner2.setSelection(0);
                spinnerAdapterSubCategory2.clear();
                spinnerAdapterSubCategory2.addAll(itemsMatrix[category2]);
                title2 = itemsMatrix[category2][0];
                if (!dont_recompute)
                    getCorrelation(category1, title1, category2, title2);
            }
        });

        subCategorySpinner2.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(Spinner view, View rView, int position, long id) {
                title2 = itemsMatrix[category2][position];
                if (!dont_recompute)
                    getCorrelation(category1, title1, category2, title2);
            }
        });
    }

    private void setUpViews() {

        subCategoryTextView1 = correlationsView.findViewById(R.id.subcategory_title1);
        subCategoryTextView2 = correlationsView.findViewById(R.id.subcategory_title2);
        vsTextView = correlationsView.findViewById(R.id.vs);
        correlationDescriptionTV = correlationsView.findViewById(R.id.correlation_description);

        bestCorrelationsButton = correlationsView.findViewById(R.id.best_correlation_button);
        bestCorrelationsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getBestCorrelations("all");
            }
        });

        // set up seekbar
        seekBar = correlationsView.findViewById(R.id.seekbar);
        // The indicator shows the progress value followed by a percent sign.
        seekBar.setIndicatorTextFormat("${PROGRESS} %");

        seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
            }
            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
            }
        });
        // Returning true consumes every touch, so the user can't drag the bar; only
        // progressRunnable moves it.
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

    }

    /**
     * Masks off alpha and prints six hex digits. For example, 0xFF336699 becomes "#336699", and
     * small channels keep their leading zeros, so 0xFF0000FF gives "#0000FF".
     */
    private String[] createStringColorArray(int[] colorArrayA) {
        String[] stringColorArray = new String[colorArrayA.length];
        int mask = 0x00FFFFFF;
        for (int i = 0; i < colorArrayA.length; i++)
            stringColorArray[i] = String.format("#%06X", mask & colorArrayA[i]);
        return stringColorArray;
    }

    /**
     * In a pager, onResume can run while the page is hidden. This method re-runs onResume when the
     * page becomes visible after the fragment is already resumed.
     */
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible && isResumed()) {
            onResume();
        }
    }

    public void onResume() {
        super.onResume();
        // Skips the refresh and the tutorial while the page is hidden; setUserVisibleHint calls
        // back here once it is shown.
        if (!getUserVisibleHint()) {
            return;
        }

        updateItems();

        ArrayList<Integer> layouts = new ArrayList<>();
        ArrayList<Spannable> strings = new ArrayList<>();

        layouts.add(R.drawable.tutorial_correlations);
        strings.add(new SpannableStringBuilder(getString(R.string.tutorial_0_correlations)));

        // A tip is shown only when showTutorial returns false.
        if (!FragmentCalendar.showTutorial(getContext(), layouts, strings, "tutorial_correlations")) {
            MainActivity.showTip(getContext());
        }
    }

    /**
     * Reloads the matrices and events, and rebuilds the spinners, when the fingerprint differs
     * from FragmentCalendar.itemCheck. setupSpinners then recomputes the shown pair.
     */
    private void updateItems() {
        updateItemCheck();

        if (!itemCheck.equals(FragmentCalendar.itemCheck)) {
            updateCategoriesAndEventsFromFiles();
            loadItems();
            // The spinners follow the reloaded items as on opening.
            setupSpinners();
        }
    }

    private void updateItemCheck() {
        // events.hashCode follows the List contract and combines the element hashes.
        itemCheck[0] = events.hashCode();
        // Arrays use identity hash codes, so this value changes whenever
        // updateCategoriesAndEventsFromFiles creates new arrays.
        itemCheck[1] = itemsMatrix.hashCode() + categoryMatrix.hashCode() + isSummableMatrix.hashCode() + unitMatrix.hashCode();
    }

    @Override
    public Boolean onBackPressed() {

        // Returns false when the press was used here: it closes an open item list first, or else
        // asks a running search to stop. Returns true when there was nothing to handle.
        if (categoryOpened != -1) {
            // close the list if it is open
            closeCategoryRecyclerView();
            return false;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            stopThread = true;
            return false;
        }
        return true;
    }

    /**
     * Appends the item's token to visibilityString and sets its flag, keeping the two in step.
     * Adding the same item twice appends the token twice.
     */
    public void visibilityAdd(int category, int position) {
        sb = new StringBuilder();
        sb.append(visibilityString);
        sb.append(charSeparator + Integer.toString(category) + itemsMatrix[category][position] + charSeparator);
        visibilityString = sb.toString();
        visibilityMatrix[category][position] = true;

        forceUpdateVisibilityIcons();
    }

    public void visibilityRemove(int category, int position) {
        String currString = charSeparator + Integer.toString(category) + itemsMatrix[category][position] + charSeparator;
        int fpVis = visibilityString.indexOf(currString);
        // replace removes every copy of the token, so duplicates left by repeated adds go
        // together.
        visibilityString = visibilityString.replace(currString, "");
        visibilityMatrix[category][position] = false;

        forceUpdateVisibilityIcons();
    }

    /**
     * For each category, the icon is selected and the card coloured when any of its items is
     * visible. This needs a non-null visibility row for every category, as
     * updateCategoriesAndEventsFromFiles builds them.
     */
    public void forceUpdateVisibilityIcons() {
        for (int j = 0; j < numberOfCategories; j++) {
            Boolean visible = false;
            for (int h = 0; h < visibilityMatrix[j].length; h++) {
                visible = visible || visibilityMatrix[j][h];
            }
            if (j == 0) c0.setSelected(visible);
            if (j == 1) c1.setSelected(visible);
            if (j == 2) c2.setSelected(visible);
            if (j == 3) c3.setSelected(visible);
            if (j == 4) c4.setSelected(visible);
            if (j == 5) c5.setSelected(visible);

            // Visible categories get the B colour on the bottom strip, the A colour on the card,
            // and a white arrow and name.
            if (visible) {
                if (j == 0) categoryCardBottom0.setBackgroundColor(colorArrayB[j]);
                if (j == 1) categoryCardBottom1.setBackgroundColor(colorArrayB[j]);
                if (j == 2) categoryCardBottom2.setBackgroundColor(colorArrayB[j]);
                if (j == 3) categoryCardBottom3.setBackgroundColor(colorArrayB[j]);
                if (j == 4) categoryCardBottom4.setBackgroundColor(colorArrayB[j]);
                if (j == 5) categoryCardBottom5.setBackgroundColor(colorArrayB[j]);

                if (j == 0) categoryCard0.setCardBackgroundColor(colorArrayA[j]);
                if (j == 1) categoryCard1.setCardBackgroundColor(colorArrayA[j]);
                if (j == 2) categoryCard2.setCardBackgroundColor(colorArrayA[j]);
                if (j == 3) categoryCard3.setCardBackgroundColor(colorArrayA[j]);
                if (j == 4) categoryCard4.setCardBackgroundColor(colorArrayA[j]);
                if (j == 5) categoryCard5.setCardBackgroundColor(colorArrayA[j]);

                if (j == 0) arrow0.setImageResource(R.drawable.arrow_white);
                if (j == 1) arrow1.setImageResource(R.drawable.arrow_white);
                if (j == 2) arrow2.setImageResource(R.drawable.arrow_white);
                if (j == 3) arrow3.setImageResource(R.drawable.arrow_white);
                if (j == 4) arrow4.setImageResource(R.drawable.arrow_white);
                if (j == 5) arrow5.setImageResource(R.drawable.arrow_white);

                if (j == 0) t0.setTextColor(ContextCompat.getColor(getContext(), R.color.white0));
                if (j == 1) t1.setTextColor(ContextCompat.getColor(getContext(), R.color.white0));
                if (j == 2) t2.setTextColor(ContextCompat.getColor(getContext(), R.color.white0));
                if (j == 3) t3.setTextColor(ContextCompat.getColor(getContext(), R.color.white0));
                if (j == 4) t4.setTextColor(ContextCompat.getColor(getContext(), R.color.white0));
                if (j == 5) t5.setTextColor(ContextCompat.getColor(getContext(), R.color.white0));

            } else {

                // Categories with no visible item get the closed bottom colour, replaced just
                // below by the opened colour when this category's list is open.
                if (j == 0)
                    categoryCardBottom0.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_closed_bottom));
                if (j == 1)
                    categoryCardBottom1.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_closed_bottom));
                if (j == 2)
                    categoryCardBottom2.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_closed_bottom));
                if (j == 3)
                    categoryCardBottom3.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_closed_bottom));
                if (j == 4)
                    categoryCardBottom4.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_closed_bottom));
                if (j == 5)
                    categoryCardBottom5.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_closed_bottom));

                if (categoryOpened == 0 && j == 0)
                    categoryCardBottom0.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_opened));
                if (categoryOpened == 1 && j == 1)
                    categoryCardBottom1.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_opened));
                if (categoryOpened == 2 && j == 2)
                    categoryCardBottom2.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_opened));
                if (categoryOpened == 3 && j == 3)
                    categoryCardBottom3.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_opened));
                if (categoryOpened == 4 && j == 4)
                    categoryCardBottom4.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_opened));
                if (categoryOpened == 5 && j == 5)
                    categoryCardBottom5.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_opened));


                if (j == 0) categoryCard0.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.c0A));
                if (j == 1) categoryCard1.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.c1A));
                if (j == 2) categoryCard2.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.c2A));
                if (j == 3) categoryCard3.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.c3A));
                if (j == 4) categoryCard4.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.c4A));
                if (j == 5) categoryCard5.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.c5A));

                if (j == 0) arrow0.setImageResource(R.drawable.arrow0);
                if (j == 1) arrow1.setImageResource(R.drawable.arrow1);
                if (j == 2) arrow2.setImageResource(R.drawable.arrow2);
                if (j == 3) arrow3.setImageResource(R.drawable.arrow3);
                if (j == 4) arrow4.setImageResource(R.drawable.arrow4);
                if (j == 5) arrow5.setImageResource(R.drawable.arrow5);
            }
        }
    }

    /**
     * Only rows tagged "ADD" act, and only positions inside the open category's items. A valid
     * click starts a single-item search, saves the choice to default preferences and closes the
     * list.
     */
    @Override
    public void recyclerViewListClickedSubCategory(View v, final int position) {

        if (v.getTag().toString().compareTo("ADD") == 0) {
            if (position < itemsMatrix[categoryOpened].length) {
                selectedCategory = categoryOpened;
                selectedTitle = itemsMatrix[categoryOpened][position];
                selectedPosition = position;

                getBestCorrelations("single");

                final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                editor.putInt("selected_category", selectedCategory);
                editor.putString("selected_title", selectedTitle);
                editor.putInt("selected_position", selectedPosition);
                editor.commit();

                closeCategoryRecyclerView();

            }

        }

    }

    /**
     * Clears every token and flag; updateCorrelationResults calls this before marking only the two
     * shown items.
     */
    private void eraseVisibility() {
        visibilityString = "";
        for (int i = 0; i < visibilityMatrix.length; i++) {
            for (int j = 0; j < visibilityMatrix[i].length; j++) {
                visibilityMatrix[i][j] = false;
            }
        }
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    /**
     * The events list is created here; loadItems only clears and refills it, so this call has to
     * come first.
     */
    private void setupRecyclerViews() {
        events = new ArrayList<>();
        rvSubCategory = correlationsView.findViewById(R.id.rv_sub_category_expandable);
        rvSubCategory.setHasFixedSize(true);
        rvSubCategory.setLayoutManager(new LinearLayoutManager(getContext()));
        subCategories = new ArrayList<>();

        // Starts with category 0; openCategoryRecyclerView replaces this adapter with one for the
        // category it opens.
        adapterSubCategory = new subCategoryAdapterLite(subCategories, getContext(), this, 0, visibilityMatrix);
        rvSubCategory.setAdapter(adapterSubCategory);
    }

    /**
     * Builds a filter that keeps only letters, digits and space characters.
     */
    public void setupInputFilter() {
        fileNameInputFilter = new InputFilter() {
            public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
                if (src instanceof SpannableStringBuilder) {
                    SpannableStringBuilder sp = (SpannableStringBuilder) src;
                    // Walks backwards so that deleting a character doesn't shift the ones still to
                    // be checked; the edited source itself is returned.
                    for (int i = end - 1; i >= start; i--) {
                        char currentChar = src.charAt(i);
                        if (!Character.isLetterOrDigit(currentChar) && !Character.isSpaceChar(currentChar)) {
                            sp.delete(i, i + 1);
                        }
                    }
                    return src;
                } else {
                    // Other sources are copied one character at a time without the rejected ones;
                    // for example "a/b c" gives "ab c".
                    StringBuilder filteredStringBuilder = new StringBuilder();
                    for (int i = start; i < end; i++) {
                        char currentChar = src.charAt(i);
                        if (Character.isLetterOrDigit(currentChar) || Character.isSpaceChar(currentChar)) {
                            filteredStringBuilder.append(currentChar);
                        }
                    }
                    return filteredStringBuilder.toString();
                }
            }
        };
    }

    /**
     * A category's name text is filled only while its list is open. Tapping therefore opens the
     * list when the name is empty, and closes it otherwise.
     */
    private View.OnClickListener OpenSubcategoriesClickListener0 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (t0.getText().toString().compareTo("") == 0) openCategoryRecyclerView(0);
            else closeCategoryRecyclerView();
        }
    };
    private View.OnClickListener OpenSubcategoriesClickListener1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (t1.getText().toString().compareTo("") == 0) openCategoryRecyclerView(1);
            else closeCategoryRecyclerView();
        }
    };
    private View.OnClickListener OpenSubcategoriesClickListener2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (t2.getText().toString().compareTo("") == 0) openCategoryRecyclerView(2);
            else closeCategoryRecyclerView();
        }
    };
    private View.OnClickListener OpenSubcategoriesClickListener3 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (t3.getText().toString().compareTo("") == 0) openCategoryRecyclerView(3);
            else closeCategoryRecyclerView();
        }
    };
    private View.OnClickListener OpenSubcategoriesClickListener4 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (t4.getText().toString().compareTo("") == 0) openCategoryRecyclerView(4);
            else closeCategoryRecyclerView();
        }
    };
    private View.OnClickListener OpenSubcategoriesClickListener5 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (t5.getText().toString().compareTo("") == 0) openCategoryRecyclerView(5);
            else closeCategoryRecyclerView();
        }
    };

    /**
     * Each of the six categories has an icon, name, arrow, card and bottom strip. The icon, strip,
     * name card and arrow share one listener per category, and the icon and card carry the
     * category index as their tag.
     */
    private void setupCategoryButtons() {

        c0 = correlationsView.findViewById(R.id.category_icon_0);
        c0.setTag(0);
        c0.setOnClickListener(OpenSubcategoriesClickListener0);
        c1 = correlationsView.findViewById(R.id.category_icon_1);
        c1.setTag(1);
        c1.setOnClickListener(OpenSubcategoriesClickListener1);
        c2 = correlationsView.findViewById(R.id.category_icon_2);
        c2.setTag(2);
        c2.setOnClickListener(OpenSubcategoriesClickListener2);
        c3 = correlationsView.findViewById(R.id.category_icon_3);
        c3.setTag(3);
        c3.setOnClickListener(OpenSubcategoriesClickListener3);
        c4 = correlationsView.findViewById(R.id.category_icon_4);
        c4.setTag(4);
        c4.setOnClickListener(OpenSubcategoriesClickListener4);
        c5 = correlationsView.findViewById(R.id.category_icon_5);
        c5.setTag(5);
        c5.setOnClickListener(OpenSubcategoriesClickListener5);

        t0 = correlationsView.findViewById(R.id.category_name_0);
        arrow0 = correlationsView.findViewById(R.id.arrow_down_imagebutton_0);
        textArrowCard0 = correlationsView.findViewById(R.id.text_arrow_category_card_0);
        categoryCard0 = correlationsView.findViewById(R.id.category_card_0);
        categoryCard0.setTag(0);
        categoryCardBottom0 = correlationsView.findViewById(R.id.category_card_bottom_layout_0);
        categoryCardBottom0.setOnClickListener(OpenSubcategoriesClickListener0);
        textArrowCard0.setOnClickListener(OpenSubcategoriesClickListener0);
        arrow0.setOnClickListener(OpenSubcategoriesClickListener0);

        t1 = correlationsView.findViewById(R.id.category_name_1);
        arrow1 = correlationsView.findViewById(R.id.arrow_down_imagebutton_1);
        textArrowCard1 = correlationsView.findViewById(R.id.text_arrow_category_card_1);
        categoryCard1 = correlationsView.findViewById(R.id.category_card_1);
        categoryCard1.setTag(1);
        categoryCardBottom1 = correlationsView.findViewById(R.id.category_card_bottom_layout_1);
        categoryCardBottom1.setOnClickListener(OpenSubcategoriesClickListener1);
        textArrowCard1.setOnClickListener(OpenSubcategoriesClickListener1);
        arrow1.setOnClickListener(OpenSubcategoriesClickListener1);

        t2 = correlationsView.findViewById(R.id.category_name_2);
        arrow2 = correlationsView.findViewById(R.id.arrow_down_imagebutton_2);
        textArrowCard2 = correlationsView.findViewById(R.id.text_arrow_category_card_2);
        categoryCard2 = correlationsView.findViewById(R.id.category_card_2);
        categoryCard2.setTag(2);
        categoryCardBottom2 = correlationsView.findViewById(R.id.category_card_bottom_layout_2);
        categoryCardBottom2.setOnClickListener(OpenSubcategoriesClickListener2);
        textArrowCard2.setOnClickListener(OpenSubcategoriesClickListener2);
        arrow2.setOnClickListener(OpenSubcategoriesClickListener2);

        t3 = correlationsView.findViewById(R.id.category_name_3);
        arrow3 = correlationsView.findViewById(R.id.arrow_down_imagebutton_3);
        textArrowCard3 = correlationsView.findViewById(R.id.text_arrow_category_card_3);
        categoryCard3 = correlationsView.findViewById(R.id.category_card_3);
        categoryCard3.setTag(3);
        categoryCardBottom3 = correlationsView.findViewById(R.id.category_card_bottom_layout_3);
        categoryCardBottom3.setOnClickListener(OpenSubcategoriesClickListener3);
        textArrowCard3.setOnClickListener(OpenSubcategoriesClickListener3);
        arrow3.setOnClickListener(OpenSubcategoriesClickListener3);

        t4 = correlationsView.findViewById(R.id.category_name_4);
        arrow4 = correlationsView.findViewById(R.id.arrow_down_imagebutton_4);
        textArrowCard4 = correlationsView.findViewById(R.id.text_arrow_category_card_4);
        categoryCard4 = correlationsView.findViewById(R.id.category_card_4);
        categoryCard4.setTag(4);
        categoryCardBottom4 = correlationsView.findViewById(R.id.category_card_bottom_layout_4);
        categoryCardBottom4.setOnClickListener(OpenSubcategoriesClickListener4);
        textArrowCard4.setOnClickListener(OpenSubcategoriesClickListener4);
        arrow4.setOnClickListener(OpenSubcategoriesClickListener4);

        t5 = correlationsView.findViewById(R.id.category_name_5);
        arrow5 = correlationsView.findViewById(R.id.arrow_down_imagebutton_5);
        textArrowCard5 = correlationsView.findViewById(R.id.text_arrow_category_card_5);
        categoryCard5 = correlationsView.findViewById(R.id.category_card_5);
        categoryCard5.setTag(5);
        categoryCardBottom5 = correlationsView.findViewById(R.id.category_card_bottom_layout_5);
        categoryCardBottom5.setOnClickListener(OpenSubcategoriesClickListener5);
        textArrowCard5.setOnClickListener(OpenSubcategoriesClickListener5);
        arrow5.setOnClickListener(OpenSubcategoriesClickListener5);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // Divides the screen width, less 12 dp and ten horizontal card margins, by six. For
        // example, 1080 px at density 3 with a 6 px margin gives (1080 - 36 - 60) / 6 = 164, minus
        // 1 = 163.
        int minimumCardWidth = (int) ((width
                - 12 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics())
                - (10 * getResources().getDimension(R.dimen.card_margin_horizontal))) // card margin, horizontal
                / numberOfCategories) - 1;

        categoryCardBottom0.setMinimumWidth(minimumCardWidth);
        categoryCardBottom1.setMinimumWidth(minimumCardWidth);
        categoryCardBottom2.setMinimumWidth(minimumCardWidth);
        categoryCardBottom3.setMinimumWidth(minimumCardWidth);
        categoryCardBottom4.setMinimumWidth(minimumCardWidth);
        categoryCardBottom5.setMinimumWidth(minimumCardWidth);

    }

    /**
     * Resets categoryOpened before forceUpdateVisibilityIcons so that no card keeps the opened
     * colour. The names are cleared because the click listeners read an empty name as closed.
     */
    private void closeCategoryRecyclerView() {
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

    private void openCategoryRecyclerView(int position) {
        // Closes any open list first, so at most one category is open at a time.
        closeCategoryRecyclerView();
        categoryOpened = position;

        rvSubCategory.setVisibility(View.VISIBLE);

        subCategories.clear();
        subCategories.addAll(Arrays.asList(itemsMatrix[position]));
        // A new adapter is made with the opened index and the current visibilityMatrix, which may
        // have been rebuilt since the previous adapter.
        adapterSubCategory = new subCategoryAdapterLite(subCategories, getContext(), this, position, visibilityMatrix);
        rvSubCategory.setAdapter(adapterSubCategory);
        adapterSubCategory.notifyDataSetChanged();

        if (position == 0) {
            t0.setText(categoryMatrix[position]);
            arrow0.setVisibility(View.GONE);
        } else if (position == 1) {
            t1.setText(categoryMatrix[position]);
            arrow1.setVisibility(View.GONE);
        } else if (position == 2) {
            t2.setText(categoryMatrix[position]);
            arrow2.setVisibility(View.GONE);
        } else if (position == 3) {
            t3.setText(categoryMatrix[position]);
            arrow3.setVisibility(View.GONE);
        } else if (position == 4) {
            t4.setText(categoryMatrix[position]);
            arrow4.setVisibility(View.GONE);
        } else if (position == 5) {
            t5.setText(categoryMatrix[position]);
            arrow5.setVisibility(View.GONE);
        }

        forceUpdateVisibilityIcons();
    }

    /**
     * Rebuilds the matrices, then reads every file of each category directory into events. The
     * category index is the first character of the directory name.
     */
    private void loadItems() {

        events.clear();

        File file;
        updateCategoriesAndEventsFromFiles();

        file = new File(path + "/ITEMS");
        File[] files = file.listFiles();
        Arrays.sort(files);
        // first loop to scan categories
        for (File categoryDirectory : files) {
            if (categoryDirectory.isDirectory()) {
                File[] itemFiles = categoryDirectory.listFiles();
                Arrays.sort(itemFiles);
                String catString = categoryDirectory.getName().substring(0, 1); // directory names start with the category index
                int categoryIndex = Integer.decode(catString);

                for (File f : itemFiles) {
                    String fileName = f.getPath();
                    loadEventsFromFile(fileName, categoryIndex);
                }
            }
        }

        // addEvent already re-sorts after each add; this final sort leaves the whole list ordered
        // by date.
        sortEventsList();
    }

    private void sortEventsList() {
        // sort by date
        Collections.sort(events, new CustomComparator());
    }


    /**
     * Orders events by date, ascending. dataSpanOK relies on this when it takes the first element
     * of each day list as the earliest day.
     */
    public class CustomComparator implements Comparator<Event> {
        @Override
        public int compare(Event o1, Event o2) {
            return o1.date.compareTo(o2.date);
        }
    }

    /**
     * Each line after the header is "date§quantity§features§notes", and the date uses
     * textDateFormat. Lines without the separator, or with an unreadable date or quantity, are
     * skipped.
     */
    private void loadEventsFromFile(String fileName, int category){
        File file;
        try {
            file = new File(fileName);
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                String line;
                String timeS;
                float quantityUpdated;
                String notesS;
                String featuresS;
                Date time;

                // The first line holds the item's features, as readFirstLine returns it, not an
                // event.
                reader.readLine(); // first line is skipped

                line = "";
                while (line != null) {

                    line = reader.readLine();

                    if ((line != null) && line.contains(charSeparator)) {
                        // A line that does not parse is left out, and the lines after it still load.
                        try {
                            // Peels fields off the front: date, quantity, features, and the rest
                            // as notes, so notes may themselves contain the separator. For
                            // example, "<date>§2.5§<features>§ate late" gives a quantity of 2.5
                            // and the notes "ate late".
                            timeS = line.substring(0, line.indexOf(charSeparator));
                            time = textDateFormat.parse(timeS);
                            line = line.substring(line.indexOf(charSeparator) + 1);
                            quantityUpdated = Float.parseFloat(line.substring(0, line.indexOf(charSeparator)));
                            line = line.substring(line.indexOf(charSeparator) + 1);
                            featuresS = line.substring(0, line.indexOf(charSeparator));
                            line = line.substring(line.indexOf(charSeparator) + 1);
                            notesS = line.substring(0);

                            // The file name has the form title_summable_unit.txt; for example
                            // "Coffee_true_cups.txt" gives the title "Coffee" and the unit "cups".
                            String currTitle = file.getName().substring(0, file.getName().indexOf("_"));
                            String sub = file.getName().substring(file.getName().indexOf("_") + 1);
                            String isSumm = sub.substring(0, sub.indexOf("_"));
                            sub = sub.substring(sub.indexOf("_") + 1);
                            String unit = sub.substring(0, sub.indexOf(".txt"));

                            // lineToFeatureValues throws on a value that isn't a number, which
                            // drops the line like any other parse error.
                            addEvent(time, currTitle, notesS, quantityUpdated, unit.replace(slashSubstitute, "/"), category, lineToFeatureValues(featuresS));
                        } catch (Exception e) {
                            Log.d("log", e.toString());
                        }
                    }

                }
                reader.close();
            } else {
                Log.d("log", "file does not exist");
            }
        } catch (Exception e) {
            Log.d("log", e.toString());
        }
    }

    /**
     * Returns the header line, or null when the file is missing or empty, or on a read error.
     */
    public String readFirstLine(File file) {
        try {
            String line = null;
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                line = reader.readLine();
                reader.close();
            } else {
                Log.d("log", "file does not exist");
            }
            return line;
        } catch (Exception e) {
            Log.d("log", e.toString());
            return null;
        }
    }

    private String featuresToLine(ArrayList<String> features) {
        String line = "";
        if (features == null) line = FragmentCalendar.emptyInitString;
        else {
            for (String feature : features) {
                if(feature.compareTo(getString(R.string.add_new))!=0) {
                    line = line + feature + FragmentCalendar.charSeparatorFeatures;
                }
            }
        }
        return line;
    }

    private String featureValuesToLine(ArrayList<Float> featureValues) {
        String line = "";
        if (featureValues == null) line = FragmentCalendar.emptyInitString;
        else {
            for (float featureValue : featureValues) {
                line = line + Float.toString(featureValue) + FragmentCalendar.charSeparatorFeatures;
            }
        }
        return line;
    }

    /**
     * Takes each piece before a separator as a float, and drops any text after the last separator.
     * The empty marker, or a string without separators, gives an empty list. A value that isn't a
     * number throws NumberFormatException to the caller.
     */
    private ArrayList<Float> lineToFeatureValues(String featuresLine) {

        ArrayList<Float> features = new ArrayList<>();

        if(featuresLine.compareTo(FragmentCalendar.emptyInitString)!=0) {

            while (featuresLine.contains(FragmentCalendar.charSeparatorFeatures)) {
                String feature = featuresLine.substring(0, featuresLine.indexOf(FragmentCalendar.charSeparatorFeatures));
                featuresLine = featuresLine.substring(featuresLine.indexOf(FragmentCalendar.charSeparatorFeatures) + 1);

                features.add(Float.parseFloat(feature));
            }
        }

        return features;
    }

    private ArrayList<String> lineToFeatures(String featuresLine) {

        ArrayList<String> features = new ArrayList<>();
        if(featuresLine.compareTo(FragmentCalendar.emptyInitString)!=0) {
            while (featuresLine.contains(FragmentCalendar.charSeparatorFeatures)) {
                String feature = featuresLine.substring(0, featuresLine.indexOf(FragmentCalendar.charSeparatorFeatures));
                featuresLine = featuresLine.substring(featuresLine.indexOf(FragmentCalendar.charSeparatorFeatures) + 1);

                features.add(feature);
            }
        }

        return features;
    }

    /**
     * Also stores the quantity in default preferences under the category followed by the title,
     * e.g. "2Coffee". Because lines load in file order, the value left there is the last line's.
     * The list is re-sorted, and the new event's index after sorting is returned.
     */
    private int addEvent(Date time, String currTitle, String notes, float quantity, String unit, int category, ArrayList<Float> featuresValues) {

        Event currEvent = new Event(time, currTitle, notes, quantity, unit, category, featuresValues);
        events.add(currEvent);

        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit(); // creates editor

        editor.putFloat(Integer.toString(category) + currTitle, quantity);
        editor.commit();

        sortEventsList();

        return events.indexOf(currEvent);
    }

    /**
     * Position of the title in the category's row, the first match, or -1 when it is missing.
     */
    public int getCurrentTitleIndex(int category, String currTitle) {
        return Arrays.asList(itemsMatrix[category]).indexOf(currTitle);
    }

    /**
     * Creates fresh matrices, then takes each category directory's index from its first character
     * and its name from the third character on; e.g. "3_Mood" gives index 3 and name "Mood". Each
     * item file then adds one entry to every row: its title, its unit with "~" turned back to "/",
     * summable when the flag part contains "true", visibility from visibilityString, and its first
     * line as features.
     */
    private void updateCategoriesAndEventsFromFiles() {
        String catString, currTitle, isSumm, unit, sub;
        int categoryIndex;
        categoryMatrix = new String[numberOfCategories];
        itemsMatrix = new String[numberOfCategories][];
        unitMatrix = new String[numberOfCategories][];
        isSummableMatrix = new Boolean[numberOfCategories][];
        visibilityMatrix = new Boolean[numberOfCategories][];
        featuresMatrix = new String[numberOfCategories][];
        File[] itemFiles;

        File file = new File(path + "/ITEMS");
        File[] files = file.listFiles();
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                catString = f.getName();
                categoryIndex = Integer.decode(catString.substring(0, 1));
                categoryMatrix[categoryIndex] = catString.substring(2);

                // here the subCategories for each category are determined
                itemFiles = f.listFiles();
                Arrays.sort(itemFiles);
                for (File itemFile : itemFiles) {
                    // The title ends at the first underscore, so a title can't hold one; the unit
                    // runs from the second underscore up to ".txt".
                    currTitle = itemFile.getName().substring(0, itemFile.getName().indexOf("_"));

                    sub = itemFile.getName().substring(itemFile.getName().indexOf("_") + 1);
                    isSumm = sub.substring(0, sub.indexOf("_"));
                    sub = sub.substring(sub.indexOf("_") + 1);
                    unit = sub.substring(0, sub.indexOf(".txt"));

                    String features = readFirstLine(itemFile);

                    // Rows grow by copying into a list and back, one element per file, which keeps
                    // all five rows the same length and in the same order.
                    if (itemsMatrix[categoryIndex] != null) {
                        List<String> itemList = new ArrayList<>();
                        java.util.Collections.addAll(itemList, itemsMatrix[categoryIndex]);
                        java.util.Collections.addAll(itemList, new String[]{currTitle});
                        itemsMatrix[categoryIndex] = itemList.toArray(new String[itemList.size()]);

                        List<String> unitList = new ArrayList<>();
                        java.util.Collections.addAll(unitList, unitMatrix[categoryIndex]);
                        java.util.Collections.addAll(unitList, new String[]{unit.replace(slashSubstitute, "/")});
                        unitMatrix[categoryIndex] = unitList.toArray(new String[unitList.size()]);

                        List<Boolean> isSummableList = new ArrayList<>();
                        java.util.Collections.addAll(isSummableList, isSummableMatrix[categoryIndex]);
                        java.util.Collections.addAll(isSummableList, new Boolean[]{isSumm.contains("true")});
                        isSummableMatrix[categoryIndex] = isSummableList.toArray(new Boolean[isSummableList.size()]);

                        List<Boolean> visibilityList = new ArrayList<>();
                        java.util.Collections.addAll(visibilityList, visibilityMatrix[categoryIndex]);
                        java.util.Collections.addAll(visibilityList, new Boolean[]{visibilityString.contains(charSeparator + Integer.toString(categoryIndex) + currTitle + charSeparator)});
                        visibilityMatrix[categoryIndex] = visibilityList.toArray(new Boolean[visibilityList.size()]);

                        List<String> featuresList = new ArrayList<>();
                        java.util.Collections.addAll(featuresList, featuresMatrix[categoryIndex]);
                        java.util.Collections.addAll(featuresList, new String[]{features});
                        featuresMatrix[categoryIndex] = featuresList.toArray(new String[featuresList.size()]);
                    } else {
                        itemsMatrix[categoryIndex] = new String[]{currTitle};

                        isSummableMatrix[categoryIndex] = new Boolean[]{isSumm.contains("true")};
                        unitMatrix[categoryIndex] = new String[]{unit.replace(slashSubstitute, "/")};

                        Boolean visible = visibilityString.contains(charSeparator + Integer.toString(categoryIndex) + currTitle + charSeparator);
                        visibilityMatrix[categoryIndex] = new Boolean[]{visible};

                        featuresMatrix[categoryIndex] = new String[]{features};
                    }

                }
                // A category without items gets empty rows rather than null ones.
                if (itemsMatrix[categoryIndex] == null) {
                    itemsMatrix[categoryIndex] = new String[0];
                    unitMatrix[categoryIndex] = new String[0];
                    isSummableMatrix[categoryIndex] = new Boolean[0];
                    visibilityMatrix[categoryIndex] = new Boolean[0];
                    featuresMatrix[categoryIndex] = new String[0];
                }
            }
        }
    }

    /**
     * Shows a progress dialog, then runs the search on a background thread through
     * AsyncTask.execute. When the search ends, message 0 to the new handler fills and shows the
     * result dialog on the main thread. In "single" mode the item chosen from the list is paired
     * with every other item; any other mode pairs each unordered pair once.
     */
    private void getBestCorrelations(final String mode) {

        final ArrayList<DataModel> dataModels = new ArrayList<>();

        dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.dialog_best_correlations);
        final ListView listView = dialog.findViewById(R.id.list_view);

        String title = getString(R.string.compute_all);
        stopThread = false;
        progressDialog = ProgressDialog.show(getContext(), title, getString(R.string.computation_in_progress), true);

        // Replaces the shared handler. It is created on the main thread, so handleMessage runs
        // there, as does progressRunnable, which posts to whichever handler is current.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {

                    // update data
                    adapter = new CustomAdapter(dataModels, getContext());
                    listView.setAdapter(adapter);

                    // Picking a row shows that pair: getCorrelation recomputes it, then the score
                    // stored in the row is put on the bar and in the description.
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            DataModel dataModel = dataModels.get(position);
                            category1 = dataModel.getCategory1();
                            category2 = dataModel.getCategory2();
                            position1 = dataModel.getPosition1();
                            position2 = dataModel.getPosition2();
                            dialog.dismiss();
                            getCorrelation(category1, itemsMatrix[category1][position1], category2, itemsMatrix[category2][position2]);
                            corrIndex = dataModel.getcorrelation();
                            updateSeekbar(corrIndex);
                            updateCorrelationResults(true);
                        }
                    });

                    // Sorts by magnitude, largest first, so a score of -60 comes before 45.
                    adapter.sort(new Comparator<DataModel>() {
                        @Override
                        public int compare(DataModel o1, DataModel o2) {
                            Float aF = Math.abs(o1.getcorrelation());
                            Float bF = Math.abs(o2.getcorrelation());
                            return bF.compareTo(aF);
                        }
                    });
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    dialog.show();


                }
            }
        };


        Runnable task = new Runnable() {
            @Override
            public void run() {
                // recyclerViewListClickedSubCategory sets these before starting a single search.
                int i1 = selectedCategory;
                int i2 = selectedPosition;

                TextView tv = dialog.findViewById(R.id.title);

                if (mode.compareTo("single") == 0) {
                    Spanned message = Html.fromHtml(getString(R.string.best_correlations_for) + ": <br /><b><font color=\"" + colorArray[i1] + "\">" + itemsMatrix[i1][i2] + "</b></font>");
                    for (int j1 = 0; j1 < numberOfCategories; j1++) {
                        for (int j2 = 0; j2 < itemsMatrix[j1].length; j2++) {
                            // stopThread is set by onBackPressed while the progress dialog shows.
                            // It is reset here and when a search starts, so the next run starts
                            // clean. The "all" loop does not check it.
                            if (stopThread) {
                                stopThread = false;
                                progressDialog.dismiss();
                                return;
                            }
                            // dataSpanOK must run just before computeCorrelation, because it fills
                            // the shared series that computeCorrelation reads.
                            if ((dataSpanOK(i1, i2, j1, j2)) && (i1 != j1 || i2 != j2)) { // exclude autocorrelations
                                corrIndex = computeCorrelation();
                                if (Math.abs(corrIndex) > minimumCorrelation) {
                                    dataModels.add(new DataModel(itemsMatrix[i1][i2], itemsMatrix[j1][j2], corrIndex, colorArray[i1], colorArray[j1], i1, i2, j1, j2));
                                }
                            }

                        }
                    }
                    // With no results, the message says no correlations were found if the item
                    // alone has enough data; otherwise it gives the minimum days and events
                    // needed.
                    if (dataModels.isEmpty()) {
                        if (dataSpanOK(i1, i2, i1, i2))
                            message = Html.fromHtml(getString(R.string.no_correlations_for) + " <br /><b><font color=\"" + colorArray[i1] + "\">" + itemsMatrix[i1][i2] + "</b></font>");
                        else
                            message = Html.fromHtml(getString(R.string.need_more_data) + ":  <b><font color=\"" + colorArray[i1] + "\">" + itemsMatrix[i1][i2] + " <br></b></font> (" + getString(R.string.minimum) + " " + minimumSpan + " " + getString(R.string.days) + " " + getString(R.string.and) + " " + minimumSize + " " + getString(R.string.events) + ")");
                    }
                    tv.setText(message);
                } else {
                    Spanned message = Html.fromHtml(getString(R.string.best_correlations));
                    for (int k1 = 0; k1 < numberOfCategories; k1++) {
                        for (int k2 = 0; k2 < itemsMatrix[k1].length; k2++) {
                            // Starting l1 at k1, and skipping l2 <= k2 within the same category,
                            // visits each unordered pair once. A category with items a, b and c
                            // yields (a,b), (a,c) and (b,c).
                            for (int l1 = k1; l1 < numberOfCategories; l1++) {
                                for (int l2 = 0; l2 < itemsMatrix[l1].length; l2++) {
                                    if (!(l1 == k1 && l2 <= k2)) {
                                        if (dataSpanOK(k1, k2, l1, l2) && (k1 != l1 || k2 != l2)) // exclude autocorrelations
                                        {
                                            corrIndex = computeCorrelation();
                                            if (Math.abs(corrIndex) > minimumCorrelation)
                                                dataModels.add(new DataModel(itemsMatrix[k1][k2], itemsMatrix[l1][l2], corrIndex, colorArray[k1], colorArray[l1], k1, k2, l1, l2));

                                        }
                                    }
                                }
                            }

                        }
                    }
                    if (dataModels.isEmpty()) message = Html.fromHtml(getString(R.string.no_correlations));
                    tv.setText(message);
                }
                // The message is sent before the progress dialog is dismissed, and both calls come
                // from the worker thread.
                handler.sendEmptyMessage(0);
                progressDialog.dismiss();
            }
        };

        AsyncTask.execute(task);
    }

    /**
     * Looks the items up by title. It either computes and shows the score or, when the pair lacks
     * data, shows a score of 0 with a message naming what is missing. Either way the titles and
     * categories are saved so setupSpinners can restore them.
     */
    public void getCorrelation(int category1, String currTitle1, int category2, String currTitle2) {

        int position1 = Arrays.asList(itemsMatrix[category1]).indexOf(currTitle1);
        int position2 = Arrays.asList(itemsMatrix[category2]).indexOf(currTitle2);

        if (dataSpanOK(category1, position1, category2, position2)) {
            corrIndex = computeCorrelation();
            DataModel dataModel = new DataModel(itemsMatrix[category1][position1], itemsMatrix[category2][position2], corrIndex, colorArray[category1], colorArray[category2], category1, position1, category2, position2);
            this.category1 = dataModel.getCategory1();
            this.category2 = dataModel.getCategory2();
            this.position1 = dataModel.getPosition1();
            this.position2 = dataModel.getPosition2();
            this.corrIndex = dataModel.getcorrelation();
            updateSeekbar(corrIndex);
            updateCorrelationResults(true);
        } else {
            this.category1 = category1;
            this.category2 = category2;
            this.position1 = position1;
            this.position2 = position2;
            this.corrIndex = 0F;
            updateSeekbar(corrIndex);
            updateCorrelationResults(false);
        }

        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit(); // creates editor
        editor.putInt("correlations_category_1", category1);
        editor.putInt("correlations_category_2", category2);
        editor.putString("correlations_title_1", currTitle1);
        editor.putString("correlations_title_2", currTitle2);

        editor.commit();

    }

    private void setUpRunnable() {
        // Each tick moves the bar toward the magnitude of corrPercentage by 2% of the remaining
        // gap, but at least 0.25, and reposts itself every 24 ms until it gets there. For a target
        // of 50 the first step is 1.0, and steps shrink to 0.25 near the end. The bar shows only
        // the magnitude.
        progressRunnable = new Runnable() {
            public void run() {
                Float value = Math.signum(corrPercentage) * seekBar.getProgress();
                String bar1valueString = String.format("%.1f", value) + " %";

                SpannableString s = new SpannableString(bar1valueString);
                s.setSpan(new RelativeSizeSpan(1.7f), 0, s.length() - 2, 0);

                seekBar.setProgress(seekBar.getProgressFloat() + Math.max(0.25F, (Math.abs(corrPercentage) - seekBar.getProgressFloat()) * 0.02F));
                if (seekBar.getProgressFloat() < Math.abs(corrPercentage))
                    handler.postDelayed(progressRunnable, 24);

            }
        };
    }

    /**
     * Restarts the animation from 0 after a 500 ms delay.
     */
    public void updateSeekbar(float percentage) {
        corrPercentage = percentage;
        seekBar.setProgress(0);
        handler.postDelayed(progressRunnable, 500);
    }

    /**
     * Fills the shared series for the pair: the days and events of each item, their daily entries,
     * and smoothed curves, which are rolling totals for summable items and a spline otherwise. The
     * window runs from the later first-event day to today. For example, first days 100 and 105
     * fail today at 114, since 114 < 105 + 10, but pass at 115, given three events per item.
     */
    public Boolean dataSpanOK(int category1, int position1, int category2, int position2) {
        entries1.clear();
        entriesAVG1.clear();
        eventsToShow1.clear();

        entries2.clear();
        entriesAVG2.clear();
        eventsToShow2.clear();

        days1.clear();
        days2.clear();

        for (int i = 0; i < events.size(); i++) {

            if (events.get(i).category == category1) {
                if (events.get(i).title.compareTo(itemsMatrix[category1][position1]) == 0) {
                    // events is sorted by date, so each days list is ascending and get(0) is that
                    // item's earliest day.
                    days1.add(getSerialNumber(events.get(i).date));
                    eventsToShow1.add(events.get(i));
                }
            }
            if (events.get(i).category == category2) {
                if (events.get(i).title.compareTo(itemsMatrix[category2][position2]) == 0) {
                    days2.add(getSerialNumber(events.get(i).date));
                    eventsToShow2.add(events.get(i));
                }
            }
        }

        if (isSummableMatrix[category1][position1]) {
            entries1 = getDailyEvents(eventsToShow1, true, true);
            entriesAVG1 = createAvgEntries(entries1, avgPeriod, avgPeriod);
        } else {
            entries1 = getDailyEvents(eventsToShow1, false, true);
            entriesAVG1 = createAvgEntriesSpline(entries1);
        }

        if (isSummableMatrix[category2][position2]) {
            entries2 = getDailyEvents(eventsToShow2, true, true);
            entriesAVG2 = createAvgEntries(entries2, avgPeriod, avgPeriod);
        } else {
            entries2 = getDailyEvents(eventsToShow2, false, true);
            entriesAVG2 = createAvgEntriesSpline(entries2);
        }

        if (!days1.isEmpty() && !days2.isEmpty()) {
            periodStart = Math.max(days1.get(0), days2.get(0)) + additionalSpanDays;
            periodEnd = getSerialNumber(Calendar.getInstance().getTime());
        } else {
            // With no events for one item the window collapses to 0..0, so the span check below
            // fails.
            periodStart = 0;
            periodEnd = 0;

        }

        if (periodEnd >= (periodStart - additionalSpanDays) + minimumSpan && days1.size() >= minimumSize && days2.size() >= minimumSize)
            return true;
        return false;
    }

    /**
     * Builds one BarEntry per day from the earliest event day up to the last one. The last day
     * becomes today when computePeriodeFromEventsLimits is set. Summable items get a 0 entry on
     * days with no events. Non-summable items get the mean of that day's quantities, and days
     * without events are omitted; their last value is repeated on today when the flag is set.
     */
    private ArrayList<BarEntry> getDailyEvents(ArrayList<Event> eventsToShow, Boolean isSummable, Boolean computePeriodeFromEventsLimits) {
        // first starts high and last at 0 so that the scan finds the range; with no events first
        // stays above last and the day loop adds nothing.
        int first = 9999999;
        int last = 0;

        for (int i = 0; i < eventsToShow.size(); i++) {
            if (getSerialNumber(eventsToShow.get(i).date) > last)
                last = getSerialNumber(eventsToShow.get(i).date);
            if (getSerialNumber(eventsToShow.get(i).date) < first)
                first = getSerialNumber(eventsToShow.get(i).date);
        }

        if (computePeriodeFromEventsLimits) last = getSerialNumber(Calendar.getInstance().getTime());

        ArrayList<BarEntry> dayQuantity = new ArrayList<>();
        int dayEvents;
        float daySumQuantity;
        for (int i = first; i <= last; i++) {
            daySumQuantity = 0;
            dayEvents = 0;
            for (int j = 0; j < eventsToShow.size(); j++) {
                if (getSerialNumber(eventsToShow.get(j).date) == i) {
                    daySumQuantity += eventsToShow.get(j).quantity;
                    dayEvents++;
                }
            }

            // For example, summable events of 2 and 3 on day 10 and 4 on day 12, with today as day
            // 13, give 5, 0, 4, 0. Non-summable, the same events give 2.5 on day 10, 4 on day 12,
            // and 4 again on day 13.
            if (isSummable)
                dayQuantity.add(new BarEntry(i, daySumQuantity));
            else {
                if (dayEvents != 0) dayQuantity.add(new BarEntry(i, daySumQuantity / dayEvents));
            }

        }
        if (computePeriodeFromEventsLimits) {
            // Repeats the last non-summable value on today's day so the curve reaches the end of
            // the range. An item without entries has nothing to repeat.
            if (!isSummable && !dayQuantity.isEmpty())
                if (dayQuantity.get(dayQuantity.size() - 1).getX() < last)
                    dayQuantity.add(new BarEntry(last, dayQuantity.get(dayQuantity.size() - 1).getY()));

        }
        return dayQuantity;
    }

    /**
     * Cuts both curves to the window, then tries Pearson's r at each shift and keeps the largest
     * magnitude. The score is 100 r³, which keeps the sign and pulls weak values down: r = 0.8
     * gives 51.2, and r = 0.5 gives 12.5. If either curve's variability is at or below
     * minimumVariability, the score is multiplied by the smaller variability, so 0.05 turns 51.2
     * into 2.56.
     */
    public Float computeCorrelation() {

        PearsonsCorrelation pC = new PearsonsCorrelation();

        Double tempCorrelation, correlationBestSoFar = 0.0;

        // bestShift ends as 1 only when shift 1 gave the largest magnitude. Otherwise it stays -1,
        // including when the unshifted pairing wins; updateCorrelationResults reads only its sign.
        bestShift = -1;

        avg1 = createArray(entriesAVG1, periodStart, periodEnd);
        avg2 = createArray(entriesAVG2, periodStart, periodEnd);

        for (int i = -maxShift; i <= maxShift; i++)
        {
            // Shift i moves avg1 by i and avg2 by -i, a relative offset of 2i days, with each
            // array trimmed to its length minus 2.
            tempCorrelation = pC.correlation(getShifted(avg1, i), getShifted(avg2, -i));
            if (Math.abs(tempCorrelation) > Math.abs(correlationBestSoFar))
            {
                if (i != 0) bestShift = i;
                correlationBestSoFar = tempCorrelation;
            }
        }

        Double vCorr = 100 * (correlationBestSoFar * correlationBestSoFar * correlationBestSoFar);
        double variability1 = computeVariability(avg1);
        double variability2 = computeVariability(avg2);
        if (variability1 > minimumVariability && variability2 > minimumVariability)
            return vCorr.floatValue();
        else return (float) (vCorr.floatValue() * Math.min(variability1, variability2));
    }

    /**
     * One slot per window day. Entries inside the window are copied in list order from slot 0, and
     * slots left over stay 0; a window of 100..104 with entries on 101..103 gives those three
     * values, then 0, 0.
     */
    private double[] createArray(ArrayList<Entry> entries, int periodStart, int periodEnd) {
        double[] newArray = new double[periodEnd - periodStart + 1];
        int counter = 0;
        for (int i = 0; i < entries.size(); i++)
            if (entries.get(i).getX() >= periodStart && entries.get(i).getX() <= periodEnd) {
                newArray[counter] = (entries.get(i).getY());
                counter++;
            }
        return newArray;
    }

    /**
     * Drops one element at each end, offset by shift. For length 5, shift -1 takes elements 0..2,
     * shift 0 takes 1..3, and shift 1 takes 2..4. This holds for shifts of magnitude up to 1,
     * which maxShift keeps.
     */
    private double[] getShifted(double[] array, int shift) {
        double[] newArray = new double[array.length - 2];
        for (int i = 0; i < newArray.length; i++) {
            newArray[i] = array[i + 1 + shift];
        }
        return newArray;
    }

    /**
     * Largest absolute deviation from the mean, divided by 3.5; for example 1, 2, 3 has mean 2 and
     * maximum deviation 1, giving about 0.286.
     */
    private double computeVariability(double[] avgX) {
        float var = 0;
        float sumAverage = 0;
        float max = 0;
        for (int i = 0; i < avgX.length; i++) sumAverage += (float) avgX[i];
        sumAverage = sumAverage / avgX.length;
        for (int i = 0; i < avgX.length; i++) {
            var = Math.abs((float) avgX[i] - sumAverage);
            if (var > max) max = var;
        }
        return max / 3.5F;
    }

    private ArrayList<Integer> getFilledDays(ArrayList<Integer> days, int start, int end) {
        ArrayList<Integer> filledDays = new ArrayList<>();

        boolean filled;
        for (int i = start; i <= end; i++) {
            filled = false;
            for (int j = 0; j < days.size(); j++) {
                if (days.get(j) == i) filled = true;
            }
            filledDays.add((filled ? 1 : 0));
        }
        return filledDays;
    }

    /**
     * Fits a monotone cubic spline through the daily points and samples each whole day from the
     * first x up to, but not including, the last. Points on days 10, 12 and 13 give entries for
     * 10, 11 and 12. A single point is returned as is, and no points give an empty list.
     */
    private ArrayList<Entry> createAvgEntriesSpline(ArrayList<BarEntry> entries) {
        ArrayList<Entry> avgEntries;
        List<Float> xArray = new ArrayList<>();
        List<Float> yArray = new ArrayList<>();
        avgEntries = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            xArray.add(entries.get(i).getX());
            yArray.add(entries.get(i).getY());
        }
        if (xArray.size() > 1) {
            final SplineInterpolator Spline = SplineInterpolator.createMonotoneCubicSpline(xArray, yArray);
            for (int i = (int) entries.get(0).getX(); i < (int) entries.get(entries.size() - 1).getX(); i++) {
                avgEntries.add(new Entry(i, Spline.interpolate(i)));
            }
        } else if (xArray.size() == 1)
            avgEntries.add(new Entry(xArray.get(0), yArray.get(0)));

        return avgEntries;
    }

    /**
     * Each output value is a rolling total over period days: a weighted mean of up to eleven
     * consecutive windows ending at that day, weighted 1, 0.7, 0.49 and so on. The list is then
     * smoothed by filter. period is the smaller of intPeriod and the entry count, and an empty
     * input returns an empty list.
     */
    private ArrayList<Entry> createAvgEntries(ArrayList<BarEntry> entries, int intPeriod, int legendPeriod) {
        int period;
        float newYValue;
        ArrayList<Entry> avgEntries;
        avgEntries = new ArrayList<>();

        period = Math.min(intPeriod, entries.size());

        int startPoint = 0;

        // first point baseline computed out of the first "period" points
        Float minVal = Float.MAX_VALUE;
        // minVal is the smallest prefix mean scaled to intPeriod days; values 4, 1, 1 with
        // intPeriod 7 give 28, 17.5 and 14, so minVal is 14.
        for (int i = 1 + startPoint; i <= period + startPoint; i++) {
            Float tempVal = 0F;
            for (int j = startPoint; j < i; j++) {
                tempVal = tempVal + entries.get(j).getY() / i * intPeriod;
            }
            if (tempVal < minVal) minVal = tempVal;
        }

        for (int i = 0; i < entries.size(); i++) {
            avgEntries.add(new Entry(entries.get(i).getX(), 0));
            if (i >= period) {

                newYValue = 0;
                Float weightSum = 0F;
                Float weight = 1F;
                // Windows end at index, stepping back no more than ten places and never before
                // period - 1, so each window holds period values. At i = 7 with period 7, the
                // windows ending at 7 and at 6 are weighted 1 and 0.7, and the sum is divided by
                // 1.7.
                for (int index = i; index >= i - 10 && index >= period - 1; index--) {
                    for (int j = 0; j < period; j++) {
                        newYValue += entries.get(index - j).getY() * weight;
                    }
                    weightSum = weightSum + weight;
                    weight = weight * 0.7F;
                }

                newYValue = newYValue / weightSum;

                avgEntries.get(i).setY(newYValue);

            } else {
                newYValue = 0;
                Float sum = 0F;
                float eps = 3.0F / period;
                for (int j = 0; j <= i; j++) sum = sum + entries.get(j).getY();
                // For the first period days, a ramp from minVal stands in for the incomplete
                // window. For constant input 1 with period 7, minVal is 7 and every early value
                // comes out as 7, matching the later values.
                newYValue = minVal * (1 + eps / period) - eps + eps * (-minVal * ((i + 1) / (float) period) + sum);
                avgEntries.get(i).setY(newYValue);
            }
        }
        // filter reads the first element, so it runs only on a non-empty list.
        if (avgEntries.size() > 0) return filter(avgEntries, 1.1F);
        else return avgEntries;
    }

    private double[] getSubSet(double[] array, int startPos, int endPos) {
        double subSet[] = new double[endPos - startPos + 1];
        for (int i = 0; i < subSet.length; i++) subSet[i] = array[array.length - subSet.length + i];
        return subSet;
    }

    /**
     * Smooths forward, each step moving 1/eps of the way to the new value (about 91% for eps 1.1),
     * then smooths backward over that result in place and restores the first raw value. For 0, 10:
     * forward gives 0 and 9.09, the last value stays 9.09, and the first is reset to 0. Needs at
     * least one entry.
     */
    public ArrayList<Entry> filter(ArrayList<Entry> data, float eps) {
        ArrayList<Entry> filteredData = new ArrayList<>();
        Float currVal = data.get(0).getY();
        filteredData.add(new Entry(data.get(0).getX(), currVal));
        for (int i = 1; i < data.size(); i++) {
            currVal = currVal + ((data.get(i).getY() - currVal) / eps);
            filteredData.add(new Entry(data.get(i).getX(), currVal));
        }
        ArrayList<Entry> filteredData2 = new ArrayList<>();
        currVal = filteredData.get(filteredData.size() - 1).getY();
        for (int i = data.size() - 2; i >= 0; i--) {
            currVal = currVal + ((filteredData.get(i).getY() - currVal) / eps);
            filteredData.get(i).setY(currVal);
        }
        filteredData.get(0).setY(data.get(0).getY());
        return filteredData;
    }

    private void updateCorrelationResults(boolean hasCorrelation) {
        // Marks only the two shown items, so their category cards are the ones coloured.
        eraseVisibility();
        visibilityAdd(category1, position1);
        visibilityAdd(category2, position2);

        // The flag holds across the four setSelection calls, so listeners that fire during them
        // don't call getCorrelation again.
        dont_recompute = true;

        categorySpinner1.setSelection(category1);
        subCategorySpinner1.setSelection(position1);
        categorySpinner2.setSelection(category2);
        subCategorySpinner2.setSelection(position2);

        dont_recompute = false;

        // replace sub category titles vs -------------
        subCategoryTextView1.setText(itemsMatrix[category1][position1]);
        subCategoryTextView2.setText(itemsMatrix[category2][position2]);
        subCategoryTextView1.setTextColor(colorArrayA[category1]);
        subCategoryTextView2.setTextColor(colorArrayA[category2]);
        vsTextView.setText(getString(R.string.vs));

        String descriptionString1 = "";
        if (hasCorrelation) {
            String descriptionString2 = "";
            String descriptionString3 = "";
            String descriptionString4 = "";

            // Strength by magnitude: above 70 strong, above 30 weak, otherwise none.
            if (Math.abs(corrIndex) > strongCorrelation) descriptionString2 = getString(R.string.strong_correlation_auto);
            else if (Math.abs(corrIndex) > minimumCorrelation) descriptionString2 = getString(R.string.weak_correlation_auto);
            else descriptionString2 = getString(R.string.no_correlation_auto);

            // For scores at or below -30 the placeholders swap, putting the second item into the
            // first slot of the sentence.
            if (corrIndex > -minimumCorrelation) descriptionString3 = replaceSpanned(descriptionString2, "*element1", itemsMatrix[category1][position1], category1, "*element2", itemsMatrix[category2][position2], category2);
            else descriptionString3 = replaceSpanned(descriptionString2, "*element2", itemsMatrix[category1][position1], category1, "*element1", itemsMatrix[category2][position2], category2);

            // The direction sentence is same-direction above 30, opposite below -30, and empty in
            // between.
            if (corrIndex > minimumCorrelation) descriptionString4 = getString(R.string.increase_increase);
            if (corrIndex < -minimumCorrelation) descriptionString4 = getString(R.string.increase_decrease);

            // A positive bestShift swaps the two items in the direction sentence.
            if (bestShift <= 0) descriptionString4 = replaceSpanned(descriptionString4, "*element1", itemsMatrix[category1][position1], category1, "*element2", itemsMatrix[category2][position2], category2);
            else descriptionString4 = replaceSpanned(descriptionString4, "*element2", itemsMatrix[category1][position1], category1, "*element1", itemsMatrix[category2][position2], category2);

            TextView tv = correlationsView.findViewById(R.id.correlation_description);

            Spanned totTemp = Html.fromHtml("<b>" + descriptionString3 + "</b><br><br>" + descriptionString4);
            Spanned minTemp = Html.fromHtml(descriptionString4);

            SpannableStringBuilder ssb = new SpannableStringBuilder(totTemp);
            // fromHtml turns each <br> into a newline, so the span starts two characters before
            // the direction text and shrinks those characters and the text to 70%.
            ssb.setSpan(new RelativeSizeSpan(0.7f), totTemp.length() - minTemp.length() - 2, totTemp.length(), 0);

            tv.setText(ssb);
        } else {
            Spanned message = new SpannedString(descriptionString1);
            // When the pair fails, each item is checked alone to name the one lacking data; if
            // both pass alone, the text stays empty. These calls replace the shared series.
            if (!dataSpanOK(category1, position1, category1, position1))
                message = Html.fromHtml(getString(R.string.need_more_data) + "  <b><font color=\"" + colorArray[category1] + "\">" + itemsMatrix[category1][position1] + " <br></b></font> (" + getString(R.string.minimum) + " " + minimumSpan + " " + getString(R.string.days) + " " + getString(R.string.and) + " " + minimumSize + " " + getString(R.string.events) + ")");
            else if (!dataSpanOK(category2, position2, category2, position2))
                message = Html.fromHtml(getString(R.string.need_more_data) + "  <b><font color=\"" + colorArray[category2] + "\">" + itemsMatrix[category2][position2] + " <br></b></font> (" + getString(R.string.minimum) + " " + minimumSpan + " " + getString(R.string.days) + " " + getString(R.string.and) + " " + minimumSize + " " + getString(R.string.events) + ")");
            TextView tv = correlationsView.findViewById(R.id.correlation_description);
            tv.setText(message);
        }
    }

    /**
     * Replaces each placeholder with the item name in bold and its category colour; the first
     * placeholder is replaced before the second.
     */
    private String replaceSpanned(String original, String string1, String item1, int cat1, String string2, String item2, int cat2) {
        String part1 = "<b><font color=\"" + colorArray[cat1] + "\">" + item1 + "</b></font>";
        original = original.replace(string1, part1);
        String part2 = "<b><font color=\"" + colorArray[cat2] + "\">" + item2 + "</b></font>";
        original = original.replace(string2, part2);
        return original;
    }

    /**
     * Turns a date into a day count using integer arithmetic on the day, month and year, read in
     * the Calendar's default time zone. Consecutive days give consecutive numbers, and this code
     * only compares and subtracts the results.
     */
    public int getSerialNumber(Date date) {
        int SerialNumber;
        int Y;
        int M;
        int D;
        int A;
        int a;
        int b;
        int c;

        Calendar iCal = Calendar.getInstance();
        iCal.setTime(date);
        D = iCal.get(Calendar.DAY_OF_MONTH);
        M = iCal.get(Calendar.MONTH) + 1;
        Y = iCal.get(Calendar.YEAR);

        if ((D == 29) && (M == 2) && (Y == 1900)) return 60;

        A = Y + 4800 + ((M - 14) / 12);
        b = ((1461 * (A)) / 4);
        a = ((M - 2) - (12 * ((M - 14) / 12)));
        a = ((367 * a) / 12);
        b = (b + a);
        c = (((Y + 4900) + ((M - 14) / 12)) / 100);
        c = ((3 * c) / 4);
        SerialNumber = ((D + b) - c);
        return SerialNumber - 2415019 - 32075;
    }

    /**
     * Scales the red, green and blue channels by factor, keeps alpha, and caps each channel at
     * 255; factor 1.2 turns 200 into 240 and 230 into 255.
     */
    public static int manipulateColor(int color, float factor) {
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        return Color.argb(a,
                Math.min(r, 255),
                Math.min(g, 255),
                Math.min(b, 255));
    }

    /**
     * Stores the flag under "go_ask_rate" in default preferences.
     */
    public void setAskForFeedbackOK(Boolean isOk) {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit(); // creates editor
        editor.putBoolean("go_ask_rate", isOk);
        editor.commit();
    }

    public void loadVisibilityString() {

    }
}
