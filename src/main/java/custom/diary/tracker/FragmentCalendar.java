package custom.diary.tracker;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.futuremind.recyclerviewfastscroll.FastScroller;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.rey.material.app.ThemeManager;
import com.rey.material.widget.Spinner;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;
import com.vallato.ratingseekbar.RatingSeekBar;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;

public class FragmentCalendar extends Fragment implements RecyclerViewClickListenerCalendar, RecyclerViewClickListenerStopButton,
        RecyclerViewClickListenerSubCategory, RecyclerViewClickListenerFeature, OnBackPressed, RecyclerViewClickListenerKPI {

    /**
     * Static fields outlive this fragment instance and are shared by every instance of it.
     */
    public static Timer timeTimer;
    private static Timer timeTimerKPI;
    private static TextView leftTV;
    private static TextView rightTV;
    public static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Separator characters used when storing data as text; an entry value containing one of them
     * would be split wrongly when read back.
     */
    public static String charSeparator = "§";
    public static String charSeparatorFeatures = "#";
    public static String emptyInitString = "-";
    public static String charType = "Ø";
    public static String slashSubstitute = "~";
    public static String[] eventTypesPlaceHolders;
    public static int[] itemCheck = new int[2];
    public static boolean pro_version;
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
    private float currentQuantity;
    private int featureIndex;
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
    private static int sliderValue;
    private int oldCategory;
    private boolean eventDialogSHOWING;
    private boolean sliderDialogSHOWING;
    private boolean kpiDialogSHOWING;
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
    private int newEventIndex;
    private LinearLayout featuresLayout;
    private RecyclerView featuresRecyclerView;
    private LinearLayout sliderLayout;
    private FastScroller fastScroller;
    private AlertDialog addFeatureDialog;
    private boolean addFeatureDialogSHOWING;
    private EditText titleEditTextFeature;
    private int removeIndex;
    private static TextView sliderTV;
    private static LinearLayout stopTipsLayout;
    private static AppCompatCheckBox stopTipsCheckbox;
    private static String currentTutorialID;
    private static ArrayList<Spannable> tutorialDescriptions;
    private static ArrayList<Integer> tutorialImages;
    private InputFilter fileNameInputFilter;
    private LinearLayout KPILayout;
    private ImageButton KPIArrow;
    private static Dialog tutorialDialog;
    private Handler handler = new Handler();
    /**
     * Day counts since first opening at which feedback may be requested, in ascending order.
     */
    int[] askForFeedbackDays = new int[]{0, 1, 3, 7, 12, 20, 30, 50, 100};
    SimpleDateFormat sdf_date = new SimpleDateFormat("dd MMM");
    SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm");
    private RecyclerView rvSubCategory;
    private subCategoryAdapterFull adapterSubCategory;
    private boolean have_to_add_sections = true;
    private ArrayList<Event> events;
    private RVAdapter adapter;
    private RecyclerView rvEventCards;
    private ArrayList<Event> ongoingEvents = new ArrayList<>();
    private FeaturesAdapter adapterFeatures;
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
    private InputFilter dataLineInputFilter;
    private boolean isSummableKPI;
    private TextView KPITextView;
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
     * Index of the category whose subcategory list is open, or -1 when none is open.
     */
    private int categoryOpened = -1;
    private String visibilityString = "";
    private CardView textArrowCard0;
    private CardView textArrowCard1;
    private CardView textArrowCard2;
    private CardView textArrowCard3;
    private CardView textArrowCard4;
    private CardView textArrowCard5;
    private ArrayList<KPI> kpis;
    private KPIAdapter kpiAdapter;
    private int currentKPIIndex;
    private RecyclerView kpiRecyclerView;
    private int currentKPICategory;
    private String currentKPIDesc;
    private ArrayList<KPI> kpisPreview;
    private KPIAdapter kpiAdapterPreview;
    private RecyclerView kpiRecyclerViewPreview;
    private String currentKPITitle;
    private boolean visibleKPI;
    private SharedPreferences preferences;
    private String path;
    private String[] kpiTypes;
    private KPI currentKPI;
    /**
     * Number of categories; the per-category matrices below, the six card and button sets, and the
     * two color arrays all assume this size.
     */
    private int numberOfCategories = 6;
    // Visibility data structures
    private Boolean[][] visibilityMatrix;
    /**
     * Each row is indexed by category and filled in later, so rows stay null until the items are
     * loaded.
     */
    private String[][] itemsMatrix = new String[numberOfCategories][];
    private String[][] unitMatrix = new String[numberOfCategories][];
    private String[] categoryMatrix = new String[numberOfCategories];
    private Boolean[][] isSummableMatrix = new Boolean[numberOfCategories][];
    private String[][] featuresMatrix = new String[numberOfCategories][];
    /**
     * Opening the KPI layout also offers its two-page tutorial, which is shown only the first time
     * because it carries an ID.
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
     * The clicked view's tag must hold an Integer category index; the selected state toggles
     * between hiding every item of that category and showing all of them.
     */
    public View.OnClickListener onCategoryFilterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (v.isSelected()){
                // Items are removed one index at a time over the whole row, so this needs
                // itemsMatrix for that category to be loaded.
                for (int i=0; i< itemsMatrix[(int) v.getTag()].length; i++){ visibilityRemove((int) v.getTag(), i); }
                v.setSelected(false);
                // The open subcategory list is refreshed only if one exists, since the item rows
                // it shows depend on visibility.
                if (categoryOpened != -1) { rvSubCategory.getAdapter().notifyDataSetChanged(); }
            }
            else {
                visibilityAddAll((int) v.getTag());
                if (categoryOpened != -1) { rvSubCategory.getAdapter().notifyDataSetChanged(); }
                v.setSelected(true);
            }
            // Events are filtered again after every toggle so the list matches the new visibility.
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
                closeCategoryRecyvlerView();
            }
        }
    };
    private View.OnClickListener OpenSubcategoriesClickListener1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (t1.getText().toString().compareTo("") == 0) {
                openCategoryRecyclerView(1);
            } else {
                closeCategoryRecyvlerView();
            }
        }
    };
    private View.OnClickListener OpenSubcategoriesClickListener2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (t2.getText().toString().compareTo("") == 0) {
                openCategoryRecyclerView(2);
            } else {
                closeCategoryRecyvlerView();
            }
        }
    };
    private View.OnClickListener OpenSubcategoriesClickListener3 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (t3.getText().toString().compareTo("") == 0) {
                openCategoryRecyclerView(3);
            } else {
                closeCategoryRecyvlerView();
            }
        }
    };
    private View.OnClickListener OpenSubcategoriesClickListener4 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (t4.getText().toString().compareTo("") == 0) {
                openCategoryRecyclerView(4);
            } else {
                closeCategoryRecyvlerView();
            }
        }
    };
    private View.OnClickListener OpenSubcategoriesClickListener5 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (t5.getText().toString().compareTo("") == 0) {
                openCategoryRecyclerView(5);
            } else {
                closeCategoryRecyvlerView();
            }
        }
    };

    /**
     * The order of setup matters: visibility and filters are loaded before the views use them,
     * context is set before the color arrays and date formats read it, and createFiles() runs
     * before loadItems() and filterEvents(), which read the stored data under path.
     */
    @Override
    @SuppressLint("NewApi")
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_calendar, container, false);
        // Initializes the Material theme manager before widgets from that library are used in this
        // view.
        ThemeManager.init(getContext(), 1, 0, null);
        textDateFormat = new SimpleDateFormat("dd MMM yyyy - HH:mm");
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        loadVisibilityString();
        setupInputFilter();
        setupCategoryButtons();
        setupRecyclerViews();
        setupAnimations();
        // Kept in a static field so static helpers can reach resources; it is reassigned each time
        // the view is created.
        context = getContext();
        eventTypes = new String[]{getString(R.string.std_type), getString(R.string.timer_type),
                getString(R.string.slider_type)};
        kpiTypes = new String[]{getString(R.string.time_since_last_kpi), getString(R.string.last_entry_kpi),
                getString(R.string.current_serie_kpi), getString(R.string.maximum_kpi), getString(R.string.minimum_kpi),
                getString(R.string.total_kpi), getString(R.string.total_last_7_kpi),
                getString(R.string.total_last_30_kpi), getString(R.string.avg_kpi), getString(R.string.avg_last_7_kpi),
                getString(R.string.avg_last_30_kpi)};
        // Placeholder hints follow the order of eventTypes: standard, timer, slider; the slider
        // uses a fixed "/10" scale.
        eventTypesPlaceHolders = new String[]{getString(R.string.unit_hint), getString(R.string.timer_hint), "/10"};
        colorArrayA = new int[]{ContextCompat.getColor(context, R.color.c0A),
                ContextCompat.getColor(context, R.color.c1A), ContextCompat.getColor(context, R.color.c2A),
                ContextCompat.getColor(context, R.color.c3A), ContextCompat.getColor(context, R.color.c4A),
                ContextCompat.getColor(context, R.color.c5A)};
        colorArrayB = new int[]{ContextCompat.getColor(context, R.color.c0B),
                ContextCompat.getColor(context, R.color.c1B), ContextCompat.getColor(context, R.color.c2B),
                ContextCompat.getColor(context, R.color.c3B), ContextCompat.getColor(context, R.color.c4B),
                ContextCompat.getColor(context, R.color.c5B)};
        // The localized words are wrapped in single quotes so SimpleDateFormat treats them as
        // literal text rather than pattern letters.
        sdf_time_dh = new SimpleDateFormat("dd'" + context.getString(R.string.days_short) + "' HH'"
                + context.getString(R.string.hours) + "'");
        sdf_time_hm = new SimpleDateFormat("HH'" + context.getString(R.string.hours) + "' mm'"
                + context.getString(R.string.minutes) + "'");
        sdf_time_ms = new SimpleDateFormat("mm'" + context.getString(R.string.minutes) + "' ss'"
                + context.getString(R.string.sec) + "'");
        path = getContext().getFilesDir().getPath();
        // Preferences are private to the app and named after the package.
        preferences = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE);
        createFiles();
        loadItems();
        filterEvents();
        forceUpdateVisibilityIcons();
        setupkpis();
        updateItemCheckAndKPIs();
        return fragmentView;
    }

    /*
    Show a tutorial dialog; a tutorial with an ID is shown only once
     */
    public static Boolean showTutorial(Context appcontext, ArrayList<Integer> imagesPassed,
                               ArrayList<Spannable> descriptionsPassed, String currentTutorial) {
        // A null ID bypasses the shown-once check and always shows the dialog; a non-null ID shows
        // it only while no Boolean is stored under that ID. Returns true when the dialog was
        // shown, false when it was skipped.
        if (currentTutorial == null || (MainActivity.loadObject(appcontext, Boolean.class, currentTutorial) == null)) {
            currentTutorialID = currentTutorial;
            tutorialDialog = new Dialog(appcontext);
            tutorialDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            tutorialDialog.setContentView(R.layout.tutorial_dialog);
            tutorialDialog.setCanceledOnTouchOutside(false);
            // A transparent window background lets the rounded layout of the tutorial show without
            // the default dialog frame.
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

            // The dialog is made square at 80% of the screen width for both sides, e.g. a 1080 px
            // wide display gives a 864 x 864 px layout; height from the display is not used.
            params.height = params.width = (int) (width * 0.8f);
            mainLayout.setLayoutParams(params);

            // These static fields are overwritten by each call, so the listeners below read the
            // lists of the most recently shown tutorial.
            tutorialImages = imagesPassed;
            tutorialDescriptions = descriptionsPassed;
            MyPageAdapter adapter = new MyPageAdapter(appcontext, tutorialImages, tutorialDescriptions);
            pager = tutorialDialog.findViewById(R.id.viewpager);
            pager.setAdapter(adapter);
            dotsIndicator.setViewPager(pager);
            pager.setPageTransformer(true, new TutorialPageTransformer());

            // With one page there is nothing to go back to or to track, so the left button and the
            // dots are hidden and the right button reads as a close action.
            if (tutorialImages.size() == 1) {
                leftTV.setVisibility(View.GONE);
                rightTV.setText(appcontext.getString(R.string.close_tutorial));
                dotsIndicator.setVisibility(View.GONE);
            }

            // The "stop tips" checkbox is offered only for untracked (null ID) tutorials, because
            // tracked ones already stop after their first showing.
            if (currentTutorialID == null) {
                stopTipsLayout.setVisibility(View.VISIBLE);
            } else {
                stopTipsLayout.setVisibility(View.GONE);
            }

            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Called on every scroll frame as well as on selection, so the left and right
                    // labels follow the page while it is being dragged.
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
                    // Moving before the first page is a no-op for ViewPager, so no bounds check is
                    // needed here.
                    pager.setCurrentItem(pager.getCurrentItem() - 1, true);
                }
            });

            rightTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checkbox is read on every right-button press, so ticking it and moving
                    // to the next page already saves the preference, even if the dialog is never
                    // finished.
                    if (stopTipsCheckbox.isChecked()) {
                        MainActivity.saveObject(appcontext,true,"stop_showing_tips");
                    }
                    // Advances while pages remain and dismisses on the last page; for a single
                    // page (index 0 of size 1) the first press closes the dialog, matching the
                    // "close" label set above.
                    if (pager.getCurrentItem() < tutorialImages.size() -1 ) {
                        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                    } else {
                        tutorialDialog.dismiss();
                    }
                }
            });

            tutorialDialog.show();
            // The ID is marked as seen right after show(), not on dismiss, so a tutorial closed
            // early by rotation or the back button is still never shown again.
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
}
