/*
 * Runs the diary screen: entries are timestamped quantities logged against items, and the items
 * are grouped under six categories, with one text file per item kept below an ITEMS folder in the
 * app's files directory. onCreateView seeds the default items once, then loadItems turns the
 * folder tree into five parallel matrices indexed [category][item] and reads every item file into
 * the shared events list, which stays sorted newest first and gets a date header row for each day.
 * Dialogs for entries, items, features and KPIs change that in-memory state and then rewrite the
 * affected item file through writeFile, so the files and the matrices have to stay in step. The
 * filter, the KPI list, the running timers and the tutorial flags are persisted in preferences or
 * through MainActivity.saveObject. Two timers refresh running durations every second and the KPI
 * values every ten seconds.
 */
package custom.diary.tracker;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.annotation.IntRange;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatCheckBox;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;
import com.beloo.widget.chipslayoutmanager.layouter.breaker.IRowBreaker;
import com.futuremind.recyclerviewfastscroll.FastScroller;
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.reflect.TypeToken;
import com.ikovac.timepickerwithseconds.MyTimePickerDialog;
import com.ikovac.timepickerwithseconds.TimePicker;
import com.rey.material.app.ThemeManager;
import com.rey.material.widget.Spinner;
import com.shashank.sony.fancygifdialoglib.FancyGifDialog;
import com.shashank.sony.fancygifdialoglib.FancyGifDialogListener;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;
import com.vallato.ratingseekbar.RatingSeekBar;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentCalendar extends Fragment implements RecyclerViewClickListenerCalendar, RecyclerViewClickListenerStopButton,
        RecyclerViewClickListenerSubCategory, RecyclerViewClickListenerFeature, OnBackPressed, RecyclerViewClickListenerKPI {

    /**
     * Ticks once a second to refresh the durations of running timer entries; it is static so that
     * stopTimers can cancel a timer started by an earlier instance of the fragment before onResume
     * starts a new one.
     */
    public static Timer timeTimer;
    /**
     * Recomputes every KPI on the UI thread every ten seconds; created by startTimerKPI and
     * cancelled together with timeTimer in stopTimers.
     */
    private static Timer timeTimerKPI;
    /**
     * The tutorial's "previous" and "next/close" labels are static because the static showTutorial
     * sets them up and the static adjustTutorialTV changes them from the pager listener.
     */
    private static TextView leftTV;
    private static TextView rightTV;
    public static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Separates the fields of each entry line in an item file (date, quantity, feature values,
     * notes), and also brackets each key in visibilityString; both input filters strip it from
     * user text so typed text cannot split a field.
     */
    public static String charSeparator = "§";
    /**
     * Terminates every element of a feature-name header line or a feature-value list, so each name
     * or value is followed by one separator and a list of two elements ends with a separator.
     */
    public static String charSeparatorFeatures = "#";
    /**
     * The header line written for an item without features; lineToFeatures and lineToFeatureValues
     * return an empty list for it.
     */
    public static String emptyInitString = "-";
    /**
     * Prefix of the unit codes for the special entry types: setUnitType(n) yields charType
     * followed by the digit of n, and getUnitType reads back everything after the first character.
     */
    public static String charType = "Ø";
    /**
     * Stands in for "/" in units that become part of a file name, since "/" would start a new path
     * component; it is swapped back to "/" when the folder is read.
     */
    public static String slashSubstitute = "~";
    /**
     * Unit label shown for each unit type, indexed by getUnitType; index 1 also marks a duration
     * unit that computeKPI blanks out.
     */
    public static String[] eventTypesPlaceHolders;
    /**
     * Holds two hash codes set by updateItemCheckAndKPIs: the events list (its content hash) and
     * the sum of the four matrix arrays' hash codes, which for arrays change only when a new array
     * is built.
     */
    public static int[] itemCheck = new int[2];
    public static boolean pro_version;
    /**
     * Duration formats built in onCreateView with localized suffixes; they are static because the
     * static encodeQuantity and decodeQuantity need them, so these methods work only after
     * onCreateView has run once.
     */
    static SimpleDateFormat sdf_time_hm;
    static SimpleDateFormat sdf_time_ms;
    static SimpleDateFormat sdf_time_dh;
    public EditText quantityEditText;
    private ArrayList<String> oldFeatures;
    private ArrayList<String> currentFeatures;
    private ArrayList<Float> currentFeatureValues;
    private String currentTitle;
    private String oldTitle;
    private String oldunit;
    private String currentNotes;
    private String currentunit;
    private Date currentDate;
    private String[] eventTypes;
    private static Context context;
    private Spinner typeSpinner;
    private RatingSeekBar slider;
    private ArrayAdapter<String> spinnerAdapterType;
    private TextView dateTextView;
    private TextView timeTextView;
    private Date timePickerDate;
    private View fragmentView;
    private CardView categoryCard0;
    private CardView categoryCard1;
    private CardView categoryCard2;
    private CardView categoryCard3;
    private CardView categoryCard4;
    private CardView categoryCard5;
    private ImageButton startButton;
    private EditText titleEditText;
    private EditText notesEditText;
    private TextView unitTextView;
    private FloatingActionButton okButton;
    private FloatingActionButton okButtonFeature;
    private FloatingActionButton deleteButton;
    private FloatingActionButton addButton;
    private AppCompatCheckBox isSummableCheckbox;
    /**
     * Quantity shown in the entry dialog when it opens; it comes from the per-item default
     * preference for a new entry or from the entry being edited.
     */
    private float currentQuantity;
    /**
     * Index of the feature chosen for deletion, read from the digits before the first "_" of the
     * chip's tag.
     */
    private int featureIndex;
    /**
     * True while the item dialog edits an existing item and false while it creates a new one;
     * feature edits only touch the item file and the stored entries when it is true.
     */
    private boolean editSubCat;
    private LinearLayout categoryLayout;
    private Spinner categorySpinner;
    private ArrayAdapter<String> spinnerAdapterCategory;
    private ArrayAdapter<String> spinnerAdapterDesc;
    private Spinner descSpinner;
    private ArrayList<String> subCategories;
    private static AlertDialog sliderDialog;
    private static AlertDialog eventDialog;
    private static AlertDialog kpiDialog;
    private int currentCategory;
    /**
     * Last value reported by the slider; it is static and copied into the quantity field when the
     * finger is lifted.
     */
    private static int sliderValue;
    private int oldCategory;
    private boolean eventDialogSHOWING;
    private boolean sliderDialogSHOWING;
    private boolean kpiDialogSHOWING;
    /**
     * Index of the item being edited in the item dialog, within the row of the open category.
     */
    private int currentPosition;
    private EditText unitEditText;
    private boolean editSubCategoryDialogSHOWING;
    private AlertDialog editSubCategoryDialog;
    private Spinner subCategorySpinner;
    private ArrayAdapter<String> spinnerAdapterSubCategory;
    private TextView titleTV;
    private TextView unitTV;
    private TextView descTV;
    private TextView valueTV;
    /**
     * Index of the most recently added entry, read by sortEventsList("ADD") to notify and scroll
     * to it.
     */
    private int newEventIndex;
    private LinearLayout featuresLayout;
    private RecyclerView featuresRecyclerView;
    private LinearLayout sliderLayout;
    private FastScroller fastScroller;
    private AlertDialog addFeatureDialog;
    private boolean addFeatureDialogSHOWING;
    private EditText titleEditTextFeature;
    /**
     * Index the deleted entry had in events, captured before removal so sortEventsList("REMOVE")
     * can notify that position.
     */
    private int removeIndex;
    private static TextView sliderTV;
    private static LinearLayout stopTipsLayout;
    private static AppCompatCheckBox stopTipsCheckbox;
    /**
     * ID of the tutorial on screen; null marks a tutorial that may be shown any number of times
     * and offers the "stop tips" checkbox.
     */
    private static String currentTutorialID;
    private static ArrayList<Spannable> tutorialDescriptions;
    private static ArrayList<Integer> tutorialImages;
    private InputFilter fileNameInputFilter; // removes characters not allowed in file names
    private LinearLayout KPILayout;
    private ImageButton KPIArrow;
    private static Dialog tutorialDialog;
    /**
     * Created on the thread that builds the fragment, and used to hide the slider 300 ms after the
     * finger is lifted.
     */
    private Handler handler = new Handler();
    int[] askForFeedbackDays = new int[]{0, 1, 3, 7, 12, 20, 30, 50, 100};
    /**
     * Short date for KPI values and the entry dialog; it is also the date shown in large print,
     * where the first two characters are enlarged.
     */
    SimpleDateFormat sdf_date = new SimpleDateFormat("dd MMM");
    SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm");
    private RecyclerView rvSubCategory;
    private subCategoryAdapterFull adapterSubCategory;
    private boolean have_to_add_sections = true;
    /**
     * Every entry plus the date header rows (isSection == 1), shared by reference with RVAdapter;
     * most loops skip headers by testing isSection == 0.
     */
    private ArrayList<Event> events;
    private RVAdapter adapter;
    private RecyclerView rvEventCards;
    /**
     * Entries whose timer is running; saved under "ongoing_events" after each change so they
     * survive a restart, and matched against events with contains, which relies on Event equality.
     */
    private ArrayList<Event> ongoingEvents = new ArrayList<>();
    private FeaturesAdapter adapterFeatures;
    /**
     * Used both for the date shown in the entry dialog and for the date field of every line in the
     * item files, so a change of pattern makes older lines fail to parse; loadEventsFromFile then
     * skips those lines.
     */
    private SimpleDateFormat textDateFormat;
    private long first_time_open;
    private TextView filterAppliedTV;
    private ImageButton filterAppliedButton;
    private LinearLayout filterAppliedLayout;
    private Animation blinkAnimation;
    private boolean tutorial_showed;
    private Animation rotationAnimationUP;
    private Animation rotationAnimationDOWN;
    private RelativeLayout categoryCardBottom0;
    private RelativeLayout categoryCardBottom1;
    private RelativeLayout categoryCardBottom2;
    private RelativeLayout categoryCardBottom3;
    private RelativeLayout categoryCardBottom4;
    private RelativeLayout categoryCardBottom5;
    private HorizontalScrollView scrollView;
    private InputFilter dataLineInputFilter; // removes characters not allowed in data lines
    /**
     * Summability of the title the KPI type spinner was last filled for; addKPIsToSpinner resets
     * the selection when it changes, because the positions then map to different KPI types.
     */
    private boolean isSummableKPI;
    private TextView KPITextView;
    /**
     * Entry being edited; null means the entry dialog adds a new one, and
     * updateFilesAfterAddingEvent only rewrites an old item file when it is set.
     */
    private Event currentEvent;
    private StringBuilder sb;
    private ImageButton c0;
    private ImageButton c1;
    private ImageButton c2;
    private ImageButton c3;
    private ImageButton c4;
    private ImageButton c5;
    private ImageButton sun0;
    private ImageButton sun1;
    private ImageButton sun2;
    private ImageButton sun3;
    private ImageButton sun4;
    private ImageButton sun5;
    private TextView t0;
    private TextView t1;
    private TextView t2;
    private TextView t3;
    private TextView t4;
    private TextView t5;
    private ImageButton arrow0;
    private ImageButton arrow1;
    private ImageButton arrow2;
    private ImageButton arrow3;
    private ImageButton arrow4;
    private ImageButton arrow5;
    private TextView calendarTextView;
    private ImageButton calendarButton;
    private int[] colorArrayA;
    private int[] colorArrayB;
    private Animation categoryTitleIN;
    private Animation categoryTitleOUT;
    private static DotsIndicator dotsIndicator;
    private static ViewPager pager;
    private ArrayList<Integer> colorList;
    private int width;
    private int height;
    /**
     * Category whose item panel is open, or -1 for none; several methods index the matrices with
     * it and so need a panel to be open.
     */
    private int categoryOpened = -1;
    /**
     * Concatenated keys, one per item selected in the filter, each built as charSeparator,
     * category index, title, charSeparator; for example, item Walk in category 3 adds
     * charSeparator + "3Walk" + charSeparator. It is persisted as "visibility_string" and passed
     * to the adapter's filter.
     */
    private String visibilityString = "";
    private CardView textArrowCard0;
    private CardView textArrowCard1;
    private CardView textArrowCard2;
    private CardView textArrowCard3;
    private CardView textArrowCard4;
    private CardView textArrowCard5;
    private ArrayList<KPI> kpis;
    private KPIAdapter kpiAdapter;
    /**
     * Position of the KPI being edited in kpis, or -1 when the dialog adds a new one.
     */
    private int currentKPIIndex;
    private RecyclerView kpiRecyclerView;
    private int currentKPICategory;
    private String currentKPIDesc;
    private ArrayList<KPI> kpisPreview;
    private KPIAdapter kpiAdapterPreview;
    private RecyclerView kpiRecyclerViewPreview;
    private String currentKPITitle;
    /**
     * Whether the KPI list is shown; openCloseKPILayout flips it after acting on the old value, so
     * a call reverses whatever is on screen.
     */
    private boolean visibleKPI;
    private SharedPreferences preferences;
    /**
     * App files directory; all item folders sit under path + "/ITEMS".
     */
    private String path;
    private String[] kpiTypes;
    private KPI currentKPI;
    /**
     * Must match the six hard-wired sets of category views and listeners; the folder parser also
     * reads the index from a single leading digit, so the index has to stay below ten.
     */
    private int numberOfCategories = 6;
    // Visibility data structures
    private Boolean[][] visibilityMatrix;
    /**
     * Item titles per category in sorted file-name order; unitMatrix, isSummableMatrix,
     * visibilityMatrix and featuresMatrix use the same indexes, so a title's index in this row
     * addresses its unit, flag, filter state and feature header.
     */
    private String[][] itemsMatrix = new String[numberOfCategories][];
    private String[][] unitMatrix = new String[numberOfCategories][];
    private String[] categoryMatrix = new String[numberOfCategories];
    private Boolean[][] isSummableMatrix = new Boolean[numberOfCategories][];
    private String[][] featuresMatrix = new String[numberOfCategories][];
    /**
     * Shows the KPI tutorial the first time (it is marked as seen) and then toggles the KPI strip
     * with animation.
     */
    public View.OnClickListener KPILayoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ArrayList<Integer> imagesList;
            ArrayList<Spannable> descriptionList;
            imagesList = new ArrayList<>();
            descriptionList = new ArrayList<>();

            imagesList.add(R.drawable.tutorial_0_kpi);
            descriptionList.add(new SpannableStringBuilder(getString(R.string.tutorial_0_kpi)));

            imagesList.add(R.drawable.tutorial_1_kpi);
            descriptionList.add(new SpannableStringBuilder(getString(R.string.tutorial_1_kpi)));

            showTutorial(getContext(), imagesList, descriptionList, "tutorial_kpi");
            openCloseKPILayout(true);
        }
    };

    /**
     * Toggles a whole category in the filter; the clicked view's tag holds the category index and
     * its selected state tells whether the category is already selected.
     */
    public View.OnClickListener onCategoryFilterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (v.isSelected()){
                // Removing each item's key also removes duplicate copies, because visibilityRemove
                // uses String.replace on every occurrence.
                for (int i=0; i< itemsMatrix[(int) v.getTag()].length; i++){ visibilityRemove((int) v.getTag(), i); }
                v.setSelected(false);
                // The open panel's rows show per-item filter state, so they are redrawn after the
                // matrix changes.
                if (categoryOpened != -1) { rvSubCategory.getAdapter().notifyDataSetChanged(); }
            }
            else {
                // visibilityAddAll appends a key for every item, including items already selected.
                visibilityAddAll((int) v.getTag());
                if (categoryOpened != -1) { rvSubCategory.getAdapter().notifyDataSetChanged(); }
                v.setSelected(true);
            }
            // Reapplies the filter and rebuilds date headers so the list matches the new
            // selection.
            filterEvents();
        }
    };

    // An empty category title means the category is closed: open it, otherwise close the open one
    private View.OnClickListener OpenSubcategoriesClickListener0 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (t0.getText().toString().compareTo("") == 0) {
                openCategoryRecyclerView(0);
            } else {
                closeCategoryRecyclerView();
            }
        }
    };
    private View.OnClickListener OpenSubcategoriesClickListener1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (t1.getText().toString().compareTo("") == 0) {
                openCategoryRecyclerView(1);
            } else {
                closeCategoryRecyclerView();
            }
        }
    };
    private View.OnClickListener OpenSubcategoriesClickListener2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (t2.getText().toString().compareTo("") == 0) {
                openCategoryRecyclerView(2);
            } else {
                closeCategoryRecyclerView();
            }
        }
    };
    private View.OnClickListener OpenSubcategoriesClickListener3 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (t3.getText().toString().compareTo("") == 0) {
                openCategoryRecyclerView(3);
            } else {
                closeCategoryRecyclerView();
            }
        }
    };
    private View.OnClickListener OpenSubcategoriesClickListener4 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (t4.getText().toString().compareTo("") == 0) {
                openCategoryRecyclerView(4);
            } else {
                closeCategoryRecyclerView();
            }
        }
    };
    private View.OnClickListener OpenSubcategoriesClickListener5 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (t5.getText().toString().compareTo("") == 0) {
                openCategoryRecyclerView(5);
            } else {
                closeCategoryRecyclerView();
            }
        }
    };

    /**
     * Builds the screen; the calls run in an order the later ones depend on.
     */
    @Override
    @SuppressLint("NewApi")
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_calendar, container, false);
        // Initializes the material widgets library's theme manager before any of its spinners are
        // created in the dialogs.
        ThemeManager.init(getContext(), 1, 0, null);
        textDateFormat = new SimpleDateFormat("dd MMM yyyy - HH:mm");
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        // Must precede loadItems, since updateCategoriesAndEventsFromFiles builds visibilityMatrix
        // from visibilityString.
        loadVisibilityString();
        // Input filters are created before any dialog applies them to its text fields.
        setupInputFilter();
        // Looks up the category views that forceUpdateVisibilityIcons and the panel methods write
        // to, so it has to run before them.
        setupCategoryButtons();
        // Creates the events list and its adapter, which loadItems fills and sortEventsList
        // notifies.
        setupRecyclerViews();
        setupAnimations();
        // Static copy of the context used by the static tutorial label code and by the
        // notification and color lookups.
        context = getContext();
        eventTypes = new String[]{getString(R.string.std_type), getString(R.string.timer_type),
                getString(R.string.slider_type)};
        // Order matters: KPI dialog code maps spinner positions to these indexes, with the three
        // totals at 5 to 7 and the three averages at 8 to 10.
        kpiTypes = new String[]{getString(R.string.time_since_last_kpi), getString(R.string.last_entry_kpi),
                getString(R.string.current_serie_kpi), getString(R.string.maximum_kpi), getString(R.string.minimum_kpi),
                getString(R.string.total_kpi), getString(R.string.total_last_7_kpi),
                getString(R.string.total_last_30_kpi), getString(R.string.avg_kpi), getString(R.string.avg_last_7_kpi),
                getString(R.string.avg_last_30_kpi)};
        // Indexed by unit type: 0 plain unit, 1 timer, 2 slider.
        eventTypesPlaceHolders = new String[]{getString(R.string.unit_hint), getString(R.string.timer_hint), "/10"};
        colorArrayA = new int[]{ContextCompat.getColor(context, R.color.c0A),
                ContextCompat.getColor(context, R.color.c1A), ContextCompat.getColor(context, R.color.c2A),
                ContextCompat.getColor(context, R.color.c3A), ContextCompat.getColor(context, R.color.c4A),
                ContextCompat.getColor(context, R.color.c5A)};
        colorArrayB = new int[]{ContextCompat.getColor(context, R.color.c0B),
                ContextCompat.getColor(context, R.color.c1B), ContextCompat.getColor(context, R.color.c2B),
                ContextCompat.getColor(context, R.color.c3B), ContextCompat.getColor(context, R.color.c4B),
                ContextCompat.getColor(context, R.color.c5B)};
        // The localized suffixes are wrapped in single quotes so SimpleDateFormat prints them as
        // literal text instead of reading their letters as pattern fields.
        sdf_time_dh = new SimpleDateFormat("dd'" + context.getString(R.string.days_short) + "' HH'"
                + context.getString(R.string.hours) + "'");
        sdf_time_hm = new SimpleDateFormat("HH'" + context.getString(R.string.hours) + "' mm'"
                + context.getString(R.string.minutes) + "'");
        sdf_time_ms = new SimpleDateFormat("mm'" + context.getString(R.string.minutes) + "' ss'"
                + context.getString(R.string.sec) + "'");
        // Item folders live in internal storage under this path.
        path = getContext().getFilesDir().getPath();
        preferences = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE);
        // createFiles seeds defaults on first run and already builds the matrices; loadItems then
        // rebuilds them and reads the entries.
        createFiles();
        loadItems();
        // Applies the saved filter and date headers to the freshly loaded list.
        filterEvents();
        forceUpdateVisibilityIcons();
        // KPIs are computed from events and the matrices, so this comes after loadItems.
        setupkpis();
        // Records the state hashes and recomputes all KPIs a second time with the list now
        // complete.
        updateItemCheckAndKPIs();
        return fragmentView;
    }

    /*
    Show a tutorial dialog; a tutorial with an ID is shown only once
     */
    public static Boolean showTutorial(Context appcontext, ArrayList<Integer> imagesPassed,
                               ArrayList<Spannable> descriptionsPassed, String currentTutorial) {
        // A null ID always shows; otherwise the tutorial shows only when nothing has been saved
        // under its ID. The method returns true when it showed and false otherwise, and onResume
        // uses false to show a tip instead.
        if (currentTutorial == null || (MainActivity.loadObject(appcontext, Boolean.class, currentTutorial) == null)) {
            // Stored in static fields so that the page listener, the label listeners and
            // adjustTutorialTV, which outlive this call, can reach them.
            currentTutorialID = currentTutorial;
            tutorialDialog = new Dialog(appcontext);
            tutorialDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            tutorialDialog.setContentView(R.layout.tutorial_dialog);
            tutorialDialog.setCanceledOnTouchOutside(false);
            tutorialDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            leftTV = tutorialDialog.findViewById(R.id.left_tv);
            rightTV = tutorialDialog.findViewById(R.id.right_tv);
            dotsIndicator = tutorialDialog.findViewById(R.id.dots_indicator);
            stopTipsLayout = tutorialDialog.findViewById(R.id.tips_layout);
            stopTipsCheckbox = tutorialDialog.findViewById(R.id.checkbox);

            LinearLayout mainLayout = tutorialDialog.findViewById(R.id.dialog_layout);
            ViewGroup.LayoutParams params = mainLayout.getLayoutParams();

            Display display = ((WindowManager) appcontext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;

            // Makes the dialog square at 80 % of the display width; a 1080 px wide display gives
            // an 864 by 864 px dialog.
            params.height = params.width = (int) (width * 0.8f);
            mainLayout.setLayoutParams(params);

            // The same lists are handed to the pager adapter and kept for the page count used by
            // the labels.
            tutorialImages = imagesPassed;
            tutorialDescriptions = descriptionsPassed;
            MyPageAdapter adapter = new MyPageAdapter(appcontext, tutorialImages, tutorialDescriptions);
            pager = tutorialDialog.findViewById(R.id.viewpager);
            pager.setAdapter(adapter);
            dotsIndicator.setViewPager(pager);
            pager.setPageTransformer(true, new TutorialPageTransformer());

            // A single page needs no "previous" label or dots, and its only button closes.
            if (tutorialImages.size() == 1) {
                leftTV.setVisibility(View.GONE);
                rightTV.setText(appcontext.getString(R.string.close_tutorial));
                dotsIndicator.setVisibility(View.GONE);
            }

            // Only an ID-less tutorial offers the checkbox that stops further tips.
            if (currentTutorialID == null) {
                stopTipsLayout.setVisibility(View.VISIBLE);
            } else {
                stopTipsLayout.setVisibility(View.GONE);
            }

            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    adjustTutorialTV(position, tutorialImages.size());
                }

                @Override
                public void onPageSelected(int position) {
                    adjustTutorialTV(position, tutorialImages.size());
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            leftTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(pager.getCurrentItem() - 1, true);
                }
            });

            rightTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The preference is saved on any press of the right label while the box is
                    // checked, not only on the last page.
                    if (stopTipsCheckbox.isChecked()) {
                        MainActivity.saveObject(appcontext,true,"stop_showing_tips");
                    }
                    // Advances one page, or closes the dialog when the last page is showing.
                    if (pager.getCurrentItem() < tutorialImages.size() -1 ) {
                        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                    } else {
                        tutorialDialog.dismiss();
                    }
                }
            });

            tutorialDialog.show();
            // The ID is marked as seen as soon as the dialog shows, so closing it early still
            // counts as seen.
            if (currentTutorialID != null) {
                MainActivity.saveObject(appcontext, true, currentTutorialID);
            }

            tutorialDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });
            return true;
        } else {
            return false;
        }
    }

    // Shows the "previous" label only after the first page and turns "next" into "close" on the last one
    private static void adjustTutorialTV(int position, int count) {
        // With one page the labels set in showTutorial stay as they are.
        if(count > 1) {
            if(position == 0)
                leftTV.setVisibility(View.INVISIBLE);
            else leftTV.setVisibility(View.VISIBLE);
            if(position == count - 1)
                rightTV.setText(context.getString(R.string.close_tutorial));
            else rightTV.setText(context.getString(R.string.next_tutorial));
        }
    }

    /**
     * Loads the saved KPIs into the horizontal strip, wires the three tap targets to the same
     * listener and restores the strip's saved open or closed state without animation.
     */
    private void setupkpis() {

        loadKPIs();

        kpiRecyclerView = fragmentView.findViewById(R.id.rv_kpi);
        kpiRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL,false);
        kpiRecyclerView.setLayoutManager(layoutManager);

        kpiAdapter = new KPIAdapter(kpis, getContext(), this, 0);
        kpiRecyclerView.setAdapter(kpiAdapter);

        KPILayout = fragmentView.findViewById(R.id.kpi_layout);
        KPITextView = fragmentView.findViewById(R.id.kpi_textview);
        KPIArrow = fragmentView.findViewById(R.id.kpi_arrow);
        KPIArrow.setOnClickListener(KPILayoutListener);
        KPILayout.setOnClickListener(KPILayoutListener);
        KPITextView.setOnClickListener(KPILayoutListener);

        // setFillAfter keeps the arrow in its rotated position after the animation ends.
        rotationAnimationUP = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
        rotationAnimationUP.setFillAfter(true);

        rotationAnimationDOWN = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_down);
        rotationAnimationDOWN.setFillAfter(true);

        // The preference records whether the strip was open; for example a stored true is flipped
        // to false, the call below then opens the strip and flips it back to true before saving.
        visibleKPI = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("visible_kpi", false);

        visibleKPI ^= true; //to negate the effect in openCloseKPILayout
        openCloseKPILayout(false);

    }

    /**
     * Flips the KPI strip between its list and its collapsed label; the boolean chooses a 500 ms
     * arrow rotation or an instant one.
     */
    private void openCloseKPILayout(Boolean animation) {

        if(visibleKPI) {
            if(animation)
                rotationAnimationUP.setDuration(500);
            else rotationAnimationUP.setDuration(0);
            KPIArrow.startAnimation(rotationAnimationUP);
            kpiRecyclerView.setVisibility(View.GONE);
            KPITextView.setVisibility(View.VISIBLE);
        } else {
            if(animation)
                rotationAnimationDOWN.setDuration(500);
            else rotationAnimationDOWN.setDuration(0);
            KPIArrow.startAnimation(rotationAnimationDOWN);
            kpiRecyclerView.setVisibility(View.VISIBLE);
            KPITextView.setVisibility(View.GONE);
            // KPIs are recomputed only when the list becomes visible.
            updateKPIs();
        }

        // Flipped after the branch, so the stored value describes the state just shown.
        visibleKPI ^= true;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        editor.putBoolean("visible_kpi", visibleKPI);
        editor.commit();

    }

    /**
     * Loads saved KPIs and makes sure the last element is the "add new" placeholder, which the
     * okButton code keeps last by inserting new KPIs at index 0.
     */
    private void loadKPIs() {
        kpis = (ArrayList<KPI>) MainActivity.loadObject(getContext(), new TypeToken<List<KPI>>(){}.getType(), "kpis");
        if(kpis == null) kpis = new ArrayList<KPI>();
        // The placeholder is saved with the list, so it is added only when the last element is not
        // already one.
        if(kpis.size() < 1 || kpis.get(kpis.size() - 1).description.compareTo(getString(R.string.add_new)) != 0)
            kpis.add(new KPI(getString(R.string.add_new), 0,"", "", ""));
    }

    /**
     * Replaces every KPI with a freshly computed copy; the placeholder's description matches no
     * KPI type, so it comes back with an empty value and unit.
     */
    private void updateKPIs() {
        for(int i = 0; i < kpis.size(); i++)
            kpis.set(i, computeKPI(kpis.get(i).description, kpis.get(i).category, kpis.get(i).title));

        kpiAdapter.notifyDataSetChanged();
    }

    @Override
    public void recyclerViewListClickedKPI(View v, int position) {

        // Taps are ignored while the KPI dialog is open; the adapter's tag says whether the tap
        // deletes, creates or edits.
        if(kpiDialog == null || !kpiDialog.isShowing()) {
            if(v.getTag().toString().compareTo("DELETE") == 0) {
                kpis.remove(position);
                saveKPIs();
                kpiAdapter.notifyDataSetChanged();
            }
            else if(v.getTag().toString().compareTo("NEW") == 0)
                openKPIDialog(null);
            else openKPIDialog(kpis.get(position));
        }
    }

    /**
     * Builds a new KPI dialog on each call; it reuses the okButton, deleteButton and spinner
     * fields shared with the other dialogs, so those fields belong to whichever dialog opened
     * last.
     */
    public void openKPIDialog(KPI currentKPI) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(R.layout.add_kpi_dialog);
        kpiDialog = builder.create();
        kpiDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        kpiDialog.show();

        okButton = kpiDialog.findViewById(R.id.ok_button);
        deleteButton = kpiDialog.findViewById(R.id.delete_button);

        categorySpinner = kpiDialog.findViewById(R.id.category_spinner);
        subCategorySpinner = kpiDialog.findViewById(R.id.event_spinner);
        descSpinner = kpiDialog.findViewById(R.id.desc_spinner);
        categoryLayout = kpiDialog.findViewById(R.id.category_layout);

        kpiRecyclerViewPreview = kpiDialog.findViewById(R.id.rv_kpi);
        kpiRecyclerViewPreview.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL,false);
        kpiRecyclerViewPreview.setLayoutManager(layoutManager);
        kpisPreview = new ArrayList<KPI>();
        // The preview list holds one KPI that each spinner change recomputes.
        kpiAdapterPreview = new KPIAdapter(kpisPreview, getContext(), this, 0);
        kpiRecyclerViewPreview.setAdapter(kpiAdapterPreview);

        this.currentKPI = currentKPI;

        if(this.currentKPI != null) {
            currentKPICategory = currentKPI.category;
            currentKPITitle = currentKPI.title;
            currentKPIDesc = currentKPI.description;
            currentKPIIndex = kpis.indexOf(this.currentKPI);
        } else {
            // A new KPI defaults to the newest entry's item, since events is sorted newest first.
            currentKPIIndex = -1;
            Event lastEvent = findLastEvent();
            if(lastEvent != null) {
                currentKPICategory = lastEvent.category;
                currentKPITitle = lastEvent.title;
                currentKPIDesc = kpiTypes[0];
            } else {
                currentKPICategory = 0;
                // With no entries at all, the first item of category 0 is used, so that row must
                // not be empty.
                currentKPITitle = itemsMatrix[0][0];
                currentKPIDesc = kpiTypes[0];
            }
        }
        kpisPreview.clear();
        kpisPreview.add(computeKPI(currentKPIDesc, currentKPICategory, currentKPITitle));
        kpiAdapterPreview.notifyDataSetChanged();

        spinnerAdapterSubCategory = new ArrayAdapter<String>(getContext(), R.layout.spinner_row_event);
        spinnerAdapterSubCategory.addAll(itemsMatrix[currentKPICategory]);
        subCategorySpinner.setAdapter(spinnerAdapterSubCategory);
        List<String> subCategoryList = Arrays.asList(itemsMatrix[currentKPICategory]);
        // indexOf gives -1 when the title is not in the category.
        int index = subCategoryList.indexOf(currentKPITitle);
        subCategorySpinner.setSelection(index);

        spinnerAdapterDesc = new ArrayAdapter<String>(getContext(), R.layout.spinner_row_event);
        // Fills the type spinner with the six types that fit the item's summability before a
        // selection is made.
        addKPIsToSpinner(currentKPICategory, getCurrentTitleIndex(currentKPICategory, currentKPITitle));
        // A non-summable title's list lacks the three totals (kpiTypes 5 to 7), so the types after
        // them shift down by 3. For example, kpiTypes index 8 becomes spinner position 5.
        int typeIndex = Arrays.asList(kpiTypes).indexOf(currentKPIDesc);
        // The mapping from kpiTypes index to spinner position is explained just above.
        if(isSummableMatrix[currentKPICategory][getCurrentTitleIndex(currentKPICategory, currentKPITitle)])
            descSpinner.setSelection(typeIndex);
        else descSpinner.setSelection(typeIndex < 5 ? typeIndex : typeIndex - 3);

        spinnerAdapterCategory = new ArrayAdapter<String>(getContext(), R.layout.spinner_row_category);
        spinnerAdapterCategory.addAll(categoryMatrix);
        categorySpinner.setAdapter(spinnerAdapterCategory);
        // The selected category's row view is its first child; its text is whitened to read on the
        // colored background.
        TextView categoryTV = (TextView) categorySpinner.getChildAt(0);
        categoryTV.setTextColor(Color.parseColor("#ffffff"));
        categorySpinner.setSelection(currentKPICategory);
        categorySpinner.setBackgroundColor(colorArrayA[currentKPICategory]);
        categoryLayout.setBackgroundColor(colorArrayA[currentKPICategory]);
        okButton.setBackgroundTintList(ColorStateList.valueOf(colorArrayA[currentKPICategory]));

        categorySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(Spinner spinner, View view, int position, long id) {
                // A category with an empty item row is not selectable. The selection falls back
                // to category 0, which runs this listener again for it.
                if(itemsMatrix[position].length > 0) {
                    // Switching category resets the title to the first item and refills the item
                    // and type spinners.
                    currentKPICategory = position;
                    categorySpinner.setBackgroundColor(colorArrayA[position]);
                    categoryLayout.setBackgroundColor(colorArrayA[position]);
                    okButton.setBackgroundTintList(ColorStateList.valueOf(colorArrayA[position]));
                    subCategorySpinner.setSelection(0);
                    spinnerAdapterSubCategory.clear();
                    spinnerAdapterSubCategory.addAll(itemsMatrix[currentKPICategory]);
                    currentKPITitle = itemsMatrix[currentKPICategory][0];

                    addKPIsToSpinner(currentKPICategory, getCurrentTitleIndex(currentKPICategory, currentKPITitle));

                } else {
                    categorySpinner.setSelection(0);
                }
                // The preview is recomputed after every category change, including the fallback to
                // category 0.
                kpisPreview.clear();
                kpisPreview.add(computeKPI(currentKPIDesc, currentKPICategory, currentKPITitle));
                kpiAdapterPreview.notifyDataSetChanged();
            }

        });

        subCategorySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(Spinner spinner, View view, int position, long id) {
                // The type spinner is refilled because the new title may differ in summability.
                currentKPITitle = itemsMatrix[currentKPICategory][position];
                addKPIsToSpinner(currentKPICategory, getCurrentTitleIndex(currentKPICategory, currentKPITitle));
                kpisPreview.clear();
                kpisPreview.add(computeKPI(currentKPIDesc, currentKPICategory, currentKPITitle));
                kpiAdapterPreview.notifyDataSetChanged();
            }

        });

        descSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(Spinner spinner, View view, int position, long id) {
                // This is the inverse of the mapping used when the dialog opens. For a
                // non-summable title, spinner position p stands for kpiTypes[p] below 5 and for
                // kpiTypes[p + 3] from 5 on.
                if(isSummableMatrix[currentKPICategory][getCurrentTitleIndex(currentKPICategory, currentKPITitle)])
                    currentKPIDesc = kpiTypes[position];
                else currentKPIDesc = kpiTypes[position < 5 ? position : position + 3];
                kpisPreview.clear();
                kpisPreview.add(computeKPI(currentKPIDesc, currentKPICategory, currentKPITitle));
                kpiAdapterPreview.notifyDataSetChanged();
                // Forces a redraw of the preview strip after the new value is in place.
                kpiRecyclerViewPreview.invalidate();
            }

        });

        okButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new KPI goes to index 0 so the placeholder stays last, and the strip scrolls
                // back to the start to show it.
                if(FragmentCalendar.this.currentKPI == null) {
                    kpis.add(0, computeKPI(currentKPIDesc, currentKPICategory, currentKPITitle));
                    kpiAdapter.notifyDataSetChanged();
                    LinearLayoutManager llm = (LinearLayoutManager) kpiRecyclerView.getLayoutManager();
                    llm.scrollToPositionWithOffset(0, 0);
                } else {
                    // An edit replaces the KPI at the index found when the dialog opened.
                    kpis.set(currentKPIIndex, computeKPI(currentKPIDesc, currentKPICategory, currentKPITitle));
                    kpiAdapter.notifyDataSetChanged();
                }

                // Saved after either branch so the stored list matches the strip.
                saveKPIs();
                kpiDialog.dismiss();
            }
        });

        deleteButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For a new KPI nothing is removed, but the list is still saved and the dialog
                // closed.
                if(FragmentCalendar.this.currentKPI != null) {
                    kpis.remove(FragmentCalendar.this.currentKPI);
                    kpiAdapter.notifyDataSetChanged();
                }
                saveKPIs();
                kpiDialog.dismiss();
            }
        });

    }

    /**
     * Returns the first non-header entry, which is the newest since the list is sorted by date
     * descending, or null when there are none.
     */
    private Event findLastEvent() {
        for(Event event : events)
            if(event.isSection == 0) return event;
        return null;
    }

    /**
     * Fills the KPI type spinner for one item: a summable item keeps the three totals and loses
     * the three averages, a non-summable one the reverse, so each list has eight types.
     */
    private void addKPIsToSpinner(int category, int title) {
        // The selection is reset before the new adapter is set whenever summability differs from
        // the last fill.
        if(isSummableKPI != isSummableMatrix[category][title])
            descSpinner.setSelection(0);

        spinnerAdapterDesc = new ArrayAdapter<String>(getContext(), R.layout.spinner_row_event);
        spinnerAdapterDesc.addAll(kpiTypes);
        if(isSummableMatrix[category][title]) {
            spinnerAdapterDesc.remove(getString(R.string.avg_kpi));
            spinnerAdapterDesc.remove(getString(R.string.avg_last_7_kpi));
            spinnerAdapterDesc.remove(getString(R.string.avg_last_30_kpi));
        } else {
            spinnerAdapterDesc.remove(getString(R.string.total_kpi));
            spinnerAdapterDesc.remove(getString(R.string.total_last_7_kpi));
            spinnerAdapterDesc.remove(getString(R.string.total_last_30_kpi));
        }
        // Looked up again on the KPI dialog, so this method works only while that dialog exists.
        descSpinner = kpiDialog.findViewById(R.id.desc_spinner);
        TextView descTV = (TextView) descSpinner.getChildAt(0);
        if(descTV != null) descTV.setText("");
        descSpinner.setAdapter(spinnerAdapterDesc);
        descSpinner.invalidate();
        spinnerAdapterDesc.notifyDataSetChanged();
        // Remembered so the next call can tell whether summability changed.
        isSummableKPI = isSummableMatrix[category][title];
    }

    private void saveKPIs() {
        MainActivity.saveObject(getContext(), kpis,"kpis");
    }

    /** Points the KPIs of an item of the open category at its new title, or drops them when it is null. */
    private void renameKPIs(String oldTitle, String newTitle) {
        // Walks backwards so that removing an element does not skip the one after it.
        for (int i = kpis.size() - 1; i >= 0; i--)
            if (kpis.get(i).category == categoryOpened && kpis.get(i).title.compareTo(oldTitle) == 0) {
                if (newTitle == null) kpis.remove(i);
                else kpis.get(i).title = newTitle;
            }
        saveKPIs();
    }

    /**
     * Builds a KPI for a category index and item title by scanning events; each type fills
     * kpiString and usually unit, and a description matching no type leaves both empty.
     */
    private KPI computeKPI (String description, int support, String supTitle) {
        KPI calc = new KPI(description, support, supTitle,"","");
        String kpiString = "";
        String unit="";

        // The unit-based types index unitMatrix with this value, so they need the title to exist
        // in the category.
        int supTitleIndex= getCurrentTitleIndex(support,supTitle);

        // Counts a run of days with entries for the item: the loop starts at today's value from
        // FragmentStats.getSerialNumber and steps down by one per pass. Today never ends the run
        // but only counts if it has an entry, so entries today and on the two days before give 3,
        // while entries only on the two previous days give 2.
        if(description.compareTo(getString(R.string.current_serie_kpi))==0) {
            //CurrentSerie
            unit=getString(R.string.days);
            Boolean cycle = true;
            int serialnumber = FragmentStats.getSerialNumber(Calendar.getInstance().getTime()) + 1;
            int count = 0;
            while (cycle) {
                cycle = false;
                serialnumber--;
                for (Event event : events) {
                    if (event.isSection == 0)
                        if (FragmentStats.getSerialNumber(event.getDate()) == serialnumber)
                            if (event.category == support)
                                if (event.title.compareTo(supTitle) == 0) {
                                    cycle = true;
                                }

                }
                // A pass whose day had a matching entry adds one to the run.
                if (cycle) count++;
                // Keeps the loop going past today even when today had no entry.
                if (FragmentStats.getSerialNumber(Calendar.getInstance().getTime()) == serialnumber) {
                    cycle = true;
                }
            }
            kpiString=Integer.toString(count);

        } else

        if(description.compareTo(getString(R.string.maximum_kpi))==0) {
            // -9999 is a sentinel: if no matching entry exceeds it, the value shows "-".
            float max = -9999;
            //MAXIMUM
            for (Event event : events) {
                if (event.isSection == 0)
                    if (event.quantity > max)
                        if (event.category == support)
                            if (event.title.compareTo(supTitle) == 0) {
                                max = event.quantity;
                            }
            }
            // The KPI's unit is the item's unit label, or the type placeholder for timer and
            // slider items.
            unit=interpretUnit(unitMatrix[support][supTitleIndex]);
            kpiString = (max != -9999) ? encodeQuantity(max,unitMatrix[support][supTitleIndex]).toString() : "-";
        } else
        if(description.compareTo(getString(R.string.minimum_kpi))==0) {
            //MINIMUM
            float min = 9999;
            // 9999 works the same way as the maximum's sentinel: a matching entry must be below it
            // to count, otherwise the value shows "-".
            for (Event event : events) {
                if (event.isSection == 0)
                    if (event.quantity < min)
                        if (event.category == support)
                            if (event.title.compareTo(supTitle) == 0) {
                                min = event.quantity;
                            }
            }
            unit=interpretUnit(unitMatrix[support][supTitleIndex]);
            kpiString = (min != 9999) ? encodeQuantity(min,unitMatrix[support][supTitleIndex]).toString() : "-";

        } else

        if(description.compareTo(getString(R.string.time_since_last_kpi))==0) {
            //TIME SINCE LAST
            Calendar c = Calendar.getInstance();
            // The baseline is a date 100 years back; any matching entry is later, and an unchanged
            // baseline means no entry and shows "-".
            c.set(Calendar.YEAR, c.get(Calendar.YEAR) - 100);
            Date lastUseDate = c.getTime();
            for (Event event : events) {
                if (event.isSection == 0) {
                    if (event.date.after(lastUseDate))
                        if (event.category == support)
                            if (event.title.compareTo(supTitle) == 0) {
                                lastUseDate = event.date;
                            }
                }
            }
            // Elapsed whole seconds since the latest entry, formatted as a duration in the short
            // format; 90 minutes is 5400 s, which is at least 3600, so it shows hours and minutes.
            kpiString = lastUseDate.after(c.getTime()) ? encodeQuantity((int)((Calendar.getInstance().getTimeInMillis() - lastUseDate.getTime())/1000),setUnitType(1),false).toString() : "-";

        } else

        if(description.compareTo(getString(R.string.total_kpi))==0) {
            //TOTAL
            float cumul = 0;
            // Sums every matching quantity whatever the item's summability; the type spinner
            // offers totals only for summable items.
            for (Event event : events) {
                if (event.isSection == 0) {
                    if (event.category == support)
                        if (event.title.compareTo(supTitle) == 0) {
                            cumul += event.quantity;
                        }
                }

            }
            kpiString = encodeQuantity(cumul,unitMatrix[support][supTitleIndex]).toString();
            unit=interpretUnit(unitMatrix[support][supTitleIndex]);

        } else
        if(description.compareTo(getString(R.string.total_last_7_kpi))==0) {
            //TOTAL LAST 7
            float cumul = 0;
            for (Event event : events) {
                // Includes entries whose day value is at most 7 below today's, so today and the
                // seven days before (eight days in all) count; with today at 100, days 93 to 100
                // are summed.
                if (event.isSection == 0)
                    if ((FragmentStats.getSerialNumber(Calendar.getInstance().getTime()) - FragmentStats.getSerialNumber(event.date)) <= 7)
                        if (event.category == support)
                            if (event.title.compareTo(supTitle) == 0) {
                                cumul+=event.quantity;
                            }
            }
            kpiString = encodeQuantity(cumul,unitMatrix[support][supTitleIndex]).toString();
            unit=interpretUnit(unitMatrix[support][supTitleIndex]);


        }else
        if(description.compareTo(getString(R.string.total_last_30_kpi))==0) {
            //TOTAL LAST 30
            float cumul = 0;
            for (Event event : events) {
                // Same window rule with 30: today and the thirty days before.
                if (event.isSection == 0)
                    if ((FragmentStats.getSerialNumber(Calendar.getInstance().getTime()) - FragmentStats.getSerialNumber(event.date)) <= 30)
                        if (event.category == support)
                            if (event.title.compareTo(supTitle) == 0) {
                                cumul+=event.quantity;
                            }
            }
            kpiString = encodeQuantity(cumul,unitMatrix[support][supTitleIndex]).toString();
            unit=interpretUnit(unitMatrix[support][supTitleIndex]);

        }else

        if(description.compareTo(getString(R.string.avg_kpi))==0) {
            //AVERAGE
            float cumul = 0; int count = 0;
            // With no matching entry, count stays 0 and cumul/count is NaN; encodeQuantity keeps
            // "-" for plain units, while for timer units the NaN is cast to 0 seconds and prints
            // as a zero duration.
            for (Event event : events) {
                if (event.isSection == 0) {
                    if (event.category == support)
                        if (event.title.compareTo(supTitle) == 0) {
                            cumul+=event.quantity; count++;
                        }
                }

            }
            kpiString = encodeQuantity(cumul/count,unitMatrix[support][supTitleIndex]).toString();
            unit=interpretUnit(unitMatrix[support][supTitleIndex]);

        } else
        if(description.compareTo(getString(R.string.avg_last_7_kpi))==0) {
            //AVERAGE LAST 7
            float cumul = 0; int count = 0;
            for (Event event : events) {
                // Same eight-day window as the 7-day total.
                if (event.isSection == 0)
                    if ((FragmentStats.getSerialNumber(Calendar.getInstance().getTime()) - FragmentStats.getSerialNumber(event.date)) <= 7)
                        if (event.category == support)
                            if (event.title.compareTo(supTitle) == 0) {
                                cumul+=event.quantity; count++;
                            }
            }
            kpiString = encodeQuantity(cumul/count,unitMatrix[support][supTitleIndex]).toString();
            unit=interpretUnit(unitMatrix[support][supTitleIndex]);

        } else
        if(description.compareTo(getString(R.string.avg_last_30_kpi))==0) {
            //AVERAGE LAST 30
            float cumul = 0; int count = 0;
            for (Event event : events) {
                // Same 31-day window as the 30-day total.
                if (event.isSection == 0)
                    if ((FragmentStats.getSerialNumber(Calendar.getInstance().getTime()) - FragmentStats.getSerialNumber(event.date)) <= 30)
                        if (event.category == support)
                            if (event.title.compareTo(supTitle) == 0) {
                                cumul+=event.quantity; count++;
                            }
            }
            kpiString = encodeQuantity(cumul/count,unitMatrix[support][supTitleIndex]).toString();
            unit=interpretUnit(unitMatrix[support][supTitleIndex]);

        } else
        if(description.compareTo(getString(R.string.last_entry_kpi))==0) {
            //LAST ENTRY
            Calendar c = Calendar.getInstance();
            // Same baseline approach as the time-since-last KPI; the result is a day-month date
            // printed in upper case.
            c.set(Calendar.YEAR, c.get(Calendar.YEAR) -100);
            Date entry = c.getTime();
            for (Event event : events) {
                if (event.isSection == 0) {
                    if (event.date.after(entry))
                        if (event.category == support)
                            if (event.title.compareTo(supTitle) == 0) {
                                entry = event.date;
                            }
                }
            }
            kpiString = entry.after(c.getTime()) ?  sdf_date.format(entry).toUpperCase() : "-";

        }
        calc.value=kpiString;
        // Durations carry their own suffixes, so the timer placeholder unit is dropped.
        if(unit.compareTo(eventTypesPlaceHolders[1])==0){
            unit= "";}
        calc.unit=unit;
        return calc;
    }

    public void updateRecyclerviewTimers(){
        adapter.notifyDataSetChanged();
    }

    /**
     * The task's first run is one second after scheduling and then once a second, on the Timer's
     * own thread; the work is posted to the UI thread and skipped while the fragment has no
     * activity.
     */
    private void startTimer(){
        timeTimer = new Timer();
        timeTimer.schedule(new TimerTask(){
            @Override
            public void run(){
                if(getActivity()!=null)
                getActivity().runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        Date nowDate = Calendar.getInstance().getTime();
                        // Only entries also present in ongoingEvents are updated, found through
                        // equality by contains.
                        for(int i=0; i<events.size(); i++){
                            if(ongoingEvents.contains(events.get(i))){
                                // Elapsed milliseconds divided by 1000 gives whole seconds; an
                                // entry started 90 s ago gets 90.
                                events.get(i).quantity =
                                        (nowDate.getTime() - events.get(i).ongoingStartDate.getTime()) / 1000;
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
            }
        }, 1000, 1000);

    }

    /**
     * Starts after one second and then repeats every ten seconds, recomputing the KPI values on
     * the UI thread.
     */
    private void startTimerKPI(){
        timeTimerKPI = new Timer();
        timeTimerKPI.schedule(new TimerTask(){
            @Override
            public void run(){
                if(getActivity()!=null)
                getActivity().runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        updateKPIs();
                    }});
            }
        }, 1000, 10000);

    }

    /**
     * Cancels and clears both timers; it is safe to call when they were never started, and
     * onResume calls it before starting new ones.
     */
    public static void stopTimers(){
        if(timeTimer!=null)
            timeTimer.cancel();
        timeTimer=null;
        if(timeTimerKPI!=null)
            timeTimerKPI.cancel();
        timeTimerKPI=null;
    }


    /**
     * Marks the entry as running, records its start time, saves the running list and posts the
     * persistent notification.
     */
    public void  startEventTimer(Event newEvent){
        ongoingEvents.add(newEvent);
        newEvent.isOngoing = true;
        newEvent.ongoingStartDate=Calendar.getInstance().getTime();

        adapter.notifyDataSetChanged();
        updateOngoingEvents();

        createTimerNotification(newEvent);
    }

    /**
     * Posts the ongoing notification for a running entry; the ID is the category index plus the
     * title's hash, the same formula removeNotification uses to find it again.
     */
    private void createTimerNotification(Event event){
        int notification_ID = event.category+ event.title.hashCode();
        String my_channel_id = "my_channel_01";
        CharSequence my_channel_name = getString(R.string.ongoing_timer_channel);
        NotificationChannel notificationChannel = null;

        // From API 26 notifications must belong to a channel, so one is created here and
        // registered just before notify.
        if(Build.VERSION.SDK_INT>=26) {
            // notifications must be associated to a channel
            int importance = NotificationManager.IMPORTANCE_HIGH;
            notificationChannel = new NotificationChannel(my_channel_id, my_channel_name, importance);
        }

        Intent contentIntent = new Intent(context, MainActivity.class);

        // Together these flags bring an existing MainActivity forward instead of stacking a new
        // one on top.
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(contentIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT means every timer notification shares and
        // refreshes one PendingIntent.
        PendingIntent pendingContentIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);

        Notification noti=null;
        if (Build.VERSION.SDK_INT >= 26) {
            noti = new Notification.Builder(getContext())
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.ongoing_timer_descr) + " " + event.title)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setChannelId(my_channel_id)
                    .setContentIntent(pendingContentIntent)
                    .setOngoing(true)
                    .build();
        } else {
            noti = new Notification.Builder(getContext())
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.ongoing_timer_descr) + " " + event.title)
                    .setOngoing(true)
                    .setContentIntent(pendingContentIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .build();

        }
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel has to exist before notify on API 26 and above.
        if(Build.VERSION.SDK_INT>=26) mNotifyMgr.createNotificationChannel(notificationChannel);
        mNotifyMgr.notify(notification_ID, noti);
    }

    /**
     * Stops a running entry: it leaves the running list, the running list is saved, the
     * notification goes, and the entry's item file is rewritten with the final duration left by
     * the timer.
     */
    public void stopEventTimer(Event oldEvent){
        if(ongoingEvents.contains(oldEvent)){
            ongoingEvents.remove(oldEvent);
            oldEvent.isOngoing  = false;
            adapter.notifyDataSetChanged();
            updateOngoingEvents();
        }
        removeNotification(oldEvent);
        // currentEvent is cleared first so that updateFilesAfterAddingEvent rewrites only this
        // item's file and ignores the placeholder old values passed to it.
        currentEvent = null;
        updateFilesAfterAddingEvent(oldEvent.category, oldEvent.title, oldEvent.unit,0,"","");

    }

    /**
     * Cancels the notification whose ID matches this entry; if none of the active notifications
     * match, it cancels any active notification whose ID matches any known item.
     */
    private void removeNotification(Event event){
        int notification_ID = event.category+event.title.hashCode();
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Lists the notifications this app has showing; the scan below keeps the last match.
        StatusBarNotification[] barmessages = mNotifyMgr.getActiveNotifications();
        int currentNotification = -1;
        for(int i = 0; i<barmessages.length; i++){
            if(barmessages[i].getId()==notification_ID){
                currentNotification=i;
            }
        }
        if(currentNotification!=-1)
            mNotifyMgr.cancel(barmessages[currentNotification].getId());
        else // otherwise cancel the notification of every known item
        {
            for (int k=0; k<numberOfCategories; k++) {
                for (int j = 0; j < this.itemsMatrix[k].length; j++)
                {
                    // Same ID formula as createTimerNotification, applied to every category and
                    // item.
                    int notification_IDLast = k + this.itemsMatrix[k][j].hashCode();
                    int indexNot = -1;
                    for (int i = 0; i < barmessages.length; i++) {
                        if (barmessages[i].getId() == notification_IDLast) {
                            indexNot = i;
                        }
                    }
                    if (indexNot != -1)
                        mNotifyMgr.cancel(barmessages[indexNot].getId());
                }
            }

        }
    }

    /**
     * Saves the running entries so loadOngoingEvents can restore them after a restart.
     */
    public void updateOngoingEvents(){
        MainActivity.saveObject(getContext(), ongoingEvents, "ongoing_events");
    }

    /**
     * Restores saved running entries, marks them running and adds each one not already equal to an
     * entry in events, so a running entry survives a restart even when its item file has no line
     * for it.
     */
    public void loadOngoingEvents(){
        ongoingEvents = new ArrayList<Event>();
        ongoingEvents = (ArrayList<Event>)MainActivity.loadObject(getContext(),new TypeToken<List<Event>>(){}.getType(), "ongoing_events");
        // A missing save is replaced by an empty list so later code can iterate without a null
        // check.
        if(ongoingEvents==null) ongoingEvents = new ArrayList<Event>();

        if(ongoingEvents != null)
            if(ongoingEvents.size()>0){
                for(int i= 0; i<ongoingEvents.size(); i++){
                    ongoingEvents.get(i).isOngoing=true;
                    if(!events.contains(ongoingEvents.get(i))){
                        events.add(ongoingEvents.get(i));

                    }
                }
                adapter.notifyDataSetChanged();
            }
    }

    /**
     * Records the state hashes and recomputes all KPIs; every path that changes entries or items
     * calls it.
     */
    private void updateItemCheckAndKPIs(){
        itemCheck[0] = events.hashCode();
        // Array hash codes are identity-based, so this sum changes when the matrices are rebuilt,
        // not when their contents change.
        itemCheck[1] =  itemsMatrix.hashCode()+ categoryMatrix.hashCode() +
                isSummableMatrix.hashCode() + unitMatrix.hashCode();

        updateKPIs();
    }

    private void setupAnimations(){
        // The CHANGING transition type exists from API 16; it animates size changes when a card
        // panel opens or closes. getLayoutTransition returns null for a layout without one, so
        // both layouts must declare one.
        if(Build.VERSION.SDK_INT>=16){
            ViewGroup category_cards_ll = fragmentView.findViewById(R.id.category_cards_ll);
            LayoutTransition layoutTransition = category_cards_ll.getLayoutTransition();
            layoutTransition.enableTransitionType(LayoutTransition.CHANGING);

            ViewGroup category_layout = fragmentView.findViewById(R.id.category_layout);
            layoutTransition = category_layout.getLayoutTransition();
            layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
        }

        categoryTitleIN = AnimationUtils.loadAnimation(getContext(), R.anim.textview_appear_from_left);
        // reset puts each animation back at its start before first use.
        categoryTitleIN.reset();
        categoryTitleOUT = AnimationUtils.loadAnimation(getContext(),R.anim.textview_disappear_to_left);
        categoryTitleOUT.reset();
    }



    /**
     * Opens the entry dialog for adding (item given by the two indexes) or for editing
     * currentEvent. When a category panel is open, the first call only closes it, which is why the
     * panel's click handler closes it before calling this.
     */
    private void showEventDialog(final int newCategory, final int newTitle) {

        if (categoryOpened == -1) {
            // Ignored while an entry dialog is already showing, so two are never stacked.
            if ((eventDialog == null) || (!eventDialog.isShowing())) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setView(R.layout.add_event_dialog);
                eventDialog = builder.create();
                eventDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                eventDialog.show();

                //Get all the items in the card view
                quantityEditText = eventDialog.findViewById(R.id.quantity_edittext);
                unitTextView = eventDialog.findViewById(R.id.unit_textview);
                notesEditText = eventDialog.findViewById(R.id.notes_edittext);
                notesEditText.setFilters(new InputFilter[]{dataLineInputFilter});
                okButton = eventDialog.findViewById(R.id.ok_button);
                startButton = eventDialog.findViewById(R.id.start_button);
                deleteButton = eventDialog.findViewById(R.id.delete_button);
                categorySpinner = eventDialog.findViewById(R.id.category_spinner);
                subCategorySpinner = eventDialog.findViewById(R.id.event_spinner);
                categoryLayout = eventDialog.findViewById(R.id.category_layout);
                featuresLayout = eventDialog.findViewById(R.id.features_layout);
                featuresRecyclerView = eventDialog.findViewById(R.id.features_recyclerview);
                calendarTextView = eventDialog.findViewById(R.id.support_invisible_date_time_textview);
                dateTextView = eventDialog.findViewById(R.id.day_text_view);
                timeTextView = eventDialog.findViewById(R.id.hour_text_view);


                //Loads categories
                updateCategoriesAndEventsFromFiles();

                //Defaults for a new event, set after loading from files
                currentCategory = newCategory;
                // The item's default title and unit are read from the given indexes even when
                // editing, so that index must exist in the row.
                currentDate = Calendar.getInstance().getTime();
                currentTitle = itemsMatrix[currentCategory][newTitle];
                currentunit = unitMatrix[currentCategory][newTitle];
                currentNotes = "";

                // The item's feature names come from its header line and every feature value
                // starts at 0.
                currentFeatures = new ArrayList<>(lineToFeatures(featuresMatrix[currentCategory][Arrays.asList(itemsMatrix[currentCategory]).indexOf(currentTitle)]));
                currentFeatureValues = new ArrayList<>();
                for (int i = 0; i < currentFeatures.size(); i++) {
                    currentFeatureValues.add(0.0f);
                }

                //Load last used quantity
                currentQuantity = PreferenceManager.getDefaultSharedPreferences(getContext()).getFloat(Integer.toString(newCategory) + currentTitle, 0.0f);

                //If you were editing an old event, load old data
                if (currentEvent != null) {
                    // Up to here currentQuantity is the item's last used quantity, stored by
                    // addEvent under the category digit followed by the title. When editing, the
                    // entry's own fields replace every default, and the old category, title and
                    // unit are kept so OK can rewrite the previous item file if the entry moves.
                    currentCategory = currentEvent.category;
                    currentQuantity = currentEvent.quantity;
                    currentunit = currentEvent.unit;
                    currentTitle = currentEvent.title;
                    currentNotes = currentEvent.notes;
                    currentDate = currentEvent.date;

                    oldCategory = currentEvent.category;
                    oldTitle = currentEvent.title;
                    oldunit = currentEvent.unit;

                    currentFeatures = new ArrayList<>(lineToFeatures(featuresMatrix[currentCategory][Arrays.asList(itemsMatrix[currentCategory]).indexOf(currentTitle)]));
                    // This is the entry's own list, so feature toggles change the entry in memory
                    // right away.
                    currentFeatureValues = currentEvent.featuresValues;
                }


                //Auto-update all the layout items
                quantityEditText.setText(encodeQuantity(currentQuantity, currentunit));
                unitTextView.setText(interpretUnit(currentunit));
                // The last argument is true only for a new entry, which is the only case that
                // shows the timer start button.
                formatEventDialog(getUnitType(currentunit), quantityEditText, unitTextView, startButton, (currentEvent == null));
                notesEditText.setText(currentNotes);


                //PREPARE ARRAY ADAPTER
                spinnerAdapterSubCategory = new ArrayAdapter<String>(getContext(), R.layout.spinner_row_event);
                spinnerAdapterSubCategory.addAll(itemsMatrix[currentCategory]);
                subCategorySpinner.setAdapter(spinnerAdapterSubCategory);
                // Selects the row of the current title; for an edited entry this is its own item.
                subCategorySpinner.setSelection(Arrays.asList(itemsMatrix[currentCategory]).indexOf(currentTitle));


                //PREPARE SECOND ARRAY ADAPTER
                spinnerAdapterCategory = new ArrayAdapter<String>(getContext(), R.layout.spinner_row_category);
                spinnerAdapterCategory.addAll(categoryMatrix);
                categorySpinner.setAdapter(spinnerAdapterCategory);

                ((TextView) categorySpinner.getChildAt(0)).setTextColor(Color.parseColor("#ffffff"));
                // Selecting the category here also colors the dialog in that category's color.
                categorySpinner.setSelection(currentCategory);
                categorySpinner.setBackgroundColor(colorArrayA[currentCategory]);
                categoryLayout.setBackgroundColor(colorArrayA[currentCategory]);
                okButton.setBackgroundTintList(ColorStateList.valueOf(colorArrayA[currentCategory]));
                // The hidden text view holds the full date in textDateFormat; OK and the start
                // button parse the entry date back from it.
                calendarTextView.setText(textDateFormat.format(currentDate));
                timeTextView.setText(sdf_time.format(currentDate));

                SpannableString str = new SpannableString(sdf_date.format(currentDate));
                // The first two characters, the day of month, are drawn 1.5 times larger, so "05
                // MAR" shows a big 05.
                str.setSpan(new RelativeSizeSpan(1.5f), 0, 2,0);
                dateTextView.setText(str);
                dateTextView.setAllCaps(true);




                //SET CATEGORY SPINNER CHOICE (defines items for event spinner)
                categorySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(Spinner parent, View view, int i, long id) {
                        // An empty row means the category has no items. In that case the code
                        // falls back to category 0 below.
                        if (itemsMatrix[i].length > 0) {

                            // A new category resets the item to its first one and re-labels the
                            // quantity for that item's unit.
                            currentCategory = i;
                            categorySpinner.setBackgroundColor(colorArrayA[i]);
                            categoryLayout.setBackgroundColor(colorArrayA[i]);
                            okButton.setBackgroundTintList(ColorStateList.valueOf(colorArrayA[i]));

                            subCategorySpinner.setSelection(0);
                            spinnerAdapterSubCategory.clear();
                            spinnerAdapterSubCategory.addAll(itemsMatrix[currentCategory]);

                            //Update quantity based on new unit
                            String oldUnit = currentunit;
                            // The old unit is kept just above so the quantity text can be decoded
                            // with it before being encoded with the new one.
                            currentunit = unitMatrix[currentCategory][0];
                            currentTitle = itemsMatrix[currentCategory][0];

                            // Converts the shown quantity between unit types; a plain 2.5 moved to
                            // a timer item becomes a 2-second duration because encodeQuantity
                            // casts to whole seconds.
                            quantityEditText.setText(
                                    encodeQuantity(
                                            decodeQuantity(
                                                    quantityEditText.getText().toString(),
                                                    oldUnit
                                            ),
                                            currentunit
                                    )
                            );
                            unitTextView.setText(interpretUnit(currentunit));
                            formatEventDialog(getUnitType(currentunit), quantityEditText, unitTextView, startButton, (currentEvent == null));

                        }
                        else {
                            // Selecting category 0 runs this listener again for it.
                            categorySpinner.setSelection(0);
                        }

                        //Update features into list
                        updateFeatureValues();

                    }

                });


                //SET ITEM NAME SPINNER
                subCategorySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(Spinner parent, View view, int position, long id) {
                        // The text is decoded with the old unit before currentunit changes, so the
                        // order of these two steps matters.
                        currentTitle = itemsMatrix[currentCategory][position];
                        quantityEditText.setText(
                                encodeQuantity(
                                        decodeQuantity(
                                                quantityEditText.getText().toString(),
                                                currentunit
                                        ),
                                        unitMatrix[currentCategory][position]
                                )
                        );
                        currentunit = unitMatrix[currentCategory][position];

                        unitTextView.setText(interpretUnit(currentunit));

                        // Reformats the field when the unit type changes, including its listeners
                        // and the start button.
                        formatEventDialog(getUnitType(currentunit), quantityEditText, unitTextView, startButton, (currentEvent == null));

                        //Update features into list
                        updateFeatureValues();
                    }

                });


                //DEFINE OK BUTTON (save and close)
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A new entry takes its date from the hidden text (minute precision, since
                        // the pattern has no seconds) and its category and title from the spinner
                        // positions.
                        if (currentEvent == null) { //IF I AM ADDING A NEW EVENT:
                            try {
                                // addEvent sorts the list, so the index it returns is the entry's
                                // position after sorting.
                                newEventIndex = addEvent(
                                    textDateFormat.parse(calendarTextView.getText().toString()),
                                    itemsMatrix[categorySpinner.getSelectedItemPosition()][subCategorySpinner.getSelectedItemPosition()],
                                    notesEditText.getText().toString(),
                                    decodeQuantity(quantityEditText.getText().toString(), currentunit),
                                    currentunit,
                                    categorySpinner.getSelectedItemPosition(),
                                    currentFeatureValues
                                );


                                //Update check items
                                updateItemCheckAndKPIs();

                                //Show tutorial about the added event
                                ArrayList<Integer> tutImages = new ArrayList<Integer>();
                                // The entry tutorial is saved as seen, and
                                // openCategoryRecyclerView shows the edit tutorial only after it
                                // has been seen.
                                ArrayList<Spannable> tutText = new ArrayList<Spannable>();
                                tutImages.add(R.drawable.great);
                                tutText.add(new SpannableStringBuilder(getString(R.string.tutorial_0_adding_event)));
                                tutImages.add(R.drawable.tutorial_open_event);
                                tutText.add(new SpannableStringBuilder(getString(R.string.tutorial_1_adding_event)));
                                tutImages.add(R.drawable.tutorial_delete_event);
                                tutText.add(new SpannableStringBuilder(getString(R.string.tutorial_2_adding_event)));
                                FragmentCalendar.showTutorial(getContext(), tutImages, tutText, "tutorial_event_added");


                                //Auto-ask rating after event add
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                                // The flag is only set here; asking for a rating is left to the
                                // code that reads it.
                                editor.putBoolean("go_ask_rate", true);
                                editor.commit();

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                        }
                        else {
                            try {
                                // Editing changes the entry object in place; its old item file is
                                // rewritten after the dialog closes.
                                currentEvent.category=categorySpinner.getSelectedItemPosition();
                                currentEvent.unit=currentunit;
                                currentEvent.date=textDateFormat.parse(calendarTextView.getText().toString());
                                currentEvent.notes=notesEditText.getText().toString();
                                currentEvent.quantity=decodeQuantity(quantityEditText.getText().toString(), currentunit);
                                currentEvent.title=itemsMatrix[categorySpinner.getSelectedItemPosition()][subCategorySpinner.getSelectedItemPosition()];
                                currentEvent.featuresValues=currentFeatureValues;

                                //Update check items
                                updateItemCheckAndKPIs();

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                        }


                        // After closing, the list is re-sorted and refiltered, and then the item
                        // file is rewritten; for an edit that changed item or unit, the old item
                        // file is rewritten too. A date that fails to parse is only logged, and
                        // these steps still run.
                        eventDialog.dismiss();
                        //Sort to update event change
                        sortEventsList("ADD");
                        //Write in file
                        updateFilesAfterAddingEvent(currentCategory, currentTitle, currentunit, oldCategory, oldTitle, oldunit);
                    }
                });


                //DEFINE DELETE BUTTON
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deleting applies only to an entry being edited; for a new one the button
                        // just closes the dialog.
                        if (currentEvent != null) {
                            // The position is captured before removal so the adapter can be told
                            // which row left.
                            removeIndex = events.indexOf(currentEvent);
                            events.remove(currentEvent);
                            // Rewrites the item file from the remaining entries, so the deleted
                            // line disappears from disk.
                            writeFile(oldCategory, oldTitle, oldunit);
                            sortEventsList("REMOVE");
                            updateItemCheckAndKPIs();

                            //Save the deleted event
                            MainActivity.saveObject(getContext(), currentEvent, "deleted_event");

                            //Tell user what happened and handle undo action
                            Snackbar
                                    .make(fragmentView.findViewById(R.id.calendar_internal_layout), getString(R.string.item_deleted), Snackbar.LENGTH_LONG)
                                    .setAction(getString(R.string.cancel).toUpperCase(), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Undo adds back the reloaded event object, not the
                                            // original instance, sorts the list again, rewrites
                                            // the event's item file and updates the KPIs.
                                            Event removedEvent = (Event) MainActivity.loadObject(getContext(), Event.class, "deleted_event");
                                            events.add(removedEvent);
                                            sortEventsList("ADD");
                                            writeFile(removedEvent.category, removedEvent.title, removedEvent.unit);
                                            updateItemCheckAndKPIs();
                                        }
                                    })
                                    .setActionTextColor(colorArrayA[currentEvent.category])
                                    .show();
                        }
                        // Closes the dialog in both cases.
                        eventDialog.dismiss();
                    }
                });


                //SET DATE AND HOUR
                timeTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Both the time and the date text open the same combined picker.
                        showDatePicker();
                    }
                });

                dateTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDatePicker();
                    }
                });



                //PREPARE FEATURES
                featuresRecyclerView.setHasFixedSize(true);
                // Feature chips flow left to right in rows.
                featuresRecyclerView.setLayoutManager(generateChipsLayoutManager());
                // The entry dialog passes the value list and true to the adapter; the item dialog
                // passes null and false.
                adapterFeatures = new FeaturesAdapter(currentFeatures, currentFeatureValues, getContext(), this, currentCategory, true);
                featuresRecyclerView.setAdapter(adapterFeatures);

                // The features block is hidden when the item has none.
                if (currentFeatures.size() == 0) {
                    featuresLayout.setVisibility(View.GONE);
                } else {
                    featuresLayout.setVisibility(View.VISIBLE);
                }

                /////////////////////// ON CLOSE DIALOG: DO
                eventDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        hideKeyboard();
                    }
                });

            }
        }
        else {
            // The click only closes the open panel and no dialog opens.
            closeCategoryRecyclerView();
        }


    }



    /**
     * Rebuilds the feature chips for the current item with every value at 0, so changing item or
     * category drops values already set; currentTitle must be in currentCategory, or the lookup
     * index is -1.
     */
    private void updateFeatureValues() {
        //Update features into list
        currentFeatures = new ArrayList<>(lineToFeatures(featuresMatrix[currentCategory][Arrays.asList(itemsMatrix[currentCategory]).indexOf(currentTitle)]));
        currentFeatureValues = new ArrayList<>();
        for (int i = 0; i < currentFeatures.size(); i++) {
            currentFeatureValues.add(0.0f);
        }

        adapterFeatures = new FeaturesAdapter(currentFeatures, currentFeatureValues, getContext(), this, currentCategory, true);
        featuresRecyclerView.setAdapter(adapterFeatures);

        if (currentFeatureValues.size() == 0) {
            featuresLayout.setVisibility(View.GONE);
        } else {
            featuresLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Position of the title in the category row, or -1 when absent; with duplicate titles the
     * first one is returned.
     */
    public int getCurrentTitleIndex(int category, String title){
        return (Arrays.asList(itemsMatrix[category]).indexOf(title));
    }


    /**
     * A plain unit is shown as typed; a special type shows its placeholder, so for example the
     * slider code shows eventTypesPlaceHolders[2].
     */
    private String interpretUnit(String unit) {
        int type = getUnitType(unit);
        if (type == 0) {
            return unit;
        }
        else {
            return (eventTypesPlaceHolders[type]);
        }
    }



    /**
     * Always rewrites the target item file; the old one is rewritten only while editing and only
     * when category, title or unit changed. An entry moved from item A to item B gets B written
     * with it and A rewritten without it.
     */
    private void updateFilesAfterAddingEvent(int category, String title, String unit, int oldCategory, String oldTitle, String oldUnit) {
        writeFile(category, title, unit);
        // The currentEvent test comes first, so the string comparisons never run with the empty
        // placeholders a new entry passes.
        if ((currentEvent != null) && ((oldCategory != category) || (oldTitle.compareTo(title) !=0)  || (oldUnit.compareTo(unit) !=0))) {
            writeFile(oldCategory, oldTitle, oldUnit);
            updateItemCheckAndKPIs();
        }
    }

    public ChipsLayoutManager generateChipsLayoutManager()
    {
        // At most ten chips per row, each aligned left, with no forced row breaks.
        return ChipsLayoutManager.newBuilder(getContext())
                .setChildGravity(Gravity.TOP)
                .setScrollingEnabled(true)
                .setMaxViewsInRow(10)
                .setGravityResolver(new IChildGravityResolver() {
                    @Override
                    public int getItemGravity(int position) {
                        return Gravity.LEFT;
                    }
                })
                .setRowBreaker(new IRowBreaker() {
                    @Override
                    public boolean isItemBreakRow(@IntRange(from = 0) int position) {
                        return false;
                    }
                })
                .setOrientation(1)
                .setRowStrategy(1)
                .withLastRow(true)
                .build();
    }

    /**
     * Sets up the quantity field for the unit type: 0 typed number, 1 duration chosen in a time
     * picker, 2 slider value set by dragging; the same views are reused when the item changes.
     */
    private void formatEventDialog(int unitType, final EditText quantityInsert, TextView unit, final ImageButton button, Boolean isNewEvent)
    {
        if (unitType==0) //State 0: only one EditText view that gets automatically the focus
        {
            button.setVisibility(View.GONE);
            unit.setVisibility(View.VISIBLE);
            quantityInsert.setTextSize(30);
            // Tints the field's underline grey so the number looks editable.
            quantityInsert.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.grey4), PorterDuff.Mode.SRC_IN);

            quantityInsert.setFocusable(true);
            quantityInsert.setFocusableInTouchMode(true);
            quantityInsert.requestFocus();
            if (!isKeyboardVisible())
            {
                showKeyboard();
            }

            // Clears listeners left by an earlier timer or slider item, because the dialog keeps
            // the same views when the item changes.
            button.setOnTouchListener(null);
            quantityInsert.setOnTouchListener(null);
            quantityInsert.setOnClickListener(null);
        }
        else if (unitType==1)// State 1: Edit quantity with timer
        {
            // Only a new event gets the start button, because the button adds a new event with a
            // running timer.
            if (isNewEvent)
                button.setVisibility(View.VISIBLE);
            else button.setVisibility(View.GONE);
            unit.setVisibility(View.GONE);
            // Not focusable, so a tap triggers the click listener below and the time picker opens
            // instead of the keyboard.
            quantityInsert.setFocusable(false);
            quantityInsert.setTextSize(20);
            quantityInsert.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.transparent), PorterDuff.Mode.SRC_IN);
            if (!isKeyboardVisible())
            {
                showKeyboard();
            }

            quantityInsert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The current text is decoded to seconds and turned into a time so the picker
                    // opens at the shown duration.
                    showTimePicker(secondsToDate((int) decodeQuantity(((EditText) view).getText().toString(), setUnitType(1))));
                }
            });

            button.setImageResource(R.drawable.start);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Date timer;
                    try {
                        // The start button creates an entry with quantity 0 and the timer unit
                        // code and starts its timer; the ticking timer then fills in the duration.
                        timer = textDateFormat.parse(calendarTextView.getText().toString());
                        newEventIndex = addEvent(timer, itemsMatrix[categorySpinner.getSelectedItemPosition()][subCategorySpinner.getSelectedItemPosition()], notesEditText.getText().toString(), 0.0f,setUnitType(1), categorySpinner.getSelectedItemPosition(),currentFeatureValues);
                        // The entry is looked up by the index addEvent returned after sorting, so
                        // the timer is attached to the entry just added.
                        startEventTimer(events.get(newEventIndex));
                        updateItemCheckAndKPIs();
                        eventDialog.dismiss();

                        ArrayList<Integer> tutImages = new ArrayList<>();
                        ArrayList<Spannable> tutDescrip = new ArrayList<>();
                        tutImages.add(R.drawable.tutorial_great_timer);
                        tutDescrip.add(new SpannableStringBuilder(getString(R.string.tutorial_0_adding_timer)));
                        tutImages.add(R.drawable.tutorial_stop_timer);
                        tutDescrip.add(new SpannableStringBuilder(getString(R.string.tutorial_1_adding_timer)));
                        showTutorial(getContext(),tutImages,tutDescrip,"tutorial_timer_added");
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            });
            // Removes slider drag handlers that a previous slider item may have set on these
            // views.
            button.setOnTouchListener(null);
            quantityInsert.setOnTouchListener(null);
        }
        else if (unitType==2) // State 2: There's a slider and a text quantity string
        {
            // These views are looked up in the entry dialog, so this branch works only when called
            // for it.
            sliderLayout = eventDialog.findViewById(R.id.slider_layout);
            slider = eventDialog.findViewById(R.id.slider);
            slider.setOnSeekBarChangeListener(new RatingSeekBar.OnRatingSeekBarChangeListener() {
                @Override
                public void onProgressChanged(RatingSeekBar seekBar, int value) {

                        // Each change is mirrored into the quantity field and into sliderValue,
                        // which is read when the drag ends.
                        sliderValue = value;
                        quantityEditText.setText(Integer.toString(value));
                }
            });
            button.setVisibility(View.VISIBLE);
            button.setImageResource(R.drawable.slide);

            // Dragging on either the button or the field drives the slider through
            // slidingFunction.
            button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return slidingFunction(v,event);
                }
            });
            quantityInsert.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return slidingFunction(v,event);
                }
            });
            unit.setVisibility(View.VISIBLE);
            quantityInsert.setFocusable(false);
            quantityInsert.setTextSize(20);
            quantityInsert.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.transparent), PorterDuff.Mode.SRC_IN);
            if (!isKeyboardVisible())
            {
                showKeyboard();
            }
        }
    }

    private boolean slidingFunction(View v, MotionEvent event)
            {
                // Moves are forwarded with x tripled, so a short drag covers the slider; a 100 px
                // drag acts as 300 px.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    float x = event.getX();
                    x = x * 3.0f;
                    slider.onTouchEvent((MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), x, event.getY(), event.getMetaState())));
                    return true;
                } else  if (event.getAction() == MotionEvent.ACTION_DOWN){
                    // A touch-down reveals the slider and starts its touch sequence.
                    v.clearFocus();
                    sliderLayout.setVisibility(View.VISIBLE);
                    slider.onTouchEvent(event);
                    return true;

                } else  if (event.getAction() == MotionEvent.ACTION_UP){
                    // The slider hides 300 ms after the finger lifts.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sliderLayout.setVisibility(View.GONE);
                        }
                    },300);
                    quantityEditText.setText(Integer.toString(sliderValue));
                    quantityEditText.setFocusable(true);
                    // Returning false lets the view's own handling of the lift continue; every
                    // other action is consumed.
                    return false;
                }
                return true;
            }

    // auxiliary functions
    public static int dateToSeconds(Date date){
        //time in seconds.. valid for hour, min and sec (does not work for days, month, year)
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // 01:02:03 gives 3600 + 120 + 3 = 3723 seconds.
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60+calendar.get(Calendar.MINUTE)*60+calendar.get(Calendar.SECOND);
    }

    /**
     * Splits a count of seconds into seconds, minutes, hours modulo 24 and days, and puts them on
     * today's calendar; 3723 gives 01:02:03.
     */
    public static Date secondsToDate(int totalSeconds){
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds - seconds)  / 60 % 60;
        int hours = (totalSeconds - seconds - minutes * 60) / 3600 % 24;
        // Integer division yields whole days; 90000 s gives 0 s, 0 min, hour 1 and day 1.
        int days = (totalSeconds - seconds - minutes * 60 - hours * 24) / 60 /60 / 24;

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY,hours);
        calendar.set(Calendar.MINUTE,minutes);
        calendar.set(Calendar.SECOND,seconds);
        // The day count becomes the day of month, which only sdf_time_dh prints; dateToSeconds and
        // the other formats read just hours, minutes and seconds.
        calendar.set(Calendar.DATE,days);

        return calendar.getTime();
    }

    /**
     * Formats a quantity: whole numbers without decimals, one decimal when that is exact,
     * otherwise two, and "-" for NaN; 3.0 gives "3", 2.5 gives "2.5" and 2.25 gives "2.25". The
     * patterns have no required integer digit, so 0.25 prints as ".25".
     */
    public static SpannableString encodeQuantity(float quantity, String unit, Boolean largeTimeFormat){
        SpannableString quantityEncoded = new SpannableString("-");
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        // A fixed "." separator keeps the text parseable by Float.parseFloat in decodeQuantity
        // whatever the locale.
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat decimalFormat = new DecimalFormat("###.00", otherSymbols);
        decimalFormat.setGroupingUsed(false);
        if (quantity % 1==0) { //make integer
            quantityEncoded = new SpannableString(Integer.toString((int) quantity));
        } else {
            if ((quantity * 10) % 1 == 0) {
            decimalFormat = new DecimalFormat("###.0",otherSymbols);
            quantityEncoded = new SpannableString(decimalFormat.format(new BigDecimal(quantity)));}
            else if (!Float.isNaN(quantity)) {
                decimalFormat = new DecimalFormat("###.00",otherSymbols);
                quantityEncoded = new SpannableString(decimalFormat.format(new BigDecimal(quantity)));
            }
        }
        // Timer units replace the number with a duration: a day or more uses the day-hour format,
        // an hour or more the hour-minute format, and shorter ones minutes-seconds, or
        // hours-minutes when largeTimeFormat is false.
        if (getUnitType(unit)==1) // for time values we do not show float
        {
            Date dateTemp = secondsToDate((int) quantity);
            if (quantity>= 3600*24) { // we show days
                quantityEncoded = new SpannableString(sdf_time_dh.format(dateTemp));
            }
            else if (quantity>= 3600) { //we show hours
                quantityEncoded = new SpannableString(sdf_time_hm.format(dateTemp));
            }
            else if (largeTimeFormat) {
                quantityEncoded = new SpannableString(sdf_time_ms.format(dateTemp));
            } else {
                quantityEncoded = new SpannableString(sdf_time_hm.format(dateTemp));
            }
            // Shrinks the last and the fifth-last characters to 70 %; the positions count from the
            // end of the localized text, so they move with the suffix lengths.
            quantityEncoded.setSpan(new RelativeSizeSpan(0.7f), quantityEncoded.length() - 1, quantityEncoded.length(), 0);
            quantityEncoded.setSpan(new RelativeSizeSpan(0.7f), quantityEncoded.length()-5, quantityEncoded.length()-4, 0);
        }
        return quantityEncoded;
    }

    /**
     * Defaults to the large format, so durations under an hour show minutes and seconds.
     */
    public static SpannableString encodeQuantity(float quantity, String unit) {
        return encodeQuantity(quantity, unit, true);
    }

    /**
     * Reverses encodeQuantity for the given unit; empty text gives 0, plain and slider text must
     * parse as a float or NumberFormatException reaches the caller, and a type number above 2
     * returns 0.
     */
    public static float decodeQuantity(String quantityString, String typeOfUnit) //it assumes the string is "decoded" according to its unit
    {
        float result = 0.0f;
        switch (getUnitType(typeOfUnit)) { //0 => decimal value, 1 = > time value, 2 = > integer value

            case 0: {//decimal value
                if (quantityString.compareTo("") != 0)
                    result = Float.parseFloat(quantityString);
                break;
            }

            case 1: {//time value

                Date quantityTemp = secondsToDate(0);
                // Text containing the letter s is read with the minutes-seconds pattern, anything
                // else with hours-minutes.
                if (quantityString.contains("s")) {
                    try {
                        // If parsing fails, quantityTemp keeps the zero duration, so the result
                        // is 0.
                        quantityTemp = sdf_time_ms.parse(quantityString);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        quantityTemp = sdf_time_hm.parse(quantityString);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // Only hours, minutes and seconds of the parsed time count, so "01 h 30 min" style
                // text gives 5400.
                result = (float) dateToSeconds(quantityTemp);
                break;
            }

            case 2: { //integer value
                if (quantityString.compareTo("") != 0)
                    result = Float.parseFloat(quantityString);
                break;
            }
        }
        return  result;
    }

    /**
     * Appends an entry, stores its quantity as the item's next default and re-sorts; it returns
     * the entry's index after sorting.
     */
    private int addEvent(Date date, String title, String notesString, float quantity, String unit, int category, ArrayList<Float> features)
    {
        Event eventObject = new Event(date,title,notesString,quantity,unit,category,features);
        events.add(eventObject);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor prefsEditor = sharedPref.edit();
        // While files load, every line passes through here, so the stored default ends up as the
        // quantity of the last line read.
        prefsEditor.putFloat(Integer.toString(category) + title, quantity);
        prefsEditor.commit();
        // Every call re-sorts, refilters and rebuilds the date headers.
        sortEventsList("ADD");

        return events.indexOf(eventObject);
    }

    /**
     * The picker cannot go past the current moment; the entry dialog is hidden while it is open
     * and shown again once a date is chosen.
     */
    public void showDatePicker() {
        final SingleDateAndTimePickerDialog.Builder datePicker = new SingleDateAndTimePickerDialog.Builder(context)
                .displayListener(new SingleDateAndTimePickerDialog.DisplayListener(){
                    @Override
                    public void onDisplayed(SingleDateAndTimePicker picker) {
                    }
                })
                .title(getString(R.string.set_time))
                .mainColor(colorArrayA[currentCategory])
                .defaultDate(currentDate) //TODO: check if default date is in range
                .maxDateRange(Calendar.getInstance().getTime())
                .listener(new SingleDateAndTimePickerDialog.Listener() {
                    @Override
                    public void onDateSelected(Date date) {
                        currentDate = date;
                        calendarTextView.setText(textDateFormat.format(currentDate));
                        timeTextView.setText(sdf_time.format(currentDate));
                        SpannableString spannedString = new SpannableString(sdf_date.format(currentDate));
                        spannedString.setSpan(new RelativeSizeSpan(1.5f), 0, 2, 0); //put big date number
                        dateTextView.setText(spannedString);
                        eventDialog.show();
                    }
                });
        datePicker.display();
        eventDialog.hide();
    }

    /**
     * Opens a 24-hour hours-minutes-seconds picker at the given time, or at 00:00:00 when it is
     * null, and writes the choice back as a timer duration.
     */
    public void showTimePicker(Date defaultDate) {

        Calendar calendar = Calendar.getInstance();
        if (defaultDate!=null) {
            calendar.setTime(defaultDate);
        } else {
            calendar.set(Calendar.HOUR_OF_DAY,0);
            calendar.set(Calendar.MINUTE,0);
            calendar.set(Calendar.SECOND,0);
        }

        MyTimePickerDialog mTimePicker;

        mTimePicker = new MyTimePickerDialog(context, new MyTimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute, int seconds) {

                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, seconds);
                // The chosen time is turned into a second count, so 00:05:30 becomes 330 s.
                quantityEditText.setText(encodeQuantity(dateToSeconds(calendar.getTime()), setUnitType(1)));
                eventDialog.show();
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), true);

        mTimePicker.show();
        eventDialog.hide();
        // The entry dialog comes back when the picker closes for any reason.
        mTimePicker.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                eventDialog.show();
            }
        });
    }

    /**
     * Rebuilds category names and the five item matrices from the ITEMS folders; entries are read
     * elsewhere.
     */
    private void updateCategoriesAndEventsFromFiles()
    {
        categoryMatrix = new String[numberOfCategories];
        itemsMatrix = new String[numberOfCategories][];
        unitMatrix = new String[numberOfCategories][];
        isSummableMatrix = new Boolean[numberOfCategories][];
        visibilityMatrix = new Boolean[numberOfCategories][];
        featuresMatrix = new String[numberOfCategories][];

        File[] listOfDirs = new File(path + "/ITEMS").listFiles();

        // Sorting folders and files keeps indexes stable between runs, so items appear in
        // file-name order.
        Arrays.sort(listOfDirs);

        for (File f : listOfDirs) {
            if (f.isDirectory()) {

                String category = f.getName();
                // The category index is the first character of the folder name, and the name
                // proper starts after the separator at index 2.
                int category_int = Integer.decode(category.substring(0,1));

                categoryMatrix[category_int] = category.substring(2);

                File[] listOfItems = new File(f.getPath()).listFiles();
                Arrays.sort(listOfItems);

                for (File item : listOfItems) {

                    // Item files are named title_summable_unit.txt; Walk_true_km.txt gives title
                    // Walk, summable true and unit km. Titles cannot contain "_", since the first
                    // one ends the title, and the file-name filter strips it from input.
                    String event = item.getName().substring(0, item.getName().indexOf("_"));
                    //unit information
                    String isSummableAndUnit = item.getName().substring(item.getName().indexOf("_") + 1);
                    String isSummable = isSummableAndUnit.substring(0, isSummableAndUnit.indexOf("_"));
                    String unit = isSummableAndUnit.substring(isSummableAndUnit.indexOf("_") + 1);
                    unit = unit.substring(0, unit.indexOf(".txt"));
                    // The first line of the file is the item's feature header.
                    String feature = readFirstLine(item);

                    // Each file appends one element to every matrix row, keeping the rows
                    // parallel.
                    if (itemsMatrix[category_int]!=null)
                    {
                        List<String> list = new ArrayList<String>();
                        Collections.addAll(list, itemsMatrix[category_int]);
                        Collections.addAll(list,event);
                        itemsMatrix[category_int] = list.toArray(new String[list.size()]);

                        List<String> list2 = new ArrayList<String>();
                        Collections.addAll(list2, unitMatrix[category_int]);
                        // The slash substitute is swapped back, so a unit stored as km~h reads as
                        // km/h.
                        Collections.addAll(list2,unit.replace(slashSubstitute,"/"));
                        unitMatrix[category_int] = list2.toArray(new String[list2.size()]);

                        List<Boolean> list3 = new ArrayList<Boolean>();
                        Collections.addAll(list3, isSummableMatrix[category_int]);
                        Collections.addAll(list3,isSummable.contains("true"));
                        isSummableMatrix[category_int] = list3.toArray(new Boolean[list3.size()]);

                        List<Boolean> list4 = new ArrayList<Boolean>();
                        Collections.addAll(list4, visibilityMatrix[category_int]);

                        // An item is in the filter when its key appears in visibilityString.
                        Boolean visible = (visibilityString.contains(charSeparator + Integer.toString(category_int) + event + charSeparator));
                        Collections.addAll(list4, visible);
                        visibilityMatrix[category_int] = list4.toArray(new Boolean[list4.size()]);

                        List<String> list5 = new ArrayList<String>();
                        Collections.addAll(list5, featuresMatrix[category_int]);

                        Collections.addAll(list5, feature);
                        featuresMatrix[category_int] = list5.toArray(new String[list5.size()]);
                    } else {
                        itemsMatrix[category_int] = new String[]{event};
                        isSummableMatrix[category_int] = new Boolean[]{isSummable.contains("true")};
                        unitMatrix[category_int] = new String[]{unit.replace(slashSubstitute, "/")};

                        String catItem = charSeparator + Integer.toString(category_int) + event + charSeparator;
                        Boolean visible = (visibilityString.contains(catItem));
                        visibilityMatrix[category_int] = new Boolean[]{visible};
                        featuresMatrix[category_int] = new String[]{feature};
                    }
                }
                // A category without items gets empty rows rather than null ones.
                if (itemsMatrix[category_int] == null) {
                    // A category folder without files gets empty rows; a category index with no
                    // folder at all keeps null rows, and later loops over itemsMatrix[i].length
                    // need all six.
                    itemsMatrix[category_int] = new String[0];
                    unitMatrix[category_int] = new String[0];
                    isSummableMatrix[category_int] = new Boolean[0];
                    visibilityMatrix[category_int] = new Boolean[0];
                    featuresMatrix[category_int] = new String[0];
                }
            }
        }
    }

    /**
     * Reloads everything from disk: matrices, then every entry line of every item file, then the
     * saved running entries, then sorting and date headers.
     */
    private void loadItems(){ // Basically parse the directory that contains all items

        //Now we update each item with information from daily events

        events.clear();
        updateCategoriesAndEventsFromFiles();


        File itemFolder = new File(path + "/ITEMS");
        File[] listOfDirs = itemFolder.listFiles();

        Arrays.sort(listOfDirs);
        int category_int;

        for (File f : listOfDirs) {

            if (f.isDirectory()){ //parse all categories


                File ItemFolderPerCategory = new File(f.getPath());
                File[] listOfFiles = ItemFolderPerCategory.listFiles();
                Arrays.sort(listOfFiles);
                category_int = Integer.decode(f.getName().substring(0,1)); //Get Integer for category
                for (File item : listOfFiles) {
                   // Each line of the file becomes an entry through addEvent.
                   loadEventsFromFile(item.getPath(), category_int);
                }
            }
        }
        // Running entries are merged in after the file entries so duplicates can be detected.
        loadOngoingEvents();

        sortEventsList("STANDARD");

        // Date headers are added only after all entries are in place.
        addSections(); //add pin of date in list of events
    }

    @Override
    public void recyclerViewListClickedSubCategory(View v, final int position) {
        // An ADD tag on an existing row logs a new entry for that item; on the last row, the "add
        // new" row, position equals the row length and the item creation dialog opens instead.
        if (v.getTag().toString().compareTo("ADD") == 0 && (position < itemsMatrix[categoryOpened].length)) {
            final int cat = categoryOpened;
            final int posInList = position;
            // While a filter is active, the item is added to it so the new entry will be visible.
            if (visibilityString.compareTo("") != 0) {
                visibilityAdd(categoryOpened, position);
            }
            // The panel is closed first because showEventDialog does nothing but close the panel
            // while one is open; cat keeps the category index, which the close resets.
            closeCategoryRecyclerView();
            currentEvent = null;
            showEventDialog(cat, posInList);

        } else if (v.getTag().toString().compareTo("EDIT") == 0 || v.getTag().toString().compareTo("ADD") == 0) {

            if (v.getTag().toString().compareTo("EDIT") == 0) {
                editSubCat = true;
            } else {
                editSubCat = false;
            }

            // Editing an item with a running timer is refused.
            if (editSubCat && thereIsAnOngoingTimer(categoryOpened, position)) {
                Toast.makeText(getContext(), getString(R.string.cant_when_timer_ongoing), Toast.LENGTH_LONG).show();
            } else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setView(R.layout.edit_subcategory_dialog);

                editSubCategoryDialog = builder.create();

                editSubCategoryDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                editSubCategoryDialog.show();

                titleEditText = editSubCategoryDialog.findViewById(R.id.title_edittext);
                // Title and unit become parts of the file name, so characters that are invalid
                // there or that delimit name fields are stripped.
                titleEditText.setFilters(new InputFilter[]{fileNameInputFilter});

                unitEditText = editSubCategoryDialog.findViewById(R.id.unit_edittext);
                unitEditText.setFilters(new InputFilter[]{fileNameInputFilter});

                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_enabled}, // enabled
                        new int[]{-android.R.attr.state_enabled}, // disabled
                        new int[]{-android.R.attr.state_checked}, // unchecked
                        new int[]{android.R.attr.state_pressed}  // pressed
                };
                // The colors follow the order of the states above.
                int[] colors = new int[]{
                        ContextCompat.getColor(context, R.color.grey1),
                        ContextCompat.getColor(context, R.color.grey5),
                        ContextCompat.getColor(context, R.color.grey5),
                        ContextCompat.getColor(context, R.color.grey1)
                };
                isSummableCheckbox = editSubCategoryDialog.findViewById(R.id.checkbox);
                ColorStateList myList = new ColorStateList(states, colors);
                isSummableCheckbox.setButtonTintList(myList);

                okButton = editSubCategoryDialog.findViewById(R.id.ok_button);
                okButton.setBackgroundTintList(ColorStateList.valueOf(colorArrayA[categoryOpened]));

                featuresRecyclerView = editSubCategoryDialog.findViewById(R.id.features_recyclerview);

                if (!isKeyboardVisible()) {
                    showKeyboard();
                }

                titleEditText.requestFocus();


                featuresRecyclerView.setHasFixedSize(true);
                featuresRecyclerView.setLayoutManager(generateChipsLayoutManager());

                // Editing fills in the item's values; in both cases an "add new" chip is appended
                // last, and featuresToLine skips it when the header is written.
                if (editSubCat) {
                    currentPosition = position;
                    titleEditText.setText(itemsMatrix[categoryOpened][position]);
                    unitEditText.setText(unitMatrix[categoryOpened][position]);
                    isSummableCheckbox.setChecked(isSummableMatrix[categoryOpened][position]);

                    currentFeatures = new ArrayList<>(lineToFeatures(featuresMatrix[categoryOpened][position]));
                    currentFeatures.add(getString(R.string.add_new));
                } else {
                    unitEditText.setText(getString(R.string.one_unit));
                    isSummableCheckbox.setChecked(false);

                    currentFeatures = new ArrayList<>();
                    currentFeatures.add(getString(R.string.add_new));
                }

                adapterFeatures = new FeaturesAdapter(currentFeatures, null, getContext(), this, categoryOpened, false);
                featuresRecyclerView.setAdapter(adapterFeatures);

                spinnerAdapterType = new ArrayAdapter<>(getContext(), R.layout.spinner_row_event);
                spinnerAdapterType.addAll(eventTypes);
                typeSpinner = editSubCategoryDialog.findViewById(R.id.type_spinner);
                typeSpinner.setAdapter(spinnerAdapterType);
                int selectedIndex;
                if (editSubCat) {
                    // The type spinner starts at the item's unit type.
                    selectedIndex = getUnitType(unitMatrix[categoryOpened][position]);
                } else {
                    selectedIndex = 0;
                }
                adjustSummableLayout(selectedIndex);
                // Special types show a fixed placeholder as unit; the filter is removed first
                // because the slider placeholder contains a slash that fileNameInputFilter would
                // strip.
                if (selectedIndex!=0) {
                    unitEditText.setFilters(new InputFilter[]{});
                }
                typeSpinner.setSelection(selectedIndex);
                if (selectedIndex != 0) {
                    unitEditText.setText(eventTypesPlaceHolders[selectedIndex]);
                    unitEditText.setEnabled(false);
                }

                typeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(Spinner spinner, View view, int i, long l) {
                        // Choosing a special type locks the unit field to its placeholder;
                        // choosing the plain type clears it for typing.
                        if (i != 0) {
                            unitEditText.setFilters(new InputFilter[]{});
                            unitEditText.setText(eventTypesPlaceHolders[i]);
                            unitEditText.setEnabled(false);
                            unitEditText.setBackgroundColor(ContextCompat.getColor(context, R.color.white0));
                        } else {
                            unitEditText.setFilters(new InputFilter[]{fileNameInputFilter});
                            unitEditText.setText("");
                            unitEditText.setEnabled(true);
                            unitEditText.setFocusableInTouchMode(true);

                            unitEditText.setBackgroundColor(ContextCompat.getColor(context, R.color.white0));
                        }

                        adjustSummableLayout(i);
                    }
                });


                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Empty title or unit fields are tinted as errors and nothing is saved
                        // until both are filled.
                        if (titleEditText.getText().toString().compareTo("") == 0) {
                            titleEditText.setBackgroundColor(ContextCompat.getColor(context, R.color.light_alert));

                        } else {
                            titleEditText.setBackgroundColor(ContextCompat.getColor(context, R.color.white0));
                        }
                        if (unitEditText.getText().toString().compareTo("") == 0) {
                            unitEditText.setBackgroundColor(ContextCompat.getColor(context, R.color.light_alert));
                        } else {
                            unitEditText.setBackgroundColor(ContextCompat.getColor(context, R.color.white0));
                        }
                        if (titleEditText.getText().toString().compareTo("") != 0 && unitEditText.getText().toString().compareTo("") != 0) {
                            // Slashes are swapped for the substitute, and special types store
                            // their code from setUnitType instead of the placeholder text.
                            String unit = unitEditText.getText().toString().replace("/", slashSubstitute);
                            if (typeSpinner.getSelectedItemPosition() != 0) {
                                unit = setUnitType(typeSpinner.getSelectedItemPosition());
                            }

                            // Item files are named <title>_<summable>_<unit>.txt
                            String newName = path + "/ITEMS/" + categoryOpened + "_" + categoryMatrix[categoryOpened] + "/" + titleEditText.getText().toString() + "_" + Boolean.toString(isSummableCheckbox.isChecked())
                                    + "_" + unit + ".txt";
                            final File file = new File(newName);
                            // Entries are matched to items by title, so a title is kept by one item of a category.
                            int sameTitle = getCurrentTitleIndex(categoryOpened, titleEditText.getText().toString());
                            Boolean savingCompleted = false;
                            if (editSubCat) {
                                String oldName = path + "/ITEMS/" + categoryOpened + "_" + categoryMatrix[categoryOpened] + "/" + itemsMatrix[categoryOpened][position] + "_" + String.valueOf(isSummableMatrix[categoryOpened][position]) + "_"
                                        + unitMatrix[categoryOpened][position].replace("/", slashSubstitute) + ".txt";
                                final File oldFile = new File(oldName);
                                // An edit may keep the same title, for example when only the unit
                                // or the features change, so a title only blocks the rename when
                                // another item has it.
                                if (sameTitle < 0 || sameTitle == position) {
                                    // Renaming keeps the file's header and entry lines; if it
                                    // fails, nothing changes and no message appears.
                                    if (oldFile.renameTo(file)) {
                                        savingCompleted = true;
                                    }
                                } else {
                                    Toast.makeText(getContext(), getString(R.string.file_already_present), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // A new item's title must not already be used in the category; its
                                // file is created below only after that check.
                                if (sameTitle < 0) {
                                    savingCompleted = true;
                                } else {
                                    Toast.makeText(getContext(), getString(R.string.file_already_present), Toast.LENGTH_SHORT).show();
                                }
                            }
                            if (savingCompleted) {
                                Toast.makeText(getContext(), getString(R.string.success), Toast.LENGTH_SHORT).show();
                                if (editSubCat) {
                                    // The filter key and the KPIs are tied to the old title, so
                                    // the key is dropped and the KPIs are pointed at the new
                                    // title.
                                    visibilityRemove(categoryOpened, position);
                                    renameKPIs(itemsMatrix[categoryOpened][position], titleEditText.getText().toString());
                                } else {
                                    // A new item's file gets its feature header and no entry
                                    // lines.
                                    initFile(file, currentFeatures);

                                }

                                editSubCategoryDialog.dismiss();

                                // Everything is reloaded from disk and the panel reopened so its
                                // rows match the renamed or added item.
                                adapterSubCategory.notifyDataSetChanged();
                                loadItems();
                                openCategoryRecyclerView(categoryOpened);
                                updateItemCheckAndKPIs();
                            }

                        }

                    }
                });

                editSubCategoryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        hideKeyboard();
                    }
                });
            }
        } else if (v.getTag().toString().compareTo("DELETE") == 0) {

            if (thereIsAnOngoingTimer(categoryOpened, position)) {
                Toast.makeText(getContext(), getString(R.string.cant_when_timer_ongoing), Toast.LENGTH_LONG).show();
            } else {

                // A confirmation dialog; on confirm the item's file, with all its entries, is
                // deleted.
                new FancyGifDialog.Builder(getActivity())
                        .setTitle(getString(R.string.delete_item_title))
                        .setMessage(getString(R.string.delete_item_question) + " " + itemsMatrix[categoryOpened][position] + "?")
                        .setNegativeBtnText(getString(R.string.cancel))
                        .setPositiveBtnBackground(String.format("#%06X", 0xFFFFFF & colorArrayA[categoryOpened]))
                        .setPositiveBtnText(getString(R.string.delete))
                        .setNegativeBtnBackground("#FFA9A7A8")
                        .setGifResource(R.drawable.recycle)
                        .isCancellable(false)

                        .OnPositiveClicked(new FancyGifDialogListener() {
                            @Override
                            public void OnClick() {
                                String name = path + "/ITEMS/" + categoryOpened + "_" + categoryMatrix[categoryOpened] + "/" + itemsMatrix[categoryOpened][position] + "_" + isSummableMatrix[categoryOpened][position].toString() + "_"
                                        + unitMatrix[categoryOpened][position].replace("/", slashSubstitute) + ".txt";
                                File fileDel = new File(name);
                                fileDel.delete();
                                visibilityRemove(categoryOpened, position);
                                // A null new title makes renameKPIs drop the item's KPIs.
                                renameKPIs(itemsMatrix[categoryOpened][position], null);

                                loadItems();
                                openCategoryRecyclerView(categoryOpened);
                                updateItemCheckAndKPIs();
                            }
                        })
                        .OnNegativeClicked(new FancyGifDialogListener() {
                            @Override
                            public void OnClick() {

                            }
                        })
                        .build();
            }

        } else if (v.getTag().toString().compareTo("FILTER") == 0) {
            // The row's selected state mirrors whether the item is in the filter.
            if (!v.isSelected()) {
                v.setSelected(true);
                visibilityAdd(categoryOpened, position);
            } else {
                visibilityRemove(categoryOpened, position);
                v.setSelected(false);

            }
            filterEvents();
        }
    }

    /**
     * Slider items cannot be summed: the checkbox is cleared and disabled and its texts greyed;
     * other types re-enable it without changing its state.
     */
    private void adjustSummableLayout(int unitType) {
        TextView summName = editSubCategoryDialog.findViewById(R.id.sum_events_text1);
        TextView summDescr = editSubCategoryDialog.findViewById(R.id.sum_events_text2);
        if (unitType == 2) {
            summName.setTextColor(ContextCompat.getColor(getContext(), R.color.grey5));
            summDescr.setTextColor(ContextCompat.getColor(getContext(), R.color.grey5));
            isSummableCheckbox.setChecked(false);
            isSummableCheckbox.setEnabled(false);

        } else {
            summName.setTextColor(ContextCompat.getColor(getContext(), R.color.grey2));
            summDescr.setTextColor(ContextCompat.getColor(getContext(), R.color.grey2));
            isSummableCheckbox.setEnabled(true);
        }
    }

    /**
     * True when a running entry has this item's category and title.
     */
    private boolean thereIsAnOngoingTimer(int cat, int pos) {
        if (ongoingEvents != null) {
            for (Event event : ongoingEvents) {
                if (event.category == cat && event.title.compareTo(itemsMatrix[cat][pos]) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds a unit code for a special type: setUnitType(1) gives charType followed by "1"; type 0
     * gives "-".
     */
    public static String setUnitType(int nUnit) {
        if (nUnit != 0) {
            return charType + nUnit;
        } else {
            return "-";
        }

    }

    /**
     * Plain units and null give 0; a unit containing charType is read as a code, which assumes
     * charType is its first character followed only by digits.
     */
    public static int getUnitType(String unitType) {
        if (unitType != null) {
            if (unitType.contains(charType)) {
                return Integer.decode(unitType.substring(1));
            } else {
                return 0;
            }
        } else {
            return 0;
        }

    }

    public void loadVisibilityString() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        visibilityString = sharedPref.getString("visibility_string", "");
    }

    public void visibilityAddAll(int category) {
        for (int i = 0; i < itemsMatrix[category].length; i++) {
            visibilityAdd(category, i);
        }

    }

    /**
     * Appends the item's key to visibilityString, marks the matrix, refreshes the icons and saves
     * the string; an item already present gets a second copy of its key.
     */
    public void visibilityAdd(int category, int position) {
        sb = new StringBuilder();
        sb.append(visibilityString);
        sb.append(charSeparator + Integer.toString(category) + itemsMatrix[category][position] + charSeparator);
        visibilityString = sb.toString();
        visibilityMatrix[category][position] = true;

        forceUpdateVisibilityIcons();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("visibility_string", visibilityString);
        editor.commit();
        // The open category's filter icon is shown as selected.
        if (categoryOpened == 0) {
            sun0.setSelected(true);
        }
        if (categoryOpened == 1) {
            sun1.setSelected(true);
        }
        if (categoryOpened == 2) {
            sun2.setSelected(true);
        }
        if (categoryOpened == 3) {
            sun3.setSelected(true);
        }
        if (categoryOpened == 4) {
            sun4.setSelected(true);
        }
        if (categoryOpened == 5) {
            sun5.setSelected(true);
        }
    }

    /**
     * Removes every copy of the item's key, clears the matrix flag and saves the string.
     */
    public void visibilityRemove(int category, int position) {
        String key = charSeparator + Integer.toString(category) + itemsMatrix[category][position] + charSeparator;
        visibilityString.indexOf(key);
        visibilityString = visibilityString.replace(key, "");
        visibilityMatrix[category][position] = false;

        forceUpdateVisibilityIcons();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("visibility_string", visibilityString);
        editor.commit();
    }

    /**
     * Restyles the six category cards: a card with any item in the filter gets its colored style
     * and selected icons, the others get the neutral style, and the "filter applied" bar appears
     * if any card is filtered.
     */
    public void forceUpdateVisibilityIcons() {

        filterAppliedLayout.setVisibility(View.GONE);

        for(int j=0; j<numberOfCategories;j++){
            Boolean anyHidden = false;
            for(int i=0; i<visibilityMatrix[j].length;i++){
                // anyHidden ends true when at least one item of the category is in the filter.
                anyHidden = anyHidden || visibilityMatrix[j][i];
            }
            if(anyHidden) filterAppliedLayout.setVisibility(View.VISIBLE);
            if(j==0) c0.setSelected(anyHidden);
            if(j==1) c1.setSelected(anyHidden);
            if(j==2) c2.setSelected(anyHidden);
            if(j==3) c3.setSelected(anyHidden);
            if(j==4) c4.setSelected(anyHidden);
            if(j==5) c5.setSelected(anyHidden);

            if(anyHidden){
                if(j==0) categoryCardBottom0.setBackgroundColor(colorArrayB[j]);
                if(j==1) categoryCardBottom1.setBackgroundColor(colorArrayB[j]);
                if(j==2) categoryCardBottom2.setBackgroundColor(colorArrayB[j]);
                if(j==3) categoryCardBottom3.setBackgroundColor(colorArrayB[j]);
                if(j==4) categoryCardBottom4.setBackgroundColor(colorArrayB[j]);
                if(j==5) categoryCardBottom5.setBackgroundColor(colorArrayB[j]);

                if(j==0) categoryCard0.setCardBackgroundColor(colorArrayA[j]);
                if(j==1) categoryCard1.setCardBackgroundColor(colorArrayA[j]);
                if(j==2) categoryCard2.setCardBackgroundColor(colorArrayA[j]);
                if(j==3) categoryCard3.setCardBackgroundColor(colorArrayA[j]);
                if(j==4) categoryCard4.setCardBackgroundColor(colorArrayA[j]);
                if(j==5) categoryCard5.setCardBackgroundColor(colorArrayA[j]);

                if(j==0) arrow0.setImageResource(R.drawable.arrow_white);
                if(j==1) arrow1.setImageResource(R.drawable.arrow_white);
                if(j==2) arrow2.setImageResource(R.drawable.arrow_white);
                if(j==3) arrow3.setImageResource(R.drawable.arrow_white);
                if(j==4) arrow4.setImageResource(R.drawable.arrow_white);
                if(j==5) arrow5.setImageResource(R.drawable.arrow_white);

                if(j==0) sun0.setImageResource(R.drawable.sun_white);
                if(j==1) sun1.setImageResource(R.drawable.sun_white);
                if(j==2) sun2.setImageResource(R.drawable.sun_white);
                if(j==3) sun3.setImageResource(R.drawable.sun_white);
                if(j==4) sun4.setImageResource(R.drawable.sun_white);
                if(j==5) sun5.setImageResource(R.drawable.sun_white);

                if(j==0) sun0.setSelected(true);
                if(j==1) sun1.setSelected(true);
                if(j==2) sun2.setSelected(true);
                if(j==3) sun3.setSelected(true);
                if(j==4) sun4.setSelected(true);
                if(j==5) sun5.setSelected(true);

                if(j==0) t0.setTextColor(ContextCompat.getColor(getContext(), R.color.white0));
                if(j==1) t1.setTextColor(ContextCompat.getColor(getContext(), R.color.white0));
                if(j==2) t2.setTextColor(ContextCompat.getColor(getContext(), R.color.white0));
                if(j==3) t3.setTextColor(ContextCompat.getColor(getContext(), R.color.white0));
                if(j==4) t4.setTextColor(ContextCompat.getColor(getContext(), R.color.white0));
                if(j==5) t5.setTextColor(ContextCompat.getColor(getContext(), R.color.white0));
            }
            else{


                if(j==0) categoryCardBottom0.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_closed_bottom));
                if(j==1) categoryCardBottom1.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_closed_bottom));
                if(j==2) categoryCardBottom2.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_closed_bottom));
                if(j==3) categoryCardBottom3.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_closed_bottom));
                if(j==4) categoryCardBottom4.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_closed_bottom));
                if(j==5) categoryCardBottom5.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_closed_bottom));

                // The open panel's card gets the opened color, but only while it has no filter.
                if(categoryOpened==0 && j==0)categoryCardBottom0.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_opened));
                if(categoryOpened==1 && j==1)categoryCardBottom1.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_opened));
                if(categoryOpened==2 && j==2)categoryCardBottom2.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_opened));
                if(categoryOpened==3 && j==3)categoryCardBottom3.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_opened));
                if(categoryOpened==4 && j==4)categoryCardBottom4.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_opened));
                if(categoryOpened==5 && j==5)categoryCardBottom5.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.category_card_color_opened));

                if(j==0) categoryCard0.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.c0A));
                if(j==1) categoryCard1.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.c1A));
                if(j==2) categoryCard2.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.c2A));
                if(j==3) categoryCard3.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.c3A));
                if(j==4) categoryCard4.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.c4A));
                if(j==5) categoryCard5.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.c5A));

                if(j==0) arrow0.setImageResource(R.drawable.arrow0);
                if(j==1) arrow1.setImageResource(R.drawable.arrow1);
                if(j==2) arrow2.setImageResource(R.drawable.arrow2);
                if(j==3) arrow3.setImageResource(R.drawable.arrow3);
                if(j==4) arrow4.setImageResource(R.drawable.arrow4);
                if(j==5) arrow5.setImageResource(R.drawable.arrow5);

                if(j==0) sun0.setImageResource(R.drawable.sun_disabled);
                if(j==1) sun1.setImageResource(R.drawable.sun_disabled);
                if(j==2) sun2.setImageResource(R.drawable.sun_disabled);
                if(j==3) sun3.setImageResource(R.drawable.sun_disabled);
                if(j==4) sun4.setImageResource(R.drawable.sun_disabled);
                if(j==5) sun5.setImageResource(R.drawable.sun_disabled);

                if(j==0) sun0.setSelected(false);
                if(j==1) sun1.setSelected(false);
                if(j==2) sun2.setSelected(false);
                if(j==3) sun3.setSelected(false);
                if(j==4) sun4.setSelected(false);
                if(j==5) sun5.setSelected(false);

                if(j==0) t0.setTextColor(ContextCompat.getColor(getContext(), R.color.category_card_text_color));
                if(j==1) t1.setTextColor(ContextCompat.getColor(getContext(), R.color.category_card_text_color));
                if(j==2) t2.setTextColor(ContextCompat.getColor(getContext(), R.color.category_card_text_color));
                if(j==3) t3.setTextColor(ContextCompat.getColor(getContext(), R.color.category_card_text_color));
                if(j==4) t4.setTextColor(ContextCompat.getColor(getContext(), R.color.category_card_text_color));
                if(j==5) t5.setTextColor(ContextCompat.getColor(getContext(), R.color.category_card_text_color));
            }
        }

    }

    /**
     * Returns false after closing an open panel and true when none is open.
     */
    @Override
    public Boolean onBackPressed() {
        if(categoryOpened!=-1){
            closeCategoryRecyclerView();
            return false;
        }
        else return true;
    }

    @Override
    public void recyclerViewListClickedFeature(View v, int position) {
        // In the entry dialog a tap on a chip flips its value: CHECKED sets 0 and UNCHECKED sets
        // 1.
        if(v.getTag().toString().contains("CHECK")){
            if(v.getTag().toString().compareTo("CHECKED")==0) currentFeatureValues.set(position,0f);
            if(v.getTag().toString().compareTo("UNCHECKED")==0) currentFeatureValues.set(position,1f);
            adapterFeatures.notifyDataSetChanged();

        }

        else if(v.getTag().toString().contains("DELETE")){
            // For an existing item the stored header is the reference list; for a new one the
            // dialog's own list is used.
            oldFeatures = editSubCat ? lineToFeatures(featuresMatrix[categoryOpened][currentPosition]) : currentFeatures;
            // The chip tag starts with the feature index followed by "_", so the digits before the
            // first "_" give it.
            featureIndex = Integer.decode(v.getTag().toString().substring(0,v.getTag().toString().indexOf("_")));
            new FancyGifDialog.Builder(getActivity())
                    .setTitle(getString(R.string.delete_feature_title))
                    .setMessage( getString(R.string.delete_item_question) + " " + oldFeatures.get(position)+ "? " + getString(R.string.delete_feature_alert))
                    .setNegativeBtnText(getString(R.string.cancel))
                    .setPositiveBtnBackground(String.format("#%06X",0xFFFFFF & colorArrayA[categoryOpened]))
                    .setPositiveBtnText(getString(R.string.delete))
                    .setNegativeBtnBackground("#FFA9A7A8")
                    .setGifResource(R.drawable.recycle)
                    .isCancellable(false)
                    .OnPositiveClicked(new FancyGifDialogListener() {
                        @Override
                        public void OnClick() {
                            // Order matters: event values are trimmed first, then the in-memory
                            // feature list, then the serialized line is rebuilt from
                            // currentFeatures and persisted with writeFile. Changing the order
                            // would write a line that no longer matches the stored event values.
                            // An item not yet created has no file or events: only the dialog's
                            // list changes, and OK writes the header.
                            if (editSubCat) removeFeatureFromEvents(categoryOpened,currentPosition,featureIndex);
                            currentFeatures.remove(featureIndex);
                            adapterFeatures.notifyDataSetChanged();
                            if (editSubCat) {
                                featuresMatrix[categoryOpened][currentPosition] = featuresToLine(currentFeatures);
                                writeFile(categoryOpened,itemsMatrix[categoryOpened][currentPosition], unitMatrix[categoryOpened][currentPosition]);
                                oldFeatures = lineToFeatures(featuresMatrix[categoryOpened][currentPosition]);
                            }
                        }
                    })
                    .OnNegativeClicked(new FancyGifDialogListener() {
                        @Override
                        public void OnClick() {

                        }
                    })
                    .build();
        }

        else if(v.getTag().toString().contains("ADD")){
            // A fresh snapshot is taken before the dialog opens, so the duplicate check compares
            // against the stored line (for an item not yet created, the dialog's list).
            oldFeatures = editSubCat ? lineToFeatures(featuresMatrix[categoryOpened][currentPosition]) : currentFeatures;

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
            dialogBuilder.setView(R.layout.add_feature_dialog);
            addFeatureDialog = dialogBuilder.create();
            addFeatureDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            addFeatureDialog.show();
            // The item dialog is hidden while the feature dialog is open, and its dismiss listener
            // shows it again.
            editSubCategoryDialog.hide();

            titleEditTextFeature = addFeatureDialog.findViewById(R.id.title_edittext);
            titleEditTextFeature.setFilters(new InputFilter[] {dataLineInputFilter});
            titleEditTextFeature.setFocusableInTouchMode(true);
            titleEditTextFeature.requestFocus();
            okButtonFeature = addFeatureDialog.findViewById(R.id.ok_button);


            okButtonFeature.setBackgroundTintList(ColorStateList.valueOf(colorArrayA[categoryOpened]));
            okButtonFeature.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(titleEditTextFeature.getText().toString().compareTo("")==0) titleEditTextFeature.setBackgroundColor(ContextCompat.getColor(context, R.color.light_alert));
                    else titleEditTextFeature.setBackgroundColor(ContextCompat.getColor(context, R.color.white0));


                    if(titleEditTextFeature.getText().toString().compareTo("")!=0) {

                        // Duplicate names are refused with a message and the dialog stays open.
                        if(oldFeatures.contains(titleEditTextFeature.getText().toString()))
                        {
                            Toast.makeText(getContext(),getString(R.string.feature_already_present), Toast.LENGTH_SHORT).show();
                        }
                        else {

                            // As for a delete, an item not yet created changes only the dialog's list.
                            if (editSubCat) addFeatureToEvents(categoryOpened,currentPosition,featureIndex);
                            // The new name goes just before the last element, the "add new" chip,
                            // so [A, add new] becomes [A, New, add new].
                            currentFeatures.add(currentFeatures.size()-1,titleEditTextFeature.getText().toString());
                            adapterFeatures.notifyDataSetChanged();
                            if (editSubCat) {
                                featuresMatrix[categoryOpened][currentPosition] = featuresToLine(currentFeatures);
                                writeFile(categoryOpened,itemsMatrix[categoryOpened][currentPosition], unitMatrix[categoryOpened][currentPosition]);
                                oldFeatures = lineToFeatures(featuresMatrix[categoryOpened][currentPosition]);
                            }
                            addFeatureDialog.dismiss();

                        }
                    }

                }
            });
            addFeatureDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    editSubCategoryDialog.show();
                    titleEditText.requestFocus();
                    if(!isKeyboardVisible())showKeyboard();

                }});

        }
    }

    /**
     * Appends a 0 value to every entry of the item so values stay aligned with feature names by
     * position.
     */
    private void addFeatureToEvents(int categoryOpened, int currentPosition, int featureIndex) {
        for(Event e:events) {
            if(e.isSection==0){
                if(e.category == categoryOpened)
                    if(e.title.compareTo(itemsMatrix[categoryOpened][currentPosition])==0) {
                        e.featuresValues.add(0f);
                    }
            }
        }
    }

    /**
     * The int argument selects ArrayList.remove by index; with features A, B, C and values 1, 0,
     * 1, deleting B (index 1) leaves 1, 1.
     */
    private void removeFeatureFromEvents(int categoryOpened, int currentPosition, int featureIndex) {
        for(Event e:events) {
            if(e.isSection==0){
                if(e.category == categoryOpened)
                    if(e.title.compareTo(itemsMatrix[categoryOpened][currentPosition])==0) {
                        e.featuresValues.remove(featureIndex);
                    }
            }
        }
    }

    /**
     * Orders by date, newest first; date headers carry 23:59:59 of their day, so each one sorts
     * just above that day's entries.
     */
    public class CustomComparator implements Comparator<Event> {
        @Override
        public int compare(Event o1, Event o2) {
            return (o2).date.compareTo(o1.date);
        }
    }

    /**
     * Re-sorts the whole list, then tells the adapter what changed. action selects the notification:
     * "ADD" uses newEventIndex, "REMOVE" uses removeIndex, and any other value only triggers a
     * full refresh.
     */
    private void sortEventsList(String action) {
        Collections.sort(events, new CustomComparator());
        if(action.compareTo("ADD") == 0){
            adapter.notifyItemInserted(newEventIndex);
        }
        // The else belongs to this test only, so every action except REMOVE, "ADD" included, also
        // gets a full refresh.
        if(action.compareTo("REMOVE") == 0){
            adapter.notifyItemRemoved(removeIndex);
        } else {
            adapter.notifyDataSetChanged();
        }
        // Refiltering also rebuilds the date headers.
        filterEvents();
        // After an add the list scrolls so the new entry is at the top.
        if(action.compareTo("ADD")==0) {
            ((LinearLayoutManager) rvEventCards.getLayoutManager()).scrollToPositionWithOffset(newEventIndex, 0);
        }
    }

    private void setupRecyclerViews() { // RecyclerView for event cards + RecyclerView for subcategories

        rvEventCards = fragmentView.findViewById(R.id.rv_events_cards);

        rvEventCards.setHasFixedSize(false);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());

        rvEventCards.setLayoutManager(llm);
        events = new ArrayList<>();

        // The adapter shares this list object, so later changes to events reach it after a notify.
        adapter = new RVAdapter(events, getContext(), this, this);
        rvEventCards.setAdapter(adapter);
        rvEventCards.setItemAnimator(new ItemAnimator(getContext()));
        fastScroller = fragmentView.findViewById(R.id.fastscroll);
        fastScroller.setRecyclerView(rvEventCards);

        //setup recyclerView for subcategories
        rvSubCategory = fragmentView.findViewById(R.id.rv_sub_category_expandable);
        rvSubCategory.setHasFixedSize(true);
        LinearLayoutManager llmcategory = new LinearLayoutManager(getContext());
        rvSubCategory.setLayoutManager(llmcategory);
        subCategories = new ArrayList<>();
        // visibilityMatrix is still null here; openCategoryRecyclerView builds a new adapter with
        // the loaded matrix each time a panel opens.
        adapterSubCategory = new subCategoryAdapterFull(subCategories, getContext(), this, 0, visibilityMatrix);
        rvSubCategory.setAdapter(adapterSubCategory);

    }

    private void setupCategoryButtons() {

       scrollView = fragmentView.findViewById(R.id.scroll_view);
       filterAppliedLayout = fragmentView.findViewById(R.id.filter_applied_layout);


       // The bar, its text and its cancel button all clear the whole filter.
       filterAppliedLayout.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick (View v){
                for(int i = 0; i < numberOfCategories; i++) {
                    for (int j = 0; j < itemsMatrix[i].length; j++) {
                        visibilityRemove(i, j);
                    }
                }
                filterEvents();
           }
       });

       filterAppliedTV = fragmentView.findViewById(R.id.filter_applied);
       filterAppliedTV.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick (View v){
               for(int i = 0; i < numberOfCategories; i++) {
                   for (int j = 0; j < itemsMatrix[i].length; j++) {
                       visibilityRemove(i, j);
                   }
               }
               filterEvents();
           }
       });

       filterAppliedButton = fragmentView.findViewById(R.id.filter_applied_cancel);
       filterAppliedButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick (View v){
               for(int i = 0; i < numberOfCategories; i++) {
                   for (int j = 0; j < itemsMatrix[i].length; j++) {
                       visibilityRemove(i, j);
                   }
               }
               filterEvents();
           }
       });

       sun0 = fragmentView.findViewById(R.id.c0_visibility);
       // The Integer tag is the category index onCategoryFilterClickListener reads.
       sun0.setTag(Integer.valueOf(0));
       sun0.setOnClickListener(onCategoryFilterClickListener);
       sun1 = fragmentView.findViewById(R.id.c1_visibility);
       sun1.setTag(Integer.valueOf(1));
       sun1.setOnClickListener(onCategoryFilterClickListener);
       sun2 = fragmentView.findViewById(R.id.c2_visibility);
       sun2.setTag(Integer.valueOf(2));
       sun2.setOnClickListener(onCategoryFilterClickListener);
       sun3 = fragmentView.findViewById(R.id.c3_visibility);
       sun3.setTag(Integer.valueOf(3));
       sun3.setOnClickListener(onCategoryFilterClickListener);
       sun4 = fragmentView.findViewById(R.id.c4_visibility);
       sun4.setTag(Integer.valueOf(4));
       sun4.setOnClickListener(onCategoryFilterClickListener);
       sun5 = fragmentView.findViewById(R.id.c5_visibility);
       sun5.setTag(Integer.valueOf(5));
       sun5.setOnClickListener(onCategoryFilterClickListener);

       c0 = fragmentView.findViewById(R.id.category_icon_0);
       c0.setTag(Integer.valueOf(0));
       // The category icon, bottom strip, title card and arrow all open or close the item panel,
       // while the card itself toggles the filter.
       c0.setOnClickListener(OpenSubcategoriesClickListener0);
       c1 = fragmentView.findViewById(R.id.category_icon_1);
       c1.setTag(Integer.valueOf(1));
       c1.setOnClickListener(OpenSubcategoriesClickListener1);
       c2 = fragmentView.findViewById(R.id.category_icon_2);
       c2.setTag(Integer.valueOf(2));
       c2.setOnClickListener(OpenSubcategoriesClickListener2);
       c3 = fragmentView.findViewById(R.id.category_icon_3);
       c3.setTag(Integer.valueOf(3));
       c3.setOnClickListener(OpenSubcategoriesClickListener3);
       c4 = fragmentView.findViewById(R.id.category_icon_4);
       c4.setTag(Integer.valueOf(4));
       c4.setOnClickListener(OpenSubcategoriesClickListener4);
       c5 = fragmentView.findViewById(R.id.category_icon_5);
       c5.setTag(Integer.valueOf(5));
       c5.setOnClickListener(OpenSubcategoriesClickListener5);

       t0 = fragmentView.findViewById(R.id.category_name_0);
       arrow0 = fragmentView.findViewById(R.id.arrow_down_imagebutton_0);
       textArrowCard0 = fragmentView.findViewById(R.id.text_arrow_category_card_0);
       categoryCard0 = fragmentView.findViewById(R.id.category_card_0);
       categoryCard0.setTag(Integer.valueOf(0));
       categoryCard0.setOnClickListener(onCategoryFilterClickListener);
       categoryCardBottom0 = fragmentView.findViewById(R.id.category_card_bottom_layout_0);
       categoryCardBottom0.setOnClickListener(OpenSubcategoriesClickListener0);
       textArrowCard0.setOnClickListener(OpenSubcategoriesClickListener0);
       arrow0.setOnClickListener(OpenSubcategoriesClickListener0);


       t1 = fragmentView.findViewById(R.id.category_name_1);
       arrow1 = fragmentView.findViewById(R.id.arrow_down_imagebutton_1);
       textArrowCard1 = fragmentView.findViewById(R.id.text_arrow_category_card_1);
       categoryCard1 = fragmentView.findViewById(R.id.category_card_1);
       categoryCard1.setTag(Integer.valueOf(1));
       categoryCard1.setOnClickListener(onCategoryFilterClickListener);
       categoryCardBottom1 = fragmentView.findViewById(R.id.category_card_bottom_layout_1);
       categoryCardBottom1.setOnClickListener(OpenSubcategoriesClickListener1);
       textArrowCard1.setOnClickListener(OpenSubcategoriesClickListener1);
       arrow1.setOnClickListener(OpenSubcategoriesClickListener1);



       t2 = fragmentView.findViewById(R.id.category_name_2);
       arrow2 = fragmentView.findViewById(R.id.arrow_down_imagebutton_2);
       textArrowCard2 = fragmentView.findViewById(R.id.text_arrow_category_card_2);
       categoryCard2 = fragmentView.findViewById(R.id.category_card_2);
       categoryCard2.setTag(Integer.valueOf(2));
       categoryCard2.setOnClickListener(onCategoryFilterClickListener);
       categoryCardBottom2 = fragmentView.findViewById(R.id.category_card_bottom_layout_2);
       categoryCardBottom2.setOnClickListener(OpenSubcategoriesClickListener2);
       textArrowCard2.setOnClickListener(OpenSubcategoriesClickListener2);
       arrow2.setOnClickListener(OpenSubcategoriesClickListener2);


       t3 = fragmentView.findViewById(R.id.category_name_3);
       arrow3 = fragmentView.findViewById(R.id.arrow_down_imagebutton_3);
       textArrowCard3 = fragmentView.findViewById(R.id.text_arrow_category_card_3);
       categoryCard3 = fragmentView.findViewById(R.id.category_card_3);
       categoryCard3.setTag(Integer.valueOf(3));
       categoryCard3.setOnClickListener(onCategoryFilterClickListener);
       categoryCardBottom3 = fragmentView.findViewById(R.id.category_card_bottom_layout_3);
       categoryCardBottom3.setOnClickListener(OpenSubcategoriesClickListener3);
       textArrowCard3.setOnClickListener(OpenSubcategoriesClickListener3);
       arrow3.setOnClickListener(OpenSubcategoriesClickListener3);

       t4 = fragmentView.findViewById(R.id.category_name_4);
       arrow4 = fragmentView.findViewById(R.id.arrow_down_imagebutton_4);
       textArrowCard4 = fragmentView.findViewById(R.id.text_arrow_category_card_4);
       categoryCard4 = fragmentView.findViewById(R.id.category_card_4);
       categoryCard4.setTag(Integer.valueOf(4));
       categoryCard4.setOnClickListener(onCategoryFilterClickListener);
       categoryCardBottom4 = fragmentView.findViewById(R.id.category_card_bottom_layout_4);
       categoryCardBottom4.setOnClickListener(OpenSubcategoriesClickListener4);
       textArrowCard4.setOnClickListener(OpenSubcategoriesClickListener4);
       arrow4.setOnClickListener(OpenSubcategoriesClickListener4);

       t5 = fragmentView.findViewById(R.id.category_name_5);
       arrow5 = fragmentView.findViewById(R.id.arrow_down_imagebutton_5);
       textArrowCard5 = fragmentView.findViewById(R.id.text_arrow_category_card_5);
       categoryCard5 = fragmentView.findViewById(R.id.category_card_5);
       categoryCard5.setTag(Integer.valueOf(5));
       categoryCard5.setOnClickListener(onCategoryFilterClickListener);
       categoryCardBottom5 = fragmentView.findViewById(R.id.category_card_bottom_layout_5);
       categoryCardBottom5.setOnClickListener(OpenSubcategoriesClickListener5);
       textArrowCard5.setOnClickListener(OpenSubcategoriesClickListener5);
       arrow5.setOnClickListener(OpenSubcategoriesClickListener5);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point windowSize = new Point();
        display.getSize(windowSize);
        int length = windowSize.x;
        int height = windowSize.y;
        // Card width is the screen width minus 12 dp and ten card margins, shared by the six
        // cards, minus 1; 1080 px at density 3 with 12 px margins gives (1080 - 36 - 120) / 6 - 1
        // = 153 px.
        int cardWidth = (int) (length - (12*TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources()
                .getDisplayMetrics())) - (10 * getResources().getDimension(R.dimen.card_margin_horizontal)))/numberOfCategories - 1;
        categoryCardBottom0.setMinimumWidth(cardWidth);
        categoryCardBottom1.setMinimumWidth(cardWidth);
        categoryCardBottom2.setMinimumWidth(cardWidth);
        categoryCardBottom3.setMinimumWidth(cardWidth);
        categoryCardBottom4.setMinimumWidth(cardWidth);
        categoryCardBottom5.setMinimumWidth(cardWidth);
    }

    /**
     * Closes the item panel; empty category titles are what the open-close listeners read as
     * "closed", so every title is blanked and the arrows shown again.
     */
    private void closeCategoryRecyclerView() {
        categoryOpened = -1;

        rvSubCategory.setVisibility(View.GONE);
        subCategories.clear();
        adapterSubCategory.notifyDataSetChanged();
        if(t0.getText().toString().compareTo("") != 0) {
            t0.setText("");
        }
        if(t1.getText().toString().compareTo("") != 0) {
            t1.setText("");
        }
        if(t2.getText().toString().compareTo("") != 0) {
            t2.setText("");
        }
        if(t3.getText().toString().compareTo("") != 0) {
            t3.setText("");
        }
        if(t4.getText().toString().compareTo("") != 0) {
            t4.setText("");
        }
        if(t5.getText().toString().compareTo("") != 0) {
            t5.setText("");
        }
        arrow0.setVisibility(View.VISIBLE);
        arrow1.setVisibility(View.VISIBLE);
        arrow2.setVisibility(View.VISIBLE);
        arrow3.setVisibility(View.VISIBLE);
        arrow4.setVisibility(View.VISIBLE);
        arrow5.setVisibility(View.VISIBLE);
        forceUpdateVisibilityIcons();
    }

    /**
     * Closes any panel first so only one is open, then lists the category's titles plus an "add
     * new" row in a new adapter.
     */
    private void openCategoryRecyclerView(int viewNumber) {
        closeCategoryRecyclerView();
        categoryOpened = viewNumber;
        rvSubCategory.setVisibility(View.VISIBLE);
        subCategories.clear();
        subCategories.addAll(Arrays.asList(itemsMatrix[viewNumber]));
        subCategories.add(getString(R.string.add_new));
        adapterSubCategory = new subCategoryAdapterFull(subCategories, getContext(), this, viewNumber, visibilityMatrix);
        rvSubCategory.setAdapter(adapterSubCategory);
        adapterSubCategory.notifyDataSetChanged();

        // A non-empty title marks this category as open for its click listener.
        if(viewNumber == 0) {
            t0.setText(categoryMatrix[viewNumber]);
            arrow0.setVisibility(View.GONE);
        }else if(viewNumber == 1) {
            t1.setText(categoryMatrix[viewNumber]);
            arrow1.setVisibility(View.GONE);
        } else if(viewNumber == 2) {
            t2.setText(categoryMatrix[viewNumber]);
            arrow2.setVisibility(View.GONE);
        } else if(viewNumber == 3) {
            t3.setText(categoryMatrix[viewNumber]);
            arrow3.setVisibility(View.GONE);
        } else if(viewNumber == 4) {
            t4.setText(categoryMatrix[viewNumber]);
            arrow4.setVisibility(View.GONE);
        } else if(viewNumber == 5) {
            t5.setText(categoryMatrix[viewNumber]);
            arrow5.setVisibility(View.GONE);
        }

        forceUpdateVisibilityIcons();

        ArrayList<Integer> tutorialImages = new ArrayList<>();
        ArrayList<Spannable> tutorialDescriptions = new ArrayList<>();

        // The editing tutorial is shown once, and only after the entry tutorial has been seen.
        Boolean eventTutorialShown = (Boolean) MainActivity.loadObject(context, Boolean.class, "tutorial_event_added");

        if(eventTutorialShown != null) {

            tutorialImages.add(R.drawable.tutorial_edit_0);
            tutorialDescriptions.add(new SpannableStringBuilder(getString(R.string.tutorial_edit_0)));

            tutorialImages.add(R.drawable.tutorial_edit_1);
            tutorialDescriptions.add(new SpannableStringBuilder(getString(R.string.tutorial_edit_1)));

            showTutorial(getContext(), tutorialImages, tutorialDescriptions, "tutorial_edit_subcat");

        }

    }

    @Override
    public void recyclerViewListClickedEventCard(View v, int position, ArrayList<Event> list) {
        // The position indexes the adapter's own list, so the tapped card maps to the right entry
        // even when a filter hides others.
        currentEvent = adapter.events.get(position);
        showEventDialog(0, 0);
    }


    @Override
    public void recyclerViewListClickedStopButton(View v, int position, ArrayList<Event> list) {
        // Stops the timer of the entry whose stop button was tapped and saves its duration.
        currentEvent = adapter.events.get(position);
        stopEventTimer(currentEvent);
    }

    /**
     * Filters the adapter by visibilityString and rebuilds the date headers.
     */
    private void filterEvents() {
        adapter.getFilter().filter(visibilityString);
        adapter.notifyDataSetChanged();
        addSections();
    }

    /**
     * Deletes every date header, then adds one header per distinct day among the entries and
     * re-sorts; because the list is sorted newest first, entries of one day are adjacent, so
     * comparing with the previous day is enough.
     */
    private void addSections() {
        //first delete all instances of sections (this function is called each time there is an addition/ removal/update)
        for(int i = 0; i < events.size(); i++) {
            if(events.get(i).isSection == 1){
                events.remove(i);
                i--;
            }
        }
        adapter.notifyDataSetChanged();
        //filter
        adapter.getFilter().filter(visibilityString);
        adapter.notifyDataSetChanged();

        //add new sections for current list
        Date currentDiaryDate = new Date();
        // Date.setYear adds 1900, so the starting sentinel lies far in the future and never equals
        // an entry's day.
        currentDiaryDate.setYear(999);
        currentDiaryDate.setHours(23);
        currentDiaryDate.setMinutes(59);
        currentDiaryDate.setSeconds(59);
        ArrayList<Date> datesList = new ArrayList<>();
        for(int j = 0; j < events.size(); j++) {
            // Each entry's day is normalized to 23:59:59; entries at 10:00 and 08:00 on one day
            // plus one on the day before yield two headers.
            Date compar = new Date(events.get(j).date.getTime());
            compar.setHours(23);
            compar.setMinutes(59);
            compar.setSeconds(59);
            if(compar.compareTo(currentDiaryDate) != 0){
                if(events.get(j).isSection == 0) {
                    datesList.add(compar);
                    currentDiaryDate = compar;
                }
            }
        }
        for(int i = 0; i < datesList.size(); i++) {
            events.add(new Event(datesList.get(i)));
        }
        Collections.sort(events, new CustomComparator());
        adapter.notifyDataSetChanged();
        adapter.getFilter().filter(visibilityString);
        adapter.notifyDataSetChanged();
        // Re-attaching the scroller makes it pick up the new item count.
        fastScroller.setRecyclerView(rvEventCards);
    }

    /**
     * In a pager, becoming visible while already resumed runs onResume's work again.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            onResume();
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        //only go on when this fragment is the visible one
        if(!this.getUserVisibleHint()){
            return;
        }

        computeUsage();
        // Existing timers are stopped first so that only one pair runs.
        stopTimers();
        startTimer();
        startTimerKPI();

        ArrayList<Integer> tutorialImages=new ArrayList<Integer>();
        ArrayList<Spannable> tutorialDescriptions=new ArrayList<Spannable>();
        tutorialImages.add(R.drawable.tutorial_0_hello); tutorialDescriptions.add(new SpannableStringBuilder(getString(R.string.tutorial_0_hello)));
        tutorialImages.add(R.drawable.tutorial_1_open_subcat); tutorialDescriptions.add(new SpannableStringBuilder(getString(R.string.tutorial_1_open_subcat)));
        tutorialImages.add(R.drawable.tutorial_2_select_subcat); tutorialDescriptions.add(new SpannableStringBuilder(getString(R.string.tutorial_2_select_subcat)));
        // The intro tutorial shows once; when it is not shown, a tip shows instead.
        if(!showTutorial(getContext(),tutorialImages,tutorialDescriptions,"tutorial_intro")) {
            MainActivity.showTip(getContext());
        }
    }

    /**
     * Seeds the default categories and items on first launch, guarded by the files_created flag,
     * and then builds the matrices.
     */
    private void createFiles() {

        SharedPreferences sharedPref=PreferenceManager.getDefaultSharedPreferences(getContext());
        if(!sharedPref.getBoolean("files_created",false)) {

            // Arguments: category folder, title, summable flag, unit, feature names or null, and
            // the first default quantity, which for timer items is in seconds, for example 30*60 =
            // 1800.
            createSubCategoryFile(this.getString(R.string.category_name_0), this.getString(R.string.breastfeeding), true, this.getString(R.string.timer_type_code), new ArrayList<String>(Arrays.asList(new String[]{this.getString(R.string.left), this.getString(R.string.right)})), 0);
            createSubCategoryFile(this.getString(R.string.category_name_0), this.getString(R.string.bottle), true, this.getString(R.string.ml), new ArrayList<String>(Arrays.asList(new String[]{this.getString(R.string.milk), this.getString(R.string.formula)})), 0);
            createSubCategoryFile(this.getString(R.string.category_name_0), this.getString(R.string.pumping), true, this.getString(R.string.ml), new ArrayList<String>(Arrays.asList(new String[]{this.getString(R.string.left), this.getString(R.string.right)})), 0);
            createSubCategoryFile(this.getString(R.string.category_name_0), this.getString(R.string.solid_meal), true, this.getString(R.string.grams), null, 0);
            createSubCategoryFile(this.getString(R.string.category_name_1), this.getString(R.string.diaper_change), true, this.getString(R.string.times), new ArrayList<String>(Arrays.asList(new String[]{this.getString(R.string.pee), this.getString(R.string.poo)})), 1);
            createSubCategoryFile(this.getString(R.string.category_name_1), this.getString(R.string.bath), true, this.getString(R.string.timer_type_code), new ArrayList<String>(Arrays.asList(new String[]{this.getString(R.string.mom), this.getString(R.string.dad)})), 30*60);
            createSubCategoryFile(this.getString(R.string.category_name_1), this.getString(R.string.nasal_wash), true, this.getString(R.string.timer_type_code), new ArrayList<String>(Arrays.asList(new String[]{this.getString(R.string.mom), this.getString(R.string.dad)})), 10*60);
            createSubCategoryFile(this.getString(R.string.category_name_1), this.getString(R.string.cutting_nails), true, this.getString(R.string.timer_type_code), new ArrayList<String>(Arrays.asList(new String[]{this.getString(R.string.mom), this.getString(R.string.dad)})), 5*60);
            createSubCategoryFile(this.getString(R.string.category_name_2), this.getString(R.string.medication), true, this.getString(R.string.one_unit), null, 1);
            // The default temperature is read from a string resource as a float.
            createSubCategoryFile(this.getString(R.string.category_name_2), this.getString(R.string.temperature), false, this.getString(R.string.temperature_degree), new ArrayList<String>(Arrays.asList(new String[]{this.getString(R.string.fever)})), Float.parseFloat(this.getString(R.string.default_temperature)));
            createSubCategoryFile(this.getString(R.string.category_name_2), this.getString(R.string.vaccination), true, this.getString(R.string.times), new ArrayList<String>(Arrays.asList(new String[]{this.getString(R.string.recall)})), 1);
            createSubCategoryFile(this.getString(R.string.category_name_2), this.getString(R.string.doctor), true, this.getString(R.string.times), new ArrayList<String>(Arrays.asList(new String[]{this.getString(R.string.mom), this.getString(R.string.dad)})), 1);
            createSubCategoryFile(this.getString(R.string.category_name_3), this.getString(R.string.weight), false, this.getString(R.string.kg), null, 0);
            createSubCategoryFile(this.getString(R.string.category_name_3), this.getString(R.string.height), false, this.getString(R.string.cm), null, 0);
            createSubCategoryFile(this.getString(R.string.category_name_3), this.getString(R.string.head), false, this.getString(R.string.cm), null, 0);
            createSubCategoryFile(this.getString(R.string.category_name_4), this.getString(R.string.crying), true, this.getString(R.string.timer_type_code), null, 0);
            createSubCategoryFile(this.getString(R.string.category_name_4), this.getString(R.string.night_awakening), true, this.getString(R.string.times), new ArrayList<String>(Arrays.asList(new String[]{this.getString(R.string.mom), this.getString(R.string.dad)})), 1);
            createSubCategoryFile(this.getString(R.string.category_name_4), this.getString(R.string.sleeping), true, this.getString(R.string.timer_type_code), null, 0);
            createSubCategoryFile(this.getString(R.string.category_name_4), this.getString(R.string.crawling), true, this.getString(R.string.timer_type_code), null, 0);
            createSubCategoryFile(this.getString(R.string.category_name_4), this.getString(R.string.playing), true, this.getString(R.string.timer_type_code), new ArrayList<String>(Arrays.asList(new String[]{this.getString(R.string.mom), this.getString(R.string.dad)})), 3600);
            createSubCategoryFile(this.getString(R.string.category_name_4), this.getString(R.string.outdoor), true, this.getString(R.string.timer_type_code), new ArrayList<String>(Arrays.asList(new String[]{this.getString(R.string.mom), this.getString(R.string.dad)})), 3600);
            createSubCategoryFile(this.getString(R.string.category_name_5), this.getString(R.string.time_for_myself), true, this.getString(R.string.timer_type_code), null, 3600);
            createSubCategoryFile(this.getString(R.string.category_name_5), this.getString(R.string.fighting), true, this.getString(R.string.times), null, 1);
            createSubCategoryFile(this.getString(R.string.category_name_5), this.getString(R.string.happiness), false, this.getString(R.string.slider_type_code), null, 0);
            createSubCategoryFile(this.getString(R.string.category_name_5), this.getString(R.string.feeling_tired), false, this.getString(R.string.slider_type_code), null, 0);
            createSubCategoryFile(this.getString(R.string.category_name_5), this.getString(R.string.stress_level), false, this.getString(R.string.slider_type_code), null, 0);

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            editor.putBoolean("files_created", true);
            editor.commit();
        }
        // Runs on every launch so the matrices exist before loadItems.
        updateCategoriesAndEventsFromFiles();
    }

    /**
     * Creates the category folder and, when the item file is missing, its feature header and its
     * default quantity. The default is keyed by the folder name's first character plus the title,
     * the same key addEvent uses, so the folder names are expected to start with their index
     * digit.
     */
    private void createSubCategoryFile(String categoryPathString, String subCategoryPathString, Boolean isSummable, String unit, ArrayList<String> features, float firstOptionDuration) {

        File folder = new File(path + "/ITEMS/" + categoryPathString);
        folder.mkdirs();

        if(subCategoryPathString!=null) {

            File file = new File(path + "/ITEMS/" + categoryPathString, subCategoryPathString + "_" + Boolean.toString(isSummable) + "_" + unit.replace("/",slashSubstitute) + ".txt");
            if(!file.exists()){
                initFile(file, features);
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                editor.putFloat(categoryPathString.substring(0,1)+subCategoryPathString, firstOptionDuration);
                editor.commit();
            }
        }

    }

    /**
     * Writes the header line: the features joined by featuresToLine, or emptyInitString for null.
     * It appends, so it expects a new or emptied file.
     */
    public void initFile(File inFile, ArrayList<String> features) {

        String newLine=emptyInitString;// No features
        if(features!=null) {newLine=featuresToLine(features);}
        writeToFile(newLine,inFile);

    }

    /**
     * Joins names, each followed by charSeparatorFeatures, and leaves out the "add new" chip; an
     * empty list gives an empty line, which also reads back as no features.
     */
    private String featuresToLine(ArrayList<String> features) {
        String outString="";
        if (features==null) outString=emptyInitString;// No features
        else {for (String str:features) {
                if(str.compareTo(this.getString(R.string.add_new))!=0) outString+=str+charSeparatorFeatures;
            }
        }
        return outString;
    }
    /**
     * Joins values with Float.toString, each followed by the separator, so 1 and 0 become "1.0"
     * and "0.0", each with its separator.
     */
    private String featureValuesToLine(ArrayList<Float> features) {
        String outString="";
        if (features==null) outString=emptyInitString;// No features
        else {for (Float str:features) {
            outString+=Float.toString(str)+charSeparatorFeatures;
        }
        }
        return outString;
    }

    /**
     * Parses each piece that ends with a separator; text after the last separator is ignored, and
     * a piece that is not a float throws.
     */
    private ArrayList<Float> lineToFeatureValues(String line) {
        ArrayList<Float> features=new ArrayList<Float>();
        //if not empty signal
        if(line.compareTo(emptyInitString)!=0) {
            String str;
            while (line.contains(charSeparatorFeatures)) {
                str = line.substring(0, line.indexOf(charSeparatorFeatures));
                line = line.substring(line.indexOf(charSeparatorFeatures) + 1);
                features.add(Float.parseFloat(str));
            }
        }
        return features;
    }
    /**
     * Splits a header line back into names; only pieces that end with a separator count.
     */
    private ArrayList<String> lineToFeatures(String line) {
        ArrayList<String> features=new ArrayList<String>();
        //if not empty signal
        if(line.compareTo(emptyInitString)!=0) {
            String str;
            while (line.contains(charSeparatorFeatures)) {
                str = line.substring(0, line.indexOf(charSeparatorFeatures));
                line = line.substring(line.indexOf(charSeparatorFeatures) + 1);
                features.add(str);
            }
        }
        return features;
    }

    /**
     * Rewrites one item file from memory: the header from featuresMatrix and then one line per
     * entry of that item, in the list's newest-first order. The title must exist in the category,
     * since its index addresses the summable flag and features.
     */
    public void writeFile(int i, String title, String unitType) {

        int j=Arrays.asList(itemsMatrix[i]).indexOf(title);
        Boolean isSummable=isSummableMatrix[i][j];

        String itemPath=title;
        itemPath+="_"+unitType.replace("/", slashSubstitute);

        String filePath=path+"/ITEMS/"+Integer.toString(i)+"_"+categoryMatrix[i]+"/";
        filePath+=title+"_"+isSummable.toString()+"_"+unitType.replace("/", slashSubstitute) +".txt";

        if(filePath!=null & itemPath!=null) {

            // mkdirs on the full path creates any missing parent folders and, when no file is
            // there yet, an empty folder at the file's own path, which the delete just below
            // removes again.
            File folder = new File(filePath);
            folder.mkdirs();

            File file = new File(filePath);
            try {
                file.delete();
            } catch (Exception e) {
            }

            file = new File(filePath);

            ArrayList<Event> events_tmp = new ArrayList<>();
            for (int eventIndex=0; eventIndex<events.size(); eventIndex++) {
                Event ev = events.get(eventIndex);
                if (ev.isSection == 0)
                    if ((ev.category==(i)&& ev.title.compareTo(title)==0)) {events_tmp.add(ev);}
            }

	    	initFile(file,lineToFeatures(featuresMatrix[i][j]));
            // Each line holds date, quantity, feature values and notes separated by charSeparator;
            // notes come last so the reader can take the rest of the line.
            for(int eventIndex=0;eventIndex<events_tmp.size();eventIndex++)
                writeToFile(textDateFormat.format(events_tmp.get(eventIndex).date)+charSeparator+
                        events_tmp.get(eventIndex).quantity+charSeparator+
                        featureValuesToLine(events_tmp.get(eventIndex).featuresValues)+charSeparator+
                        events_tmp.get(eventIndex).notes,file);

        }
    }

    /**
     * Appends one line with a trailing newline, encoded in the platform default charset; failures
     * are only logged.
     */
    private void writeToFile(String string, File file) {

        try (FileOutputStream fos = new FileOutputStream(file,true)) {
            fos.write(string.getBytes());
            fos.write("\n".getBytes());
            fos.close();
        }catch (Exception e){
            Log.d("log", e.toString());
        }

    }

    /**
     * Reads one item file: the first line (features) is skipped, and every later line containing
     * charSeparator becomes an entry whose title and unit come from the file name.
     */
    private void loadEventsFromFile(String path, int categoryIndex) {

        String line="";
        File fileIn = new File(path);
        try {

            if(fileIn.exists()) {

                FileInputStream fis = new FileInputStream(fileIn);
                BufferedReader bf=new BufferedReader(new InputStreamReader(fis));
                // first line holds the feature names
                line=bf.readLine();

                while (line!=null) {
                    // The next line is read at the top of each pass; null ends the loop after the
                    // last line.
                    line = bf.readLine();
                    if (line!=null) {
                        if(line.contains(charSeparator)) {

                            // A line that does not parse is left out, and the lines after it still load.
                            try {
                                // Takes fields in order: the date in textDateFormat, the quantity,
                                // the feature values, and then the rest of the line as notes.
                                String str = line.substring(0, line.indexOf(charSeparator));
                                Date date = textDateFormat.parse(str);
                                line = line.substring(line.indexOf(charSeparator) + 1);

                                str = line.substring(0, line.indexOf(charSeparator));
                                float quantity = Float.parseFloat(str);
                                line = line.substring(line.indexOf(charSeparator) + 1);

                                str = line.substring(0, line.indexOf(charSeparator));
                                line = line.substring(line.indexOf(charSeparator) + 1);

                                String notes = line.substring(0);
                                String newTitle=fileIn.getName().substring(0,fileIn.getName().indexOf("_"));
                                String restOfName=fileIn.getName().substring(fileIn.getName().indexOf("_")+1);
                                restOfName.substring(0,restOfName.indexOf("_"));
                                // The middle name segment, the summable flag, is skipped; the unit
                                // runs up to ".txt", with the slash substitute swapped back.
                                restOfName=restOfName.substring(restOfName.indexOf("_")+1);
                                String newUnit=restOfName.substring(0,restOfName.indexOf(".txt")).replace(slashSubstitute,"/");
                                addEvent(date, newTitle, notes, quantity, newUnit, categoryIndex, lineToFeatureValues(str));
                            } catch (Exception e) {
                                // A line that fails to parse is logged and skipped.
                                Log.d("log", e.toString());
                            }
                        }
                    }
                }

                bf.close();

            }else Log.d("log","file does not exist");

        }catch (Exception e) {
            Log.d("log", e.toString());
        }

    }

    private void loadFakeEventsFromFile(int nEvents){

        for(int i=0;i<numberOfCategories;i++) {
            for (int j = 0; j < itemsMatrix[i].length; j++) {

                String newTitle = itemsMatrix[i][j];
                String newUnit = unitMatrix[i][j];

                for (int e = 0; e < nEvents; e++) {

                    Calendar calendar=Calendar.getInstance();
                    calendar.set(Calendar.DATE, (int)(Math.random()*27));
                    if(calendar.get(Calendar.MONTH)>0) calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH)-(int)Math.round(Math.random()));
                    calendar.set(Calendar.YEAR, 2019);
                    calendar.set(Calendar.HOUR_OF_DAY, (int)(Math.random()*23));
                    calendar.set(Calendar.MINUTE, (int)(Math.random()*59));

                    Date date=calendar.getTime();

                    float quantity;
                    if (getUnitType(newUnit) == 0) quantity = (float) (Math.random() * 25);
                    else if (getUnitType(newUnit) == 1) quantity = (float) (Math.random() * 3600);
                    else quantity = (float) (Math.random() * 10);

                    addEvent(date, newTitle, "", quantity, newUnit.replace(slashSubstitute,"/"), i, lineToFeatureValues(""));
                }

                writeFile(i, newTitle, newUnit);

            }
        }

    }

    /**
     * Returns the first line, the feature header, or null when the file is missing, empty or
     * unreadable.
     */
    public String readFirstLine(File inFile){
        String line=null;
        File fileIn = inFile;
        try {
            if(fileIn.exists()) {
                FileInputStream fis = new FileInputStream(fileIn);
                BufferedReader bf=new BufferedReader(new InputStreamReader(fis));
                line=bf.readLine();
                bf.close();
            }else Log.d("log","file does not exist");
        }catch (Exception e) {
            Log.d("log",e.toString());
        }
        return line;
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // toggleSoftInput flips the keyboard, so callers first check isKeyboardVisible.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
        }
    }

    public boolean isKeyboardVisible(){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // isAcceptingText reports whether a view is currently linked to the input method,
            // which is used here as the sign that the keyboard is up.
            if(imm.isAcceptingText()){
                return true;
            }else return false;
        }else return false;

    }

    private void computeUsage() {

        long firstOpenTime;
        Float periodStart=Float.valueOf(-1), nDaysPeriod;
        SharedPreferences sharedPref=PreferenceManager.getDefaultSharedPreferences(getContext());
        firstOpenTime=sharedPref.getLong("first_time_open", 0);

        periodStart=sharedPref.getFloat("last_feedback_day", -1);

        // The first launch time is stored once; later launches read it back.
        if(firstOpenTime==0)
        {
            firstOpenTime= Calendar.getInstance().getTimeInMillis();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            editor.putLong("first_time_open",Calendar.getInstance().getTimeInMillis());
            editor.commit();

        }

        nDaysPeriod=Float.valueOf((Long.valueOf(Calendar.getInstance().getTimeInMillis()).longValue()-firstOpenTime)/1000/3600/24);

    }

    /**
     * Stores whether a rating may be requested, under the same key the entry dialog sets.
     */
    public void setAskForFeedbackOK(Boolean goAskRate){

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        editor.putBoolean("go_ask_rate", goAskRate);
        editor.commit();

    }

    public void setupInputFilter() {

        fileNameInputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Strips file-system characters, "_" (the file-name field delimiter), ";" and both
                // separators, so a title or unit always forms a valid, parseable file name.
                String disAllowed = ":\"<>|/\\?*" + FragmentCalendar.charSeparator + "_;"+FragmentCalendar.charSeparatorFeatures;
                // When the source is an editable builder, characters are deleted from it in place,
                // walking backwards so a deletion does not shift the positions still to be
                // checked.
                if (source instanceof SpannableStringBuilder) {//weird case
                    SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder)source;
                    for (int i = end - 1; i >= start; i--) {
                        if (disAllowed.contains(Character.toString(source.charAt(i)))) sourceAsSpannableBuilder.delete(i, i + 1);
                    }
                    return source;
                }
                // Otherwise a filtered copy replaces the inserted text.
                StringBuilder filteredStringBuilder = new StringBuilder();
                for (int i = start; i < end; i++) {
                    String t = Character.toString(source.charAt(i));
                    if (!disAllowed.contains(t))filteredStringBuilder.append(t);
                }
                return filteredStringBuilder.toString();
            }
        };

        dataLineInputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Strips slashes, "_", ";" and both separators, so notes and feature names cannot
                // split a data or header line.
                String disAllowed = "/\\_;" + FragmentCalendar.charSeparator+FragmentCalendar.charSeparatorFeatures;
                if (source instanceof SpannableStringBuilder) {//weird case
                    SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder)source;
                    for (int i = end - 1; i >= start; i--) {
                        if (disAllowed.contains(Character.toString(source.charAt(i)))) sourceAsSpannableBuilder.delete(i, i + 1);
                    }
                    return source;
                }
                StringBuilder filteredStringBuilder = new StringBuilder();
                for (int i = start; i < end; i++) {
                    String t = Character.toString(source.charAt(i));
                    if (!disAllowed.contains(t))filteredStringBuilder.append(t);
                }
                return filteredStringBuilder.toString();
            }
        };
    }

    private void blink(int numberOfTimes){
    }
}
