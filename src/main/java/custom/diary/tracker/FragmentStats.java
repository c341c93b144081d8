/*
 * Builds a statistics screen for diary items stored as text files under the app's ITEMS folder. It
 * reads each category folder and item file into a date-sorted event list and into parallel
 * per-category matrices. The user picks one item from six category cards, and the screen draws
 * that item's history as stacked daily bars or as a smoothed curve, with a summary figure above
 * the chart. onCreateView needs a fixed order: the stored visibility string is read before the
 * matrices are rebuilt, and the chart is set up last because updateChart reads the events,
 * matrices and views. Selection, chart mode, date range and visibility are kept in default shared
 * preferences, and x positions are day serials from getSerialNumber that the x-axis formatter
 * turns back into dates.
 */
package custom.diary.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.llollox.androidtoggleswitch.widgets.ToggleSwitch;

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

public class FragmentStats extends Fragment implements RecyclerViewClickListenerSubCategory, OnBackPressed {
    /**
     * App-private files directory; item data is read from its ITEMS subfolder, which holds one
     * subfolder per category.
     */
    private String path;
    public View statsView;
    /**
     * Separates the fields of each data line in an item file, and also brackets each token in
     * visibilityString, e.g. §2Run§ for item Run of category 2.
     */
    public static String charSeparator = "§";
    /**
     * Stands for a slash inside item file names, because a slash cannot appear in a file name;
     * units are turned back to / when they are read.
     */
    public static String slashSubstitute = "~";
    private SimpleDateFormat textDateFormat;
    private RecyclerView rvSubCategory;
    private subCategoryAdapterLite adapterSubCategory;
    private ArrayList<String> subCategories;
    private ImageButton arrow0;
    private ImageButton arrow1;
    private ImageButton arrow2;
    private ImageButton arrow3;
    private ImageButton arrow4;
    private ImageButton arrow5;
    private ImageButton c0;
    private ImageButton c1;
    private ImageButton c2;
    private ImageButton c3;
    private ImageButton c4;
    private ImageButton c5;
    private TextView t0;
    private TextView t1;
    private TextView t2;
    private TextView t3;
    private TextView t4;
    private TextView t5;
    private CardView categoryCard0;
    private CardView categoryCard1;
    private CardView categoryCard2;
    private CardView categoryCard3;
    private CardView categoryCard4;
    private CardView categoryCard5;
    private RelativeLayout categoryCardBottom0;
    private RelativeLayout categoryCardBottom1;
    private RelativeLayout categoryCardBottom2;
    private RelativeLayout categoryCardBottom3;
    private RelativeLayout categoryCardBottom4;
    private RelativeLayout categoryCardBottom5;
    private CardView textArrowCard0;
    private CardView textArrowCard1;
    private CardView textArrowCard2;
    private CardView textArrowCard3;
    private CardView textArrowCard4;
    private CardView textArrowCard5;
    /**
     * One row per category and one flag per item, in itemsMatrix order; true marks an item shown
     * in the chart. The whole matrix is rebuilt from visibilityString each time the folders are
     * read.
     */
    private Boolean [][] visibilityMatrix;
    /**
     * Stored under the key stats_string; it is the concatenation of one §<category><item>§ token
     * per visible item.
     */
    private String visibilityString = "";

    private ArrayList<Event> events;
    /**
     * Window length in days for the rolling totals of summable items, passed to createAvgEntries.
     */
    private int avgPeriod = 7;
    private InputFilter fileNameInputFilter;
    /**
     * Number of days shown back from today, taken from the graph_window resource array by spinner
     * position; -1 means the axis starts at the first bar instead.
     */
    private int showDateRange;

    private ArrayList<BarEntry> entries;
    private ArrayList<Entry> entriesAVG;
    private CombinedChart mChart;

    /**
     * Index of the category whose item list is open, or -1 when none is open;
     * forceUpdateVisibilityIcons, onBackPressed and the item click handler all read it.
     */
    private int categoryOpened = -1;

    private Context context;
    private int[] colorArrayA;
    private int[] colorArrayB;

    private ArrayList<Event> eventsToShow;

    /**
     * The item that updateChart draws. selectedTitle is matched against event titles, while
     * selectedCategory and selectedPosition index the unit, summable and colour arrays; all three
     * are restored from preferences in setUpChart.
     */
    private String selectedTitle;
    private int selectedCategory;
    private int selectedPosition;
    private TextView selectedTitleTextView;

    private ToggleSwitch toggleSwitch;

    private int numberOfCategories = 6;
    /**
     * These per-category arrays are parallel: for category c and item j, itemsMatrix, unitMatrix,
     * isSummableMatrix, visibilityMatrix and featuresMatrix at [c][j] describe the same item file.
     * updateCategoriesAndEventsFromFiles replaces all of them together, so the initial arrays here
     * only last until the first load.
     */
    String itemsMatrix [][] = new String[numberOfCategories][];
    String unitMatrix [][] = new String[numberOfCategories][];
    private Boolean [][] isSummableMatrix;
    String categoryMatrix [] = new String[numberOfCategories];
    private StringBuilder sb;
    /**
     * 0 draws stacked daily bars and 1 draws the averaged curve with a gradient fill; stored as
     * chart_mode.
     */
    private int chartMode = 0;
    /**
     * Two hash values set by updateItemCheck and compared in updateItems to decide whether to
     * reload.
     */
    private int[] itemCheck = new int[2];
    /**
     * Average daily duration, in minutes, at or above which time-type items are charted in hours
     * instead of minutes.
     */
    private Float maxMinutesTotal = 120f;
    /**
     * Written by getDailyEvents for time-type items and read later by the left-axis formatter and
     * by the text above the chart, so both follow the most recently computed time-type item.
     */
    private String unityMode = "min";

    /**
     * For each item, the first line of its file, which lists the feature names used as bar stack
     * labels.
     */
    private String [][] featuresMatrix = new String [numberOfCategories][];

    private TextView statsTextView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        statsView = inflater.inflate(R.layout.fragment_stats, container, false);

        // loadEventsFromFile parses the date field of each data line with this pattern, so a line
        // written in another pattern fails to parse and is left out.
        textDateFormat = new SimpleDateFormat("dd MMM yyyy - HH:mm");

        path = getContext().getFilesDir().getPath();

        /***********************************************************************************************************************************************/
        // INITIALIZE COLORS
        context = getContext();
        // colorArrayA holds each category's main colour and colorArrayB its second shade, both
        // indexed by category number 0 to 5.
        colorArrayA = new int[]{ContextCompat.getColor(context, R.color.c0A),
                ContextCompat.getColor(context, R.color.c1A),
                ContextCompat.getColor(context, R.color.c2A),
                ContextCompat.getColor(context, R.color.c3A),
                ContextCompat.getColor(context, R.color.c4A),
                ContextCompat.getColor(context, R.color.c5A)};
        colorArrayB = new int[]{ContextCompat.getColor(context, R.color.c0B),
                ContextCompat.getColor(context, R.color.c1B),
                ContextCompat.getColor(context, R.color.c2B),
                ContextCompat.getColor(context, R.color.c3B),
                ContextCompat.getColor(context, R.color.c4B),
                ContextCompat.getColor(context, R.color.c5B)};

        // Runs before the matrices are built, because updateCategoriesAndEventsFromFiles derives
        // visibilityMatrix from this string.
        loadVisibilityString();

        setupInputFilter();
        setupCategoryButtons();
        // Creates the events list that loadItems fills. The adapter built here is given
        // visibilityMatrix before it is first assigned, and openCategoryRecyclerView replaces it
        // with an adapter that holds the current matrix.
        setupRecyclerViews();
        setUpViewGeneral();

        // Builds the category names and item matrices from the folder tree; loadItems below walks
        // the same tree again to read the events.
        updateCategoriesAndEventsFromFiles();

        loadItems();

        forceUpdateVisibilityIcons();

        // Runs last because it restores the saved selection and calls updateChart, which needs the
        // views, the events and the matrices prepared above.
        setUpChart();

        return statsView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // In a view pager a fragment can be resumed while hidden; when it becomes visible while
        // already resumed, onResume is run again so that the refresh happens.
        if(isVisibleToUser && isResumed()){
            onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the refresh and the tip while this page is not the one on screen.
        if(!getUserVisibleHint()){
            return;
        }

        updateItems();
        MainActivity.showTip(getContext());
    }

    private void updateItems() {
        // itemCheck is recomputed from the current lists first; when it does not equal
        // FragmentCalendar's check array, every file is reread and the chart redrawn.
        updateItemCheck();
        if(!itemCheck.equals(FragmentCalendar.itemCheck)){
            updateCategoriesAndEventsFromFiles();
            loadItems();
            updateChart();
        }
    }

    private void updateItemCheck() {
        // The four matrix hash codes are added as ints, so the sum can wrap around without any
        // error.
        itemCheck[0] = events.hashCode();
        itemCheck[1] = itemsMatrix.hashCode()+categoryMatrix.hashCode()+isSummableMatrix.hashCode()+unitMatrix.hashCode();
    }

    @Override
    public Boolean onBackPressed() {   // false when an open category list was closed, true otherwise
        // Closing also repaints every category card through closeCategoryRecyclerView.
        if (categoryOpened!=-1) {
            closeCategoryRecyclerView();
            return false;
        }
        return true;
    }

    public void visibilityAdd(int category, int itemPosition){
        // Appends the item's token and sets its flag; adding the same item twice appends the token
        // twice. The commit is synchronous, so updateCategoriesAndEventsFromFiles rebuilds the
        // same flags from the stored string after a restart.
        sb = new StringBuilder();
        sb.append(visibilityString).append(charSeparator+Integer.toString(category)+itemsMatrix[category][itemPosition]+charSeparator);
        visibilityString = sb.toString();
        visibilityMatrix[category][itemPosition]=true;
        forceUpdateVisibilityIcons();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        editor.putString("stats_string", visibilityString);
        editor.commit();
    }

    public void visibilityRemove(int category, int itemPosition){
        // Builds the same token as visibilityAdd; String.replace removes every copy of it, so
        // duplicates left by repeated adds all disappear together.
        String snippet = charSeparator+Integer.toString(category)+itemsMatrix[category][itemPosition]+charSeparator;
        visibilityString.indexOf(snippet);
        visibilityString = visibilityString.replace(snippet, "");
        visibilityMatrix[category][itemPosition]=false;
        forceUpdateVisibilityIcons();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        editor.putString("stats_string", visibilityString);
        editor.commit();
    }

    /**
     * isAnyVisible becomes true when any item of the category is visible, not all of them. Such a
     * category is painted in its full colours.
     */
    public void forceUpdateVisibilityIcons(){

        // Each row of visibilityMatrix must be non-null for categories 0 to 5;
        // updateCategoriesAndEventsFromFiles sets a row only for categories that have a folder.
        Boolean isAnyVisible;

        for(int i=0; i<numberOfCategories; i++){
            isAnyVisible = false;
            for(int j=0; j<visibilityMatrix[i].length; j++){
                isAnyVisible = isAnyVisible || visibilityMatrix[i][j];
            }

            // Marks each category icon selected when any of its items is shown.
            if(i==0) c0.setSelected(isAnyVisible);
            if(i==1) c1.setSelected(isAnyVisible);
            if(i==2) c2.setSelected(isAnyVisible);
            if(i==3) c3.setSelected(isAnyVisible);
            if(i==4) c4.setSelected(isAnyVisible);
            if(i==5) c5.setSelected(isAnyVisible);


            // Shown categories get the second shade on the bottom strip, the main colour on the
            // card, a white arrow and white name text.
            if(isAnyVisible){
                if(i==0) categoryCardBottom0.setBackgroundColor(colorArrayB[i]);
                if(i==1) categoryCardBottom1.setBackgroundColor(colorArrayB[i]);
                if(i==2) categoryCardBottom2.setBackgroundColor(colorArrayB[i]);
                if(i==3) categoryCardBottom3.setBackgroundColor(colorArrayB[i]);
                if(i==4) categoryCardBottom4.setBackgroundColor(colorArrayB[i]);
                if(i==5) categoryCardBottom5.setBackgroundColor(colorArrayB[i]);

                if(i==0) categoryCard0.setCardBackgroundColor(colorArrayA[i]);
                if(i==1) categoryCard1.setCardBackgroundColor(colorArrayA[i]);
                if(i==2) categoryCard2.setCardBackgroundColor(colorArrayA[i]);
                if(i==3) categoryCard3.setCardBackgroundColor(colorArrayA[i]);
                if(i==4) categoryCard4.setCardBackgroundColor(colorArrayA[i]);
                if(i==5) categoryCard5.setCardBackgroundColor(colorArrayA[i]);


                if(i==0) arrow0.setImageResource(R.drawable.arrow_white);
                if(i==1) arrow1.setImageResource(R.drawable.arrow_white);
                if(i==2) arrow2.setImageResource(R.drawable.arrow_white);
                if(i==3) arrow3.setImageResource(R.drawable.arrow_white);
                if(i==4) arrow4.setImageResource(R.drawable.arrow_white);
                if(i==5) arrow5.setImageResource(R.drawable.arrow_white);

                if(i==0) t0.setTextColor(ContextCompat.getColor(getContext(), R.color.white0));
                if(i==1) t1.setTextColor(ContextCompat.getColor(getContext(), R.color.white0));
                if(i==2) t2.setTextColor(ContextCompat.getColor(getContext(), R.color.white0));
                if(i==3) t3.setTextColor(ContextCompat.getColor(getContext(), R.color.white0));
                if(i==4) t4.setTextColor(ContextCompat.getColor(getContext(), R.color.white0));
                if(i==5) t5.setTextColor(ContextCompat.getColor(getContext(), R.color.white0));

            }
            else{

                // Hidden categories get the closed bottom colour, which the next block replaces
                // with the opened colour for the category whose item list is open.
                if(i==0) categoryCardBottom0.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_closed_bottom));
                if(i==1) categoryCardBottom1.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_closed_bottom));
                if(i==2) categoryCardBottom2.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_closed_bottom));
                if(i==3) categoryCardBottom3.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_closed_bottom));
                if(i==4) categoryCardBottom4.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_closed_bottom));
                if(i==5) categoryCardBottom5.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_closed_bottom));

                if(categoryOpened==0&&i==0) categoryCardBottom0.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_opened));
                if(categoryOpened==1&&i==1) categoryCardBottom1.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_opened));
                if(categoryOpened==2&&i==2) categoryCardBottom2.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_opened));
                if(categoryOpened==3&&i==3) categoryCardBottom3.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_opened));
                if(categoryOpened==4&&i==4) categoryCardBottom4.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_opened));
                if(categoryOpened==5&&i==5) categoryCardBottom5.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_opened));


                // The card itself keeps the category's main colour in both states; only the bottom
                // strip, the arrow image and the text colour change.
                if(i==0) categoryCard0.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.c0A));
                if(i==1) categoryCard1.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.c1A));
                if(i==2) categoryCard2.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.c2A));
                if(i==3) categoryCard3.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.c3A));
                if(i==4) categoryCard4.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.c4A));
                if(i==5) categoryCard5.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.c5A));

                if(i==0) arrow0.setImageResource(R.drawable.arrow0);
                if(i==1) arrow1.setImageResource(R.drawable.arrow1);
                if(i==2) arrow2.setImageResource(R.drawable.arrow2);
                if(i==3) arrow3.setImageResource(R.drawable.arrow3);
                if(i==4) arrow4.setImageResource(R.drawable.arrow4);
                if(i==5) arrow5.setImageResource(R.drawable.arrow5);

                if(i==0) t0.setTextColor(ContextCompat.getColor(getContext(), R.color.category_card_text_color));
                if(i==1) t1.setTextColor(ContextCompat.getColor(getContext(), R.color.category_card_text_color));
                if(i==2) t2.setTextColor(ContextCompat.getColor(getContext(), R.color.category_card_text_color));
                if(i==3) t3.setTextColor(ContextCompat.getColor(getContext(), R.color.category_card_text_color));
                if(i==4) t4.setTextColor(ContextCompat.getColor(getContext(), R.color.category_card_text_color));
                if(i==5) t5.setTextColor(ContextCompat.getColor(getContext(), R.color.category_card_text_color));

            }
        }
    }

    @Override
    public void recyclerViewListClickedSubCategory(View v, int position) {
        // Only clicks on rows tagged ADD, with a position inside the open category's item count,
        // select an item. categoryOpened must not be -1 here, because it indexes itemsMatrix.
        if(v.getTag().toString().compareTo("ADD")==0&&position<itemsMatrix[categoryOpened].length) {  // if edited element is add
            int lastSelectedCategory = categoryOpened;
            // Clears every flag so that exactly one item is shown. eraseVisibility changes memory
            // only, and the commit inside visibilityAdd then stores a string holding just the new
            // token.
            eraseVisibility();
            visibilityAdd(categoryOpened, position);
            selectedCategory = categoryOpened;
            selectedTitle = itemsMatrix[categoryOpened][position];
            selectedPosition = position;

            // Saved so that setUpChart can restore the same item the next time the screen is
            // created.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            editor.putInt("selected_stats_category", selectedCategory);
            editor.putString("selected_stats_title", selectedTitle);
            editor.putInt("selected_stats_position", selectedPosition);
            editor.commit();
            // The list closes before the redraw, which also repaints the cards with the new flags.
            closeCategoryRecyclerView();
            updateChart();
        }
    }

    private void eraseVisibility() {
        // Leaves the stored preference and the card colours untouched; the caller repaints and
        // saves afterwards.
        visibilityString="";
        for(int i=0; i<visibilityMatrix.length; i++){
            for(int j=0; j<visibilityMatrix[i].length; j++){
                visibilityMatrix[i][j]=false;
            }
        }
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // toggleSoftInput switches the keyboard's state, so a call while it is already showing
            // hides it.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // HIDE_IMPLICIT_ONLY hides the keyboard only when it was not explicitly requested to
            // be shown.
            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
        }
    }

    private void setupRecyclerViews() {
        // Internal elements
        events = new ArrayList<>();

        // SubCategory
        rvSubCategory = statsView.findViewById(R.id.rv_sub_category_expandable);
        // Row count changes do not resize the list, so the layout is not remeasured when rows are
        // swapped.
        rvSubCategory.setHasFixedSize(true);
        rvSubCategory.setLayoutManager(new LinearLayoutManager(getContext()));
        subCategories = new ArrayList<>();
        adapterSubCategory = new subCategoryAdapterLite(subCategories, getContext(), this, 0, visibilityMatrix);
        rvSubCategory.setAdapter(adapterSubCategory);
    }

    public void loadVisibilityString() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A missing key gives an empty string, which means no item is visible.
        visibilityString = prefs.getString("stats_string", "");
    }


    public void setupInputFilter() {
        // Keeps only letters, digits and space characters, so the underscore and slash that
        // separate parts of item file names are dropped. Example: a/b_c becomes abc.
        fileNameInputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source instanceof SpannableStringBuilder) {
                    SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder) source;
                    // An editable source is trimmed in place, walking backwards so that each
                    // delete does not shift the characters still to be checked.
                    for (int i = end - 1; i >= start; i--) {
                        char currentChar = source.charAt(i);
                        if (!Character.isLetterOrDigit(currentChar) && !Character.isSpaceChar(currentChar)) {
                            sourceAsSpannableBuilder.delete(i, i + 1);
                        }
                    }
                    return source;
                } else {
                    // Any other source is copied into a new string without the rejected
                    // characters, and that string replaces the input.
                    StringBuilder filteredStringBuilder = new StringBuilder();
                    for (int i = start; i < end; i++) {
                        char currentChar = source.charAt(i);
                        if (Character.isLetterOrDigit(currentChar) || Character.isSpaceChar(currentChar)) {
                            filteredStringBuilder.append(currentChar);
                        }
                    }
                    return filteredStringBuilder.toString();
                }
            }
        };
    }

    private void setupCategoryButtons() {
        c0 = statsView.findViewById(R.id.category_icon_0);
        // Each category has an icon, a name text, an arrow, a card and a bottom strip. The icon,
        // strip, text card and arrow all share that category's open/close listener, and the
        // numeric tags equal the category index.
        c0.setTag(0);
        c0.setOnClickListener(OpenSubcategoriesClickListener0);
        c1 = statsView.findViewById(R.id.category_icon_1);
        c1.setTag(1);
        c1.setOnClickListener(OpenSubcategoriesClickListener1);
        c2 = statsView.findViewById(R.id.category_icon_2);
        c2.setTag(2);
        c2.setOnClickListener(OpenSubcategoriesClickListener2);
        c3 = statsView.findViewById(R.id.category_icon_3);
        c3.setTag(3);
        c3.setOnClickListener(OpenSubcategoriesClickListener3);
        c4 = statsView.findViewById(R.id.category_icon_4);
        c4.setTag(4);
        c4.setOnClickListener(OpenSubcategoriesClickListener4);
        c5 = statsView.findViewById(R.id.category_icon_5);
        c5.setTag(5);
        c5.setOnClickListener(OpenSubcategoriesClickListener5);

        t0 = statsView.findViewById(R.id.category_name_0);
        arrow0 = statsView.findViewById(R.id.arrow_down_imagebutton_0);
        textArrowCard0 = statsView.findViewById(R.id.text_arrow_category_card_0);
        categoryCard0 = statsView.findViewById(R.id.category_card_0);
        categoryCard0.setTag(0);
        categoryCardBottom0 = statsView.findViewById(R.id.category_card_bottom_layout_0);
        categoryCardBottom0.setOnClickListener(OpenSubcategoriesClickListener0);
        textArrowCard0.setOnClickListener(OpenSubcategoriesClickListener0);
        arrow0.setOnClickListener(OpenSubcategoriesClickListener0);

        t1 = statsView.findViewById(R.id.category_name_1);
        arrow1 = statsView.findViewById(R.id.arrow_down_imagebutton_1);
        textArrowCard1 = statsView.findViewById(R.id.text_arrow_category_card_1);
        categoryCard1 = statsView.findViewById(R.id.category_card_1);
        categoryCard1.setTag(1);
        categoryCardBottom1 = statsView.findViewById(R.id.category_card_bottom_layout_1);
        categoryCardBottom1.setOnClickListener(OpenSubcategoriesClickListener1);
        textArrowCard1.setOnClickListener(OpenSubcategoriesClickListener1);
        arrow1.setOnClickListener(OpenSubcategoriesClickListener1);

        t2 = statsView.findViewById(R.id.category_name_2);
        arrow2 = statsView.findViewById(R.id.arrow_down_imagebutton_2);
        textArrowCard2 = statsView.findViewById(R.id.text_arrow_category_card_2);
        categoryCard2 = statsView.findViewById(R.id.category_card_2);
        categoryCard2.setTag(2);
        categoryCardBottom2 = statsView.findViewById(R.id.category_card_bottom_layout_2);
        categoryCardBottom2.setOnClickListener(OpenSubcategoriesClickListener2);
        textArrowCard2.setOnClickListener(OpenSubcategoriesClickListener2);
        arrow2.setOnClickListener(OpenSubcategoriesClickListener2);

        t3 = statsView.findViewById(R.id.category_name_3);
        arrow3 = statsView.findViewById(R.id.arrow_down_imagebutton_3);
        textArrowCard3 = statsView.findViewById(R.id.text_arrow_category_card_3);
        categoryCard3 = statsView.findViewById(R.id.category_card_3);
        categoryCard3.setTag(3);
        categoryCardBottom3 = statsView.findViewById(R.id.category_card_bottom_layout_3);
        categoryCardBottom3.setOnClickListener(OpenSubcategoriesClickListener3);
        textArrowCard3.setOnClickListener(OpenSubcategoriesClickListener3);
        arrow3.setOnClickListener(OpenSubcategoriesClickListener3);

        t4 = statsView.findViewById(R.id.category_name_4);
        arrow4 = statsView.findViewById(R.id.arrow_down_imagebutton_4);
        textArrowCard4 = statsView.findViewById(R.id.text_arrow_category_card_4);
        categoryCard4 = statsView.findViewById(R.id.category_card_4);
        categoryCard4.setTag(4);
        categoryCardBottom4 = statsView.findViewById(R.id.category_card_bottom_layout_4);
        categoryCardBottom4.setOnClickListener(OpenSubcategoriesClickListener4);
        textArrowCard4.setOnClickListener(OpenSubcategoriesClickListener4);
        arrow4.setOnClickListener(OpenSubcategoriesClickListener4);

        t5 = statsView.findViewById(R.id.category_name_5);
        arrow5 = statsView.findViewById(R.id.arrow_down_imagebutton_5);
        textArrowCard5 = statsView.findViewById(R.id.text_arrow_category_card_5);
        categoryCard5 = statsView.findViewById(R.id.category_card_5);
        categoryCard5.setTag(5);
        categoryCardBottom5 = statsView.findViewById(R.id.category_card_bottom_layout_5);
        categoryCardBottom5.setOnClickListener(OpenSubcategoriesClickListener5);
        textArrowCard5.setOnClickListener(OpenSubcategoriesClickListener5);
        arrow5.setOnClickListener(OpenSubcategoriesClickListener5);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // compute the correct card width
        float marginLeft = 1f;
        // Splits the screen width among the six cards after 12 dp of small margins and ten
        // horizontal card margins. Example: a 1080 px screen at 3 px per dp with a 12 px card
        // margin gives (1080 − 36 − 120) / 6 = 154, so each strip is at least 153 px wide.
        marginLeft = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginLeft, getResources().getDisplayMetrics());
        float marginAll = marginLeft*12+getResources().getDimension(R.dimen.card_margin_horizontal)*10;
        int maxCardWidth = (int) ((width-marginAll)/numberOfCategories);
        int width2 = maxCardWidth-1;

        categoryCardBottom0.setMinimumWidth(width2);
        categoryCardBottom1.setMinimumWidth(width2);
        categoryCardBottom2.setMinimumWidth(width2);
        categoryCardBottom3.setMinimumWidth(width2);
        categoryCardBottom4.setMinimumWidth(width2);
        categoryCardBottom5.setMinimumWidth(width2);
    }

    /**
     * The name text is empty while the category is closed, because openCategoryRecyclerView sets
     * only the opened category's name and closeCategoryRecyclerView clears all six; a tap
     * therefore opens a closed card and closes an open one. A category whose name is empty reopens
     * on every tap instead of closing.
     */
    private View.OnClickListener OpenSubcategoriesClickListener0 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(t0.getText().toString().compareTo("")==0){
                openCategoryRecyclerView(0);
            }
            else{
                closeCategoryRecyclerView();
            }
        }
    };

    /**
     * Same toggle as category 0, keyed on t1 and category 1.
     */
    private View.OnClickListener OpenSubcategoriesClickListener1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(t1.getText().toString().compareTo("")==0){
                openCategoryRecyclerView(1);
            }
            else{
                closeCategoryRecyclerView();
            }
        }
    };

    private View.OnClickListener OpenSubcategoriesClickListener2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(t2.getText().toString().compareTo("")==0){
                openCategoryRecyclerView(2);
            }
            else{
                closeCategoryRecyclerView();
            }
        }
    };

    private View.OnClickListener OpenSubcategoriesClickListener3 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(t3.getText().toString().compareTo("")==0){
                openCategoryRecyclerView(3);
            }
            else{
                closeCategoryRecyclerView();
            }
        }
    };

    private View.OnClickListener OpenSubcategoriesClickListener4 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(t4.getText().toString().compareTo("")==0){
                openCategoryRecyclerView(4);
            }
            else{
                closeCategoryRecyclerView();
            }
        }
    };

    private View.OnClickListener OpenSubcategoriesClickListener5 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(t5.getText().toString().compareTo("")==0){
                openCategoryRecyclerView(5);
            }
            else{
                closeCategoryRecyclerView();
            }
        }
    };

    /**
     * Returns all six cards to the closed state: list hidden and emptied, no name texts, arrows
     * visible, colours repainted. It can be called when nothing is open; it then only repaints.
     */
    private void closeCategoryRecyclerView() {
        categoryOpened = -1;

        rvSubCategory.setVisibility(View.GONE);
        subCategories.clear();
        adapterSubCategory.notifyDataSetChanged();

        // The cleared names are what the click listeners read as the closed state.
        if(t0.getText().toString().compareTo("")!=0) t0.setText("");
        if(t1.getText().toString().compareTo("")!=0) t1.setText("");
        if(t2.getText().toString().compareTo("")!=0) t2.setText("");
        if(t3.getText().toString().compareTo("")!=0) t3.setText("");
        if(t4.getText().toString().compareTo("")!=0) t4.setText("");
        if(t5.getText().toString().compareTo("")!=0) t5.setText("");

        arrow0.setVisibility(View.VISIBLE);
        arrow1.setVisibility(View.VISIBLE);
        arrow2.setVisibility(View.VISIBLE);
        arrow3.setVisibility(View.VISIBLE);
        arrow4.setVisibility(View.VISIBLE);
        arrow5.setVisibility(View.VISIBLE);

        forceUpdateVisibilityIcons();
    }

    private void openCategoryRecyclerView(int category) {
        // Closing first keeps at most one category's list and name on screen at a time.
        closeCategoryRecyclerView();
        categoryOpened = category;
        rvSubCategory.setVisibility(View.VISIBLE);
        subCategories.clear();
        // The item names are copied into the list, so later changes to itemsMatrix reach the list
        // only when it is opened again.
        subCategories.addAll(Arrays.asList(itemsMatrix[category]));
        // A fresh adapter is built with the category index and the current visibilityMatrix,
        // because updateCategoriesAndEventsFromFiles replaces that matrix object on each reload.
        adapterSubCategory = new subCategoryAdapterLite(subCategories, getContext(), this, category, visibilityMatrix);
        rvSubCategory.setAdapter(adapterSubCategory);
        adapterSubCategory.notifyDataSetChanged();

        // The opened card shows the category name in place of its arrow.
        if(category==0){
            t0.setText(categoryMatrix[category]);
            arrow0.setVisibility(View.GONE);
        }
        else if(category==1){
            t1.setText(categoryMatrix[category]);
            arrow1.setVisibility(View.GONE);
        }
        else if(category==2){
            t2.setText(categoryMatrix[category]);
            arrow2.setVisibility(View.GONE);
        }
        else if(category==3){
            t3.setText(categoryMatrix[category]);
            arrow3.setVisibility(View.GONE);
        }
        else if(category==4){
            t4.setText(categoryMatrix[category]);
            arrow4.setVisibility(View.GONE);
        }
        else if(category==5){
            t5.setText(categoryMatrix[category]);
            arrow5.setVisibility(View.GONE);
        }

        forceUpdateVisibilityIcons();
    }

    private void loadItems() {
        // Load event
        events.clear();

        updateCategoriesAndEventsFromFiles();

        // Folders under ITEMS are read in name order, and files inside each folder in name order
        // too; each folder name starts with its category digit, e.g. 3_Sport gives category 3.
        File directory = new File(path+"/ITEMS");
        File[] files = directory.listFiles();
        Arrays.sort(files);
        for (File dir : files) {
            if (dir.isDirectory()) {
                File[] subfiles = dir.listFiles();
                Arrays.sort(subfiles);
                String name = dir.getName();
                // Integer.decode sees only the first character, so category indexes are single
                // digits; a folder whose name starts with anything else throws
                // NumberFormatException, which this method does not catch.
                int categoryName_INT = Integer.decode(name.substring(0, 1));
                for (File file : subfiles) {
                    loadEventsFromFile(file.getPath(), categoryName_INT);
                }
            }
        }

        sortEventsList();
    }

    private void sortEventsList() {
        Collections.sort(events, new CustomComparator());
    }

    public class CustomComparator implements Comparator<Event> {
        @Override
        public int compare(Event o1, Event o2) {
            // Orders events by date, earliest first; Collections.sort is stable, so events with
            // equal dates keep their insertion order.
            return o1.date.compareTo(o2.date);
        }
    }

    /**
     * Reads one item file. The first line holds the feature names and is skipped. Each following
     * line with a separator is parsed as date§quantity§feature values§notes. Lines without a
     * separator are ignored. A line that does not parse is only logged and left out.
     */
    private void loadEventsFromFile(String fileName, int categoryIndex) {
        Date date;
        String notes;
        float quantity;
        String itemName;
        String inputString;
        String featureString;

        File file = new File(fileName);
        try {
            if(file.exists()) {
                FileInputStream is = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String unit = "";
                // This first read consumes the feature-name header line; the loop then reads the
                // data lines after it.
                String line = reader.readLine();
                while(line!=null){
                    line = reader.readLine();
                    if(line==null) break;
                    // Lines without the separator, such as blank ones, are skipped before any
                    // parsing is tried.
                    if(line.contains(charSeparator)==false) continue;
                    // A line that does not parse is left out, and the lines after it still load.
                    try {
                        // The first three fields are each cut at the next separator, and the notes
                        // are the whole rest of the line, so the notes may themselves contain the
                        // separator.
                        inputString = line.substring(0, line.indexOf(charSeparator));
                        date = textDateFormat.parse(inputString);
                        line = line.substring(line.indexOf(charSeparator)+1);
                        inputString = line.substring(0, line.indexOf(charSeparator));
                        // A quantity that Float.parseFloat rejects throws here, and the inner
                        // catch drops only this line.
                        quantity = Float.parseFloat(inputString);
                        line = line.substring(line.indexOf(charSeparator)+1);
                        featureString = line.substring(0, line.indexOf(charSeparator));
                        line = line.substring(line.indexOf(charSeparator)+1);
                        notes = line.substring(0);
                        // Item files are named <item>_<summable flag>_<unit>.txt: the item name is
                        // taken before the first underscore and the unit between the second
                        // underscore and .txt. Example: Water_true_l~day.txt gives item Water and
                        // unit l/day.
                        itemName = file.getName().substring(0, file.getName().indexOf("_"));
                        file.getName().substring(file.getName().indexOf("_")+1).substring(0, file.getName().substring(file.getName().indexOf("_")+1).indexOf("_"));
                        unit = file.getName().substring(file.getName().indexOf("_")+1).substring(file.getName().substring(file.getName().indexOf("_")+1).indexOf("_")+1).substring(0, file.getName().substring(file.getName().indexOf("_")+1).substring(file.getName().substring(file.getName().indexOf("_")+1).indexOf("_")+1).indexOf(".txt")).replace(slashSubstitute, "/");
                        // The item name from the file name becomes the event title, and the last
                        // field of the line becomes its notes.
                        addEvent(date, itemName, notes, quantity, unit, categoryIndex, lineToFeatureValues(featureString));
                    } catch (Exception e) {
                        Log.d("log", e.toString());
                    }
                }
                reader.close();
            }
            else{
                Log.d("log", "file does not exist");
            }
        }
        catch(Exception e){
            Log.d("log", e.toString());
        }
    }

    /**
     * Returns the first line, which is the feature-name header of an item file, or null when the
     * file is missing, empty or unreadable; the caller stores the result in featuresMatrix as it
     * is, null included.
     */
    public String readFirstLine(File file) {
        String description = null;
        try {
            if(file.exists()) {
                FileInputStream is = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                description = reader.readLine();
                reader.close();
            }
            else{
                Log.d("log", "file does not exist");
            }
        }
        catch(Exception e){
            Log.d("log", e.toString());
        }
        return description;
    }

    /**
     * Joins feature names, each followed by the features separator, leaving out the add-new row
     * label. A null list gives FragmentCalendar.emptyInitString, and an empty list gives an empty
     * string.
     */
    private String featuresToLine(ArrayList<String> featureItems) {
        String line = "";
        if(featureItems==null){
            line = FragmentCalendar.emptyInitString;
        }
        else {
            for (String item : featureItems) {
                if (item.compareTo(getString(R.string.add_new)) != 0)
                    line = line + item + FragmentCalendar.charSeparatorFeatures;
            }
        }
        return line;
    }

    /**
     * Same layout for numbers: each value is written with Float.toString and followed by the
     * separator, which is the form lineToFeatureValues reads back.
     */
    private String featureValuesToLine(ArrayList<Float> featureValues) {
        String line = "";
        if(featureValues==null){
            line = FragmentCalendar.emptyInitString;
        }
        else {
            for (Float item : featureValues) {
                line = line + Float.toString(item).toString() + FragmentCalendar.charSeparatorFeatures;
            }
        }
        return line;
    }

    /**
     * Each piece before a separator is parsed as a float; text after the last separator is
     * ignored, and the emptyInitString marker gives an empty list. The cut moves one character
     * past the separator, so the separator is taken to be a single character. A piece that is not
     * a number throws, and loadEventsFromFile catches that per line.
     */
    private ArrayList<Float> lineToFeatureValues(String line) {
        ArrayList<Float> featureValues = new ArrayList();
        String inputString;
        if(line.compareTo(FragmentCalendar.emptyInitString)!=0){
            while (line.contains(FragmentCalendar.charSeparatorFeatures)){
                inputString = line.substring(0,line.indexOf(FragmentCalendar.charSeparatorFeatures));
                line = line.substring(line.indexOf(FragmentCalendar.charSeparatorFeatures)+1);
                featureValues.add(Float.parseFloat(inputString));
            }
        }
        return featureValues;
    }

    /**
     * Same split as lineToFeatureValues, but the names are kept as strings; updateChart uses them
     * as the bar stack labels.
     */
    private ArrayList<String> lineToFeatures(String line) {
        ArrayList<String> featureItems = new ArrayList();
        String inputString;
        if(line.compareTo(FragmentCalendar.emptyInitString)!=0){
            while (line.contains(FragmentCalendar.charSeparatorFeatures)){
                inputString = line.substring(0,line.indexOf(FragmentCalendar.charSeparatorFeatures));
                line = line.substring(line.indexOf(FragmentCalendar.charSeparatorFeatures)+1);
                featureItems.add(inputString);
            }
        }
        return featureItems;
    }

    /**
     * Keeps events sorted by date after every insert and returns the new event's index. It also
     * saves the event's quantity under the key category index + title, so the last one loaded for each
     * key is kept.
     */
    private int addEvent(Date date, String title, String notes, float quantity, String unit, int category, ArrayList<Float> featureValues) {
        Event event = new Event(date, title, notes, quantity, unit, category, featureValues);
        events.add(event);
        // last quantity of the item is stored in shared prefs
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        // The key joins the category digit and the title, e.g. category 2 and title Run give 2Run.
        editor.putFloat(Integer.toString(category)+title, quantity);
        editor.commit();

        Collections.sort(events, new CustomComparator());
        // The returned index is the new event's position after the sort.
        return events.indexOf(event);
    }

    public int getCurrentTitleIndex(int category, String currentTitle){
        int iIndex;
        // Falls back to 0 when the title is not in the category, so a stale saved title maps to
        // the first item; an empty category also returns 0.
        iIndex = Arrays.asList(itemsMatrix[category]).indexOf(currentTitle);
        if(iIndex==-1) iIndex =0;
        return iIndex;
    }

    private void updateCategoriesAndEventsFromFiles(    ) {

        // All rows are dropped and rebuilt from disk; rows of categories that have no folder stay
        // null, and visibilityMatrix becomes a new object on every call.
        categoryMatrix = new String[numberOfCategories];
        itemsMatrix = new String[numberOfCategories][];
        unitMatrix = new String[numberOfCategories][];
        isSummableMatrix = new Boolean[numberOfCategories][];
        visibilityMatrix = new Boolean[numberOfCategories][];
        featuresMatrix = new String[numberOfCategories][];

        File directory = new File(path+"/ITEMS");
        File[] files = directory.listFiles();
        // Sorting by name fixes the item order, which the parallel rows and the saved
        // selectedPosition depend on.
        Arrays.sort(files);

        for (File dir : files) {
            String fileToReadDescription = "";

            if (dir.isDirectory()) {
                String name = dir.getName();
                // For folder 3_Sport, the first character gives index 3, and the text from the
                // third character on gives the name Sport.
                int categoryIndex = Integer.decode(name.substring(0, 1));
                name = name.substring(2);
                categoryMatrix[categoryIndex] = name;
                File[] subfiles = dir.listFiles();
                Arrays.sort(subfiles);
                for (File file : subfiles) {
                    fileToReadDescription = file.getName();
                    // For Water_true_l~day.txt this gives name Water, summable field true and unit
                    // l~day, which is stored as l/day.
                    String newItemName = fileToReadDescription.substring(0, fileToReadDescription.indexOf("_"));
                    fileToReadDescription = fileToReadDescription.substring(fileToReadDescription.indexOf("_")+1);
                    String summableString = fileToReadDescription.substring(0, fileToReadDescription.indexOf("_"));
                    fileToReadDescription = fileToReadDescription.substring(fileToReadDescription.indexOf("_")+1);
                    String newItemUnit = fileToReadDescription.substring(0, fileToReadDescription.indexOf(".txt"));
                    String features = readFirstLine(file);
                    // Each new item is appended by copying every row into a list and back, so all
                    // five rows of the category keep the same length and order.
                    if(itemsMatrix[categoryIndex]!=null) {
                        List<String> list = new ArrayList<String>();
                        Collections.addAll(list, itemsMatrix[categoryIndex]);
                        Collections.addAll(list, newItemName);
                        itemsMatrix[categoryIndex] = list.toArray(new String[list.size()]);

                        List<String> list2 = new ArrayList<String>();
                        Collections.addAll(list2, unitMatrix[categoryIndex]);
                        Collections.addAll(list2, newItemUnit.replace(slashSubstitute,"/"));
                        unitMatrix[categoryIndex] = list2.toArray(new String[list2.size()]);

                        List<Boolean> list3 = new ArrayList<Boolean>();
                        Collections.addAll(list3, isSummableMatrix[categoryIndex]);
                        // An item counts as summable when its middle field contains true anywhere;
                        // any other text makes it not summable.
                        Collections.addAll(list3, summableString.contains("true"));
                        isSummableMatrix[categoryIndex] = list3.toArray(new Boolean[list3.size()]);

                        List<Boolean> list4 = new ArrayList<Boolean>();
                        Collections.addAll(list4, visibilityMatrix[categoryIndex]);
                        // The item is visible when its §<category><item>§ token appears in the
                        // stored visibility string.
                        Collections.addAll(list4, visibilityString.contains(charSeparator+Integer.toString(categoryIndex)+newItemName+charSeparator));
                        visibilityMatrix[categoryIndex] = list4.toArray(new Boolean[list4.size()]);

                        List<String> list5 = new ArrayList<String>();
                        Collections.addAll(list5, featuresMatrix[categoryIndex]);
                        Collections.addAll(list5, features);
                        featuresMatrix[categoryIndex] = list5.toArray(new String[list5.size()]);
                    }
                    else{
                        itemsMatrix[categoryIndex] = new String[]{newItemName};
                        isSummableMatrix[categoryIndex] = new Boolean[]{summableString.contains("true")};
                        unitMatrix[categoryIndex] = new String[]{newItemUnit.replace(slashSubstitute,"/")};
                        visibilityMatrix[categoryIndex] = new Boolean[]{visibilityString.contains(charSeparator+Integer.toString(categoryIndex)+newItemName+charSeparator)};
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

    private void setUpViewGeneral() {

        // average days settings menu - INIT
        final int[] avgWindow = getResources().getIntArray(R.array.avg_window);
        final int[] arrayDays = getResources().getIntArray(R.array.graph_window);

        // The default index 5 selects the last spinner row. The same index reads the graph_window
        // array, so that array and the six labels below must line up position by position.
        int lastDaysIndex = PreferenceManager.getDefaultSharedPreferences(this.getContext())
                .getInt("last_days_index", 5);
        showDateRange = arrayDays[lastDaysIndex];
        String[] dayListSpinner = {getString(R.string.last7),getString(R.string.last30),getString(R.string.last90),getString(R.string.last180),getString(R.string.last_year),getString(R.string.all)};

        MaterialSpinner materialSpinnerTime = statsView.findViewById(R.id.spinner);
        materialSpinnerTime.setItems(dayListSpinner);
        materialSpinnerTime.setSelectedIndex(lastDaysIndex);
        // Picking a range redraws the chart at once and stores the index for the next start.
        materialSpinnerTime.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            @Override public void onItemSelected(MaterialSpinner view, int position, long id, String item) {
                showDateRange = arrayDays[position];
                updateChart();

                // update preference to save it
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                editor.putInt("last_days_index", position);
                editor.commit();
            }
        });

        // 0 for bars and 1 for the curve, with bars as the default.
        chartMode = PreferenceManager.getDefaultSharedPreferences(this.getContext())
                .getInt("chart_mode", 0);
        toggleSwitch = statsView.findViewById(R.id.toggle);
        toggleSwitch.setCheckedPosition(chartMode);
        toggleSwitch.setOnChangeListener(new ToggleSwitch.OnChangeListener() {
            @Override
            public void onToggleSwitchChanged(int position) {
                chartMode = position;
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                editor.putInt("chart_mode", chartMode);
                editor.commit();
                updateChart();
            }
        });

        selectedTitleTextView = statsView.findViewById(R.id.subcategory_title);

        statsTextView = statsView.findViewById(R.id.stats_text);

    }

    private void setUpChart() {

        mChart = statsView.findViewById(R.id.bar_chart);

        mChart.animateXY(1500, 1500);
        mChart.setDragDecelerationFrictionCoef(0.95f);
        mChart.setDrawGridBackground(false);
        mChart.setHighlightFullBarEnabled(false);

        mChart.setHorizontalScrollBarEnabled(false);
        mChart.setVerticalScrollBarEnabled(false);
        mChart.getDescription().setEnabled(false);
        mChart.setDrawBorders(false);

        mChart.getAxisRight().setEnabled(false);
        mChart.getXAxis().setDrawGridLines(false);
        mChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        // A granularity of 1 on the x axis keeps at most one label per day serial, and formatter
        // prints each label as a date.
        mChart.getXAxis().setGranularity(1f);
        mChart.getAxisLeft().setGranularity(1f);
        mChart.getXAxis().setValueFormatter(formatter);

        mChart.setBackgroundColor(Color.TRANSPARENT);
        mChart.getXAxis().setAxisLineColor(ContextCompat.getColor(getContext(), R.color.transparent));
        mChart.getXAxis().setTextColor(ContextCompat.getColor(getContext(), R.color.grey1));
        mChart.getAxisLeft().setAxisLineColor(ContextCompat.getColor(getContext(), R.color.transparent));
        mChart.getAxisLeft().setTextColor(ContextCompat.getColor(getContext(), R.color.grey1));
        mChart.getLegend().setTextColor(ContextCompat.getColor(getContext(), R.color.grey1));

        mChart.setPinchZoom(false);

        entries = new ArrayList<BarEntry>();
        entriesAVG = new ArrayList<Entry>();
        eventsToShow = new ArrayList<Event>();

        // Restores the last selected item. With nothing saved the title is empty, so no event
        // matches and the chart shows its no-data text.
        selectedCategory = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("selected_stats_category", 0);
        selectedTitle = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("selected_stats_title", "");
        selectedPosition = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("selected_stats_position", 0);
        updateChart();
    }

    /**
     * Turns a day serial back into a date by adding (value − 2) days to the base day set in c1, so
     * serial 2 is that base day and serial 61 is 59 days later; this matches getSerialNumber,
     * which gives the base day serial 2. The base keeps the current time of day.
     */
    IAxisValueFormatter formatter = new IAxisValueFormatter() {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            Calendar c1 = Calendar.getInstance(); // Viene inizializzato alla data corrente

            c1.set(Calendar.DATE, 1);
            c1.set(Calendar.MONTH, 0);
            c1.set(Calendar.YEAR, 1900);

            Long timestamp = c1.getTimeInMillis()+86400000L*((long)value-2);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestamp);

            return new SimpleDateFormat("dd MMM").format(calendar.getTime());
        }
    };

    private void updateChart() {
        // Everything is cleared first, because entries and entriesAVG are reassigned only when the
        // item has events; otherwise the cleared lists give an empty chart.
        mChart.clear();
        entries.clear();
        entriesAVG.clear();
        eventsToShow.clear();
        // Events are matched on both category and title, so items with the same name in different
        // categories stay apart.
        for(int i=0; i<events.size(); i++){
            if(events.get(i).category==selectedCategory&&events.get(i).title.compareTo(selectedTitle)==0){
                eventsToShow.add(events.get(i));
            }
        }
        if(eventsToShow.isEmpty()==false){
            // Summable items get a bar for every day from their first event to today and a rolling
            // average over avgPeriod days; the others get bars only on days with events and a
            // spline through those bars. getUnitType 1 marks time units, which getDailyEvents
            // rescales to minutes or hours.
            if(isSummableMatrix[selectedCategory][selectedPosition]) {
                entries = getDailyEvents(eventsToShow, true, FragmentCalendar.getUnitType(unitMatrix[selectedCategory][selectedPosition])==1);
            }
            else {
                entries = getDailyEvents(eventsToShow, false, FragmentCalendar.getUnitType(unitMatrix[selectedCategory][selectedPosition])==1);
            }
            if (isSummableMatrix[selectedCategory][selectedPosition]) {
                entriesAVG = createAvgEntries(entries, avgPeriod, avgPeriod);
            } else
                entriesAVG = createAvgEntriesSpline(entries);
        }

        selectedTitleTextView.setText(selectedTitle);
        selectedTitleTextView.setTextColor(colorArrayA[selectedCategory]);

        LineDataSet set = new LineDataSet(entriesAVG, selectedTitle);
        BarDataSet set1 = new BarDataSet(entries, null);
        set1.setDrawValues(false);

        ArrayList<String> stackLabels = new ArrayList<>();
        if (itemsMatrix[selectedCategory].length > 0) // an emptied category has no features to label
            stackLabels = lineToFeatures(featuresMatrix[selectedCategory][getCurrentTitleIndex(selectedCategory, selectedTitle)]);
        // One label per feature plus this one for the remainder slot, which matches the stack that
        // getDailyEvents builds from the first event's features.
        stackLabels.add(FragmentCalendar.emptyInitString);

        set1.setStackLabels(stackLabels.toArray(new String[stackLabels.size()]));
        set1.setHighlightEnabled(false);
        set1.setDrawIcons(true);

        set.setColors(new int[]{colorArrayA[selectedCategory]});
        set.setCircleColor(colorArrayA[selectedCategory]);
        set.setDrawValues(false);
        set.setLabel(getString(R.string.avg_graph_label));
        set.setDrawHorizontalHighlightIndicator(false);
        set.setDrawVerticalHighlightIndicator(false);
        set.setDrawIcons(true);
        set.setMode(LineDataSet.Mode.CUBIC_BEZIER);

        // Small dots mark the first and last averaged points when there are at least two of them.
        ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
        shapeDrawable.setIntrinsicWidth(20);
        shapeDrawable.setIntrinsicHeight(20);
        shapeDrawable.getPaint().setColor(colorArrayA[selectedCategory]);
        if(entriesAVG.size()>1){
            set.getEntryForIndex(0).setIcon(shapeDrawable);
            set.getEntryForIndex(entriesAVG.size()-1).setIcon(shapeDrawable);
        }


        CombinedData data = new CombinedData();
        data.clearValues();

        // Curve mode draws only the averaged line, filled with the fade drawable, whose colours
        // are set to the category shades at 0, 20 and 60 percent opacity.
        if(chartMode==1){
            data.setData(new LineData(set));
            int [] colors = new int[3];
            colors[0] = manipulateColor(colorArrayB[selectedCategory], 1f, 1f, 1f, 0f);
            colors[1] = manipulateColor(colorArrayB[selectedCategory], 1f, 1f, 1f, 0.2f);
            colors[2] = manipulateColor(colorArrayA[selectedCategory], 1f, 1f, 1f, 0.6f);

            set.setDrawFilled(true);
            GradientDrawable gradientDrawable = (GradientDrawable) ContextCompat.getDrawable(getContext(), R.drawable.fade);
            gradientDrawable.setColors(colors);
            set.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.fade));
        }
        else{
            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            // Bar mode uses one colour per stack slot. Slot n−1−i gets the main colour with
            // saturation times 1 − i/100 and brightness times 1 − i/5; with three slots the
            // remainder slot keeps full brightness and the first feature gets 0.6 of it.
            int [] colors1 = new int[stackLabels.size()];
            for(int i=0; i<colors1.length; i++){
                colors1[colors1.length-i-1] = manipulateColor(colorArrayA[selectedCategory], 1f, 1f-((float)i/100), 1f-(float)i/5, 1f);
            }
            set1.setColors(colors1);
            dataSets.add(set1);
            data.setData(new BarData(dataSets));
        }

        // Data is set only when the item has events; otherwise the chart shows its no-data text in
        // the category colour.
        mChart.setData(null);
        if(eventsToShow.size()!=0){
            mChart.setData(data);
        }

        mChart.resetZoom();

        mChart.setNoDataTextColor(colorArrayA[selectedCategory]);

        Date d = Calendar.getInstance().getTime();
        // The x axis ends half a day after today's serial. With a range of 7 and today at serial
        // S, it starts at S − 6.5 and shows bars S−6 to S. With the whole history and at least one
        // bar, the two serial terms cancel and the axis starts half a day before the first bar.
        if(showDateRange==-1&&entries.isEmpty()==false) mChart.getXAxis().setAxisMinimum((float)getSerialNumber(d)-getSerialNumber(d)+(int)entries.get(0).getX()-0.5f);
        else mChart.getXAxis().setAxisMinimum((float)getSerialNumber(d)-(float)showDateRange+0.5f);
        mChart.getXAxis().setAxisMaximum((float)getSerialNumber(d)+0.5f);

        // The y axis starts at zero, and its top is recomputed from the data.
        mChart.getAxisLeft().resetAxisMaximum();
        mChart.getAxisLeft().setAxisMinimum(0f);

        float max = mChart.getXAxis().getAxisMaximum();
        float min = mChart.getXAxis().getAxisMinimum();


        set.setDrawCircles(false);
        set.setLineWidth(3f);
        set.setCircleRadius(4f);

        // A single averaged point has no line to draw, so it is drawn as a circle instead.
        if(entriesAVG.size()==1){
            set.setDrawCircles(true);
        }

        // Axis labels carry the unit only in bar mode; for time units, unityMode, set during
        // getDailyEvents, chooses between hours and minutes.
        mChart.getAxisLeft().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                if(chartMode==0) {
                    if (FragmentCalendar.getUnitType(unitMatrix[selectedCategory][selectedPosition])==1) {
                        if (unityMode.compareTo("hours") == 0)
                            return Integer.toString((int) value) + " " + getString(R.string.hours);
                        else return Integer.toString((int) value) + " " + getString(R.string.minutes);
                    } else {
                        if (FragmentCalendar.getUnitType(unitMatrix[selectedCategory][selectedPosition])==2)
                            return Integer.toString((int) value) + " " +  FragmentCalendar.eventTypesPlaceHolders[2];
                        else return Integer.toString((int) value) + " " + unitMatrix[selectedCategory][selectedPosition];
                    }
                }
                else return "";
            }
        });

        mChart.invalidate();
        mChart.animateY(1000);

        // Text above graph
        TextView textView = statsView.findViewById(R.id.stats_text);
        // The figure above the chart depends on the mode and is blank when there are no entries.
        if(entries.size()>0){
            Spannable avgString;
            avgString = new SpannableString("-");
            // Percent change from the start of the shown range to the last averaged point,
            // truncated toward zero. Example: a first value of 14 and a last value of 21 give (21
            // − 14) · 100 / 14 = 50, shown as +50 %.
            if (chartMode==1){ // CURVE, compute percent difference between last and first
                Float lastMonth = entriesAVG.get(entriesAVG.size()-1).getY();
                Float firstMonth = entriesAVG.get(0).getY();

                // Summable items use the first averaged point whose serial is above today minus
                // the range. If the curve already starts inside the range, or the whole history is
                // shown, its first point is used, and it also stays the choice when no point falls
                // inside.
                if (isSummableMatrix[selectedCategory][selectedPosition]){
                    if(entriesAVG.get(0).getX()>getSerialNumber(d)-showDateRange||showDateRange==-1){
                        firstMonth = entriesAVG.get(0).getY();
                    }
                    else{
                        for(int i=0; i<entriesAVG.size(); i++){
                            if(entriesAVG.get(i).getX()>getSerialNumber(d)-showDateRange){
                                firstMonth = entriesAVG.get(i).getY();
                                break;
                            }
                        }
                    }
                }
                else {
                    // compute first month with interpolation
                    List<Float> xValues = new ArrayList<>();
                    List<Float> yValues = new ArrayList<>();
                    for(int i=0; i<entriesAVG.size(); i++){
                        xValues.add(entriesAVG.get(i).getX());
                        yValues.add(entriesAVG.get(i).getY());
                    }
                    SplineInterpolator interpolator;
                    // Non-summable items evaluate the spline at the first day of the range; with
                    // the whole history, or with fewer than two points, the first averaged point
                    // is kept.
                    if(xValues.size()>1) {
                        interpolator = SplineInterpolator.createMonotoneCubicSpline(xValues, yValues);
                        if(showDateRange!=-1) firstMonth =  interpolator.interpolate(getSerialNumber(d) - showDateRange + 1);
                    }
                }
                int difference = (int)((lastMonth-firstMonth)*100/firstMonth);
                if(difference>=0){
                    avgString = new SpannableString("+"+difference+" %");
                } else {
                    avgString = new SpannableString(""+difference+" %");
                }
                // Shrinks only the last character, the percent sign, to 60 percent size.
                avgString.setSpan(new RelativeSizeSpan(0.6f), avgString.length()-1,avgString.length(), 0);
            } else { // BAR, compute average between last and first
                // Bar mode adds up the bar totals from the first bar inside the range to the last
                // bar. If no bar falls inside, firstDay is set past the last bar, nothing is
                // added, and the text shows a dash with the unit.
                Float lastDayRounded = entries.get(entries.size()-1).getX();
                Float firstDay = entries.get(0).getX();

                if(entries.get(0).getX()>getSerialNumber(d)-showDateRange||showDateRange==-1){
                    firstDay = entries.get(0).getX(); // if dataset begins inside the shown date range, take first
                }
                else{
                    for(int i=0; i<entries.size(); i++){
                        if(entries.get(i).getX()>getSerialNumber(d)-showDateRange){
                            firstDay = entries.get(i).getX();
                            break;
                        }
                        if(i==entries.size()-1) firstDay = lastDayRounded + 1; // no entry inside the range
                    }
                }

                float sum = 0;
                float avg = 0;
                int tot = 0;
                for(int i=0; i<entries.size(); i++){
                    if(entries.get(i).getX()>=firstDay&&entries.get(i).getX()<=lastDayRounded){
                        sum = sum+entries.get(i).getY();
                        tot++;
                    }
                }

                // Summable items show the total over the range, the others the mean of their day
                // values. Example: non-summable days of 4 and 6 give 5.00, while summable days of
                // 4, 0 and 6 give 10.00.
                if (isSummableMatrix[selectedCategory][selectedPosition]==false) {
                    if(tot!=0) sum=sum/tot;
                }

                if (sum!=0){
                    // Time values are multiplied back by 3600 in hours mode or by 60 in minutes
                    // mode before encodeQuantity formats them; e.g. 2.5 in hours mode becomes
                    // 9000.
                    if (FragmentCalendar.getUnitType(unitMatrix[selectedCategory][selectedPosition])==1) {
                        if (unityMode.compareTo("hours") == 0)
                            avgString = FragmentCalendar.encodeQuantity((int)(sum*3600), unitMatrix[selectedCategory][selectedPosition]);
                        else avgString = FragmentCalendar.encodeQuantity((int)(sum*60), unitMatrix[selectedCategory][selectedPosition]);
                    } else {
                        if (FragmentCalendar.getUnitType(unitMatrix[selectedCategory][selectedPosition])==2) {
                            // Other units are shown with two decimals, and the unit part, from the
                            // space on, is shrunk to 60 percent size.
                            String convertedQuantity = String.format("%.2f", sum);
                            avgString = new SpannableString(convertedQuantity + " " + FragmentCalendar.eventTypesPlaceHolders[2]);
                            avgString.setSpan(new RelativeSizeSpan(0.6f), avgString.toString().indexOf(" "), avgString.length(), 0);
                        } else {
                            String convertedQuantity = String.format("%.2f", sum);
                            avgString = new SpannableString(convertedQuantity + " " + unitMatrix[selectedCategory][selectedPosition]);
                            avgString.setSpan(new RelativeSizeSpan(0.6f), avgString.toString().indexOf(" "), avgString.length(), 0);
                        }
                    }
                } else {
                    avgString = new SpannableString("- " + unitMatrix[selectedCategory][selectedPosition]);
                    avgString.setSpan(new RelativeSizeSpan(0.6f), avgString.toString().indexOf(" "), avgString.length(), 0);
                }
            }
            textView.setText(avgString);
        }
        else textView.setText("");
        textView.setTextColor(colorArrayA[selectedCategory]);

        // Sends the shown item, its number of chart entries and the range as a show_stats
        // analytics event.
        Bundle subitem = new Bundle();
        subitem.putString("subitem_name", selectedTitle);
        subitem.putInt("data_size", entries.size());
        subitem.putInt("stats_span", showDateRange);
        FragmentCalendar.mFirebaseAnalytics.logEvent("show_stats", subitem);
    }

    /**
     * Copies each bar's x and total y into a plain line entry, so stacked values collapse to their
     * sum.
     */
    private ArrayList<Entry> convertEntries(ArrayList<BarEntry> input) {
        ArrayList<Entry> output = new ArrayList<Entry>();
        for(int i=0; i<input.size(); i++){
            output.add(new Entry(input.get(i).getX(), input.get(i).getY()));
        }
        return output;
    }

    private ArrayList<BarEntry> getDailyEvents(ArrayList<Event> eventList, Boolean summable, Boolean isTimeType) {
        // prepare array of barentries
        // first obtain first and last event dates
        int latestDate = 0;
        int earliestDate = 9999999;

        // latestDate ends up as the latest event serial and earliestDate as the earliest. The
        // loop below starts from earliestDate, the earliest day.
        for(int i=0; i<eventList.size(); i++){
            if(getSerialNumber(eventList.get(i).date)>latestDate) latestDate = getSerialNumber(eventList.get(i).date);
            if(getSerialNumber(eventList.get(i).date)<earliestDate) earliestDate = getSerialNumber(eventList.get(i).date);
        }
        // Bars run up to today even when the last event is older, so for summable items the idle
        // days appear as zero bars.
        int today = getSerialNumber(Calendar.getInstance().getTime());

        ArrayList<BarEntry> dayEntries = new ArrayList<>();

        for(int i=earliestDate; i<=today; i++){

            int tot=0;
            Float daySum = 0f;
            // One slot per feature of the first event in the list, plus a last slot for the part
            // of the quantity that no feature takes.
            float featureSums[]=new float[eventList.get(0).featuresValues.size()+1];
            for(int j=0; j<eventList.size(); j++){
                if(getSerialNumber(eventList.get(j).date)==i){
                    daySum += eventList.get(j).quantity;

                    // Each event's quantity is split over its features in proportion to their
                    // values. Example: quantity 10 with feature values 1 and 3 gives 2.5 and 7.5
                    // and a remainder of 0; all-zero values use a divisor of 1, which leaves all
                    // 10 in the remainder slot.
                    float featureDenom = 0;
                    for(int k=0; k<eventList.get(j).featuresValues.size(); k++){
                        featureDenom += eventList.get(j).featuresValues.get(k);
                    }
                    if(featureDenom==0) featureDenom=1;
                    float featureSumsTot = 0;
                    for(int k=0; k<eventList.get(j).featuresValues.size(); k++){
                        featureSums[k]+=eventList.get(j).quantity*eventList.get(j).featuresValues.get(k)/featureDenom;
                        featureSumsTot+=featureSums[k];
                    }
                    // featureSums and daySum accumulate over the whole day, so after each event
                    // the last slot holds the day's total minus all its feature parts, and the
                    // stack adds up to daySum.
                    if(featureSumsTot==daySum) featureSums[featureSums.length-1]=0;
                    else featureSums[featureSums.length-1] = daySum-featureSumsTot;

                    tot++;
                }
            };
            // Summable items get a bar every day, zero on days without events. Other items get a
            // bar only on days with events, with each slot divided by that day's event count; e.g.
            // readings of 6 and 8 on one day give a bar of 7.
            if(summable) {
                dayEntries.add(new BarEntry(i, featureSums));

            }
            else if(tot!=0){
                if (featureSums.length>0)
                    for(int k=0; k<featureSums.length; k++) {
                        featureSums[k] = featureSums[k]/tot;
                    }
                dayEntries.add(new BarEntry(i, featureSums));
            }

        }

        if(summable==false&&chartMode==1){
            // add last entry to today to stretch graph, if graph has to be drawn as area
            if(dayEntries.get(dayEntries.size()-1).getX()<today)
                dayEntries.add(new BarEntry(today, dayEntries.get(dayEntries.size()-1).getY()));
        }

        // The mean of y/60 over the days with a positive value picks the unit: at 120 or more the
        // bars are in hours. Example: days of 9000 and 0 give 150 over one counted day, so hours
        // are used and the 9000 bar becomes 2.5.
        if(isTimeType){
            // change time unit, if needed
            Float sum = 0f;
            Float cnt = 0f;
            for(int i=0; i<dayEntries.size(); i++){
                sum = sum+dayEntries.get(i).getY()/60;
                if(dayEntries.get(i).getY()>0f) cnt+=1f;
            }
            if(cnt!=0) sum = sum/cnt;
            if(sum>=maxMinutesTotal) unityMode = "hours";
            else unityMode = "min";

            // scale values to the chosen unit
            if(unityMode.compareTo("hours")==0) {
                for(int i=0; i<dayEntries.size(); i++){
                    float ys[] = dayEntries.get(i).getYVals();
                    for (int j=0; j<ys.length; j++) {
                        ys[j] = ys[j]/3600f;
                    }
                    // Each stack value is scaled and written back through setVals, so the bar's
                    // total is scaled as well.
                    dayEntries.get(i).setVals(ys);
                }
            }
            else {
                for(int i=0; i<dayEntries.size(); i++){
                    float ys[] = dayEntries.get(i).getYVals();
                    for (int j=0; j<ys.length; j++) {
                        ys[j] = (ys[j]/60f);
                    }
                    dayEntries.get(i).setVals(ys);
                }
            }
        }

        // return entries
        return dayEntries;
    }

    /**
     * Fits a monotone cubic spline through the bar totals and samples it at each whole day from
     * the first bar up to, but not including, the last. Example: bars at days 100 and 103 give
     * points at 100, 101 and 102. A single bar gives that one point, and no bars give an empty
     * list.
     */
    private ArrayList<Entry> createAvgEntriesSpline(ArrayList<BarEntry> dayEntries) {

        List<Float> xValues = new ArrayList<>();
        List<Float> yValues = new ArrayList<>();
        ArrayList<Entry> mSplineGraph = new ArrayList<>();

        for(int i=0; i < dayEntries.size(); i++){
            xValues.add(dayEntries.get(i).getX()); // serial day number
            yValues.add(dayEntries.get(i).getY());
        }
        SplineInterpolator interpolator;
        if(xValues.size()>1) {
            interpolator = SplineInterpolator.createMonotoneCubicSpline(xValues, yValues);
            for (int i=(int)dayEntries.get(0).getX(); i<(int)dayEntries.get(dayEntries.size()-1).getX(); i++)
                mSplineGraph.add(new Entry(i, interpolator.interpolate(i)));
        }
        else if (xValues.size()==1){
            mSplineGraph.add(new Entry(xValues.get(0), yValues.get(0)));
        }

        return mSplineGraph;
    }

    /**
     * Same spline, but it is sampled only at the bars' own days, giving one point per bar with the
     * spline's value at that day.
     */
    private ArrayList<Entry> createAvgEntriesSpline_old(ArrayList<BarEntry> dayEntries) {

        List<Float> xValues = new ArrayList<>();
        List<Float> yValues = new ArrayList<>();
        ArrayList<Entry> mSplineGraph = new ArrayList<>();

        for(int i=0; i < dayEntries.size(); i++){
            xValues.add(dayEntries.get(i).getX()); // serial day number
            yValues.add(dayEntries.get(i).getY());
        }
        SplineInterpolator interpolator;
        if(xValues.size()>1) {
            interpolator = SplineInterpolator.createMonotoneCubicSpline(xValues, yValues);
            for (int i = 0; i < dayEntries.size(); i++)
                mSplineGraph.add(new Entry(xValues.get(i), interpolator.interpolate(xValues.get(i))));
        }
        else if (xValues.size()==1){
            mSplineGraph.add(new Entry(xValues.get(0), yValues.get(0)));
        }

        return mSplineGraph;
    }

    /**
     * Turns daily values into a smoothed rolling total over avgLength days, one point per input
     * day, and then passes the result through filter.
     */
    private ArrayList<Entry> createAvgEntries(ArrayList<BarEntry> input, int avgLength, final int nn) {

        ArrayList<Entry> output = new ArrayList<Entry>();

        final float risFact = 0.7f;

        // firstAvg is the smallest of the running means of the first days, each scaled to a full
        // window: for i from 0 to minLength − 1, the mean of the first i+1 values times avgLength.
        // Example: daily values of 2 with avgLength 7 give 14.
        Float firstAvg = Float.MAX_VALUE;

        // averaging window limited to the available entries
        int minLength = Math.min(avgLength, input.size());
        for(int i=0; i<minLength; i++){
            Float newEntryAvgSum = 0f;
            for(int j=0; j<=i; j++){
                newEntryAvgSum+=input.get(j).getY()/(i+1)*avgLength;
            }
            if(newEntryAvgSum<firstAvg) firstAvg=newEntryAvgSum;
        }

        for(int i=0; i<input.size(); i++) {
            output.add(new Entry(input.get(i).getX(), 0.0f));

            if(i>=avgLength){
                float avginc = 0f;
                float avgdenom = 0f;
                float weight = 1f;
                // From day avgLength on, each point is a weighted mean of up to eleven window
                // totals ending at i, i−1 and so on, with weights 1, 0.7, 0.49 and so on. The loop
                // stops before a window would begin ahead of day 0. Constant values of 2 with a
                // window of 7 give 14.
                for(int i2=i; i2>=i-10&&i2>=avgLength-1; i2--) {
                    for (int j = 0; j < avgLength; j++) {
                        avginc += input.get(i2 - j).getY() * weight;
                    }
                    avgdenom += weight;
                    weight *= risFact;
                }
                output.get(i).setY(avginc / (avgdenom));
            }
            else {
                // Earlier points, where a full window is not yet available, are estimated from
                // firstAvg and the running sum. With all values 2 and a window of 7, k3 is 3/7,
                // the running-sum term cancels, and each point is 14 · (1 + 3/49) − 3/7 ≈ 14.43.
                float k3 = 3f/minLength;
                Float newEntryAvgSum = 0f;
                for(int j=0; j<=i; j++){
                    newEntryAvgSum+=input.get(j).getY();
                }
                output.get(i).setY(firstAvg*(1+k3/minLength)-k3+k3*(-firstAvg*((i+1)/(float)minLength)+newEntryAvgSum));
            }
        }

        // filter needs at least one point. This method runs only for items with events, and
        // summable items then have a bar for every day up to today.
        return filter(output, 1.1f);
    }

    /**
     * Two-pass exponential smoothing with a gain of 1/k_prob: forward from the first point, then
     * backward from the second-last over the forward result, after which the first point is reset
     * to its raw value. With k_prob 1.1, inputs 0, 11, 0 become 0, 10, 0.91 after the forward pass
     * and 0, 9.17, 0.91 at the end.
     */
    public ArrayList<Entry> filter(ArrayList<Entry> input, float k_prob ) {

        ArrayList<Entry> output = new ArrayList<Entry>();

        Float oldVal = input.get(0).getY();
        output.add(new Entry(input.get(0).getX(), oldVal));
        for(int j=1; j<input.size(); j++){
            oldVal = oldVal+(input.get(j).getY()-oldVal)/k_prob;
            output.add(new Entry(input.get(j).getX(), oldVal));
        }

        ArrayList<Entry> output2 = new ArrayList<Entry>();

        oldVal = output.get(output.size() - 1).getY();

        for(int j=input.size()-2; j>=0; j--){
            oldVal = oldVal+(output.get(j).getY()-oldVal)/k_prob;
            output.get(j).setY(oldVal);
        }

        output.get(0).setY(input.get(0).getY());

        return output;
    }

    /**
     * Counts days with the integer Julian day number formula, which relies on Java's truncating
     * integer division, then subtracts 2415019. Consecutive days differ by exactly one, and the
     * base day used by formatter gets serial 2. Only the calendar date in the default time zone
     * counts, so every time within one day gives the same serial.
     */
    public static int getSerialNumber(Date date) {

        Calendar cal = Calendar.getInstance(); // creates calendar
        cal.setTime(date); // sets calendar time/date
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        month = month + 1; // adjust this because January = 0 in Java Calendar
        if(day == 29 && month == 2 && year == 1900) return 60; // 29 February 1900 always has serial number 60
        else{
            int a = (month - 14) / 12;
            int julianDay = 1461 * (year + 4800 + a) / 4 + 367 * (month - 2 - 12 * a) / 12
                    - 3 * ((year + 4900 + a) / 100) / 4 + day - 32075;
            return julianDay - 2415019;
        }
    }

    /**
     * Scales hue, saturation and value by r, g and b, then replaces the alpha with 255 · alpha
     * truncated; e.g. an alpha of 0.2 gives 51, and 0 gives a fully transparent colour. The source
     * colour's own alpha is dropped.
     */
    public static int manipulateColor(int color, float r, float g, float b, float alpha) {
        float[] hsv = new float[3];
        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv);

        hsv[0]*=r;
        hsv[1]*=g;
        hsv[2]*=b;

        int color2 = Color.HSVToColor(hsv);
        int alphaC = (int) (255 * alpha);
        int red = Color.red(color2);
        int blue = Color.blue(color2);
        int green = Color.green(color2);

        color2 = Color.argb(alphaC, red, green, blue);
        return color2;
    }

    public void setAskForFeedbackOK(Boolean flag) {
        // update preference to save it
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        // Stores the flag under go_ask_rate in the default preferences, with a synchronous commit.
        editor.putBoolean("go_ask_rate", flag);
        editor.commit();
    }
}
