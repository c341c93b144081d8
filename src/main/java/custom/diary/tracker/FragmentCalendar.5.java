package custom.diary.tracker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.IntRange;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;
import com.beloo.widget.chipslayoutmanager.layouter.breaker.IRowBreaker;
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog;
import com.ikovac.timepickerwithseconds.MyTimePickerDialog;
import com.ikovac.timepickerwithseconds.TimePicker;
import com.rey.material.widget.Spinner;
import com.vallato.ratingseekbar.RatingSeekBar;
import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class FragmentCalendar extends android.support.v4.app.Fragment implements RecyclerViewClickListenerCalendar, RecyclerViewClickListenerStopButton,
        RecyclerViewClickListenerSubCategory,RecyclerViewClickListenerFeature, OnBackPressed, RecyclerViewClickListenerKPI{

    private static AlertDialog eventDialog;

    public static  String charSeparator = "§";
    public static String slashSubstitute = "~";
    private String path;

    private Handler handler = new Handler();

    //Elements of Layout Fragment_calendar
    private static Context context;
    private ArrayList<Event> events;
    private Date currentDate;
    private ArrayList<Float> currentFeatureValues;
    private LinearLayout sliderLayout;
    private RatingSeekBar slider;
    public EditText quantityEditText;
    private EditText notesEditText;
    SimpleDateFormat  sdf_date = new SimpleDateFormat("dd MMM");
    SimpleDateFormat  sdf_time = new SimpleDateFormat("HH:mm");
    static SimpleDateFormat sdf_time_hm;
    static SimpleDateFormat sdf_time_ms;
    static SimpleDateFormat sdf_time_dh;
    private SimpleDateFormat textDateFormat;
    private TextView calendarTextView;
    private TextView timeTextView;
    private TextView dateTextView;
    private Spinner categorySpinner;
    private Spinner subCategorySpinner;
    private int currentCategory;
    private static int sliderValue;
    private String visibilityString = "";

    //Information about items list
    private int numberOfCategories = 6;
    private String[][] itemsMatrix = new String[numberOfCategories][];
    private String[][] unitMatrix = new String[numberOfCategories][];
    private String[] categoryMatrix = new String[numberOfCategories];
    private Boolean[][] isSummableMatrix = new Boolean[numberOfCategories][];
    private Boolean[][] visibilityMatrix;
    private String[][] featuresMatrix = new String[numberOfCategories][];

    //Arrays of colors
    private int colorArrayA[];

    private int newEventIndex;

    /**
     * Builds a vertical layout for chips that wrap onto new lines. Items are aligned left and
     * placed at the top, with at most 10 per row. Rows break only when they are full.
     */
    public ChipsLayoutManager generateChipsLayoutManager()
    {
        ChipsLayoutManager cm =  ChipsLayoutManager.newBuilder(getContext())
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

        return cm;
    }

    /**
     * Sets up the quantity field of the event dialog for one of three input modes. 0 is typed
     * entry with the keyboard, 1 is a time value picked or timed with a button, and 2 is a value
     * dragged on a slider. Any other value leaves the views untouched. Each branch resets the
     * listeners the other modes install, so switching modes does not keep a stale handler.
     */
    private void formatEventDialog(int example, final EditText quantityInsert, TextView unit, final ImageButton button, Boolean isSummable)
    {
        if (example==0) //State 0: only one EditText view that gets automatically the focus
        {
            button.setVisibility(View.GONE);
            unit.setVisibility(View.VISIBLE);
            quantityInsert.setTextSize(30);
            quantityInsert.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.grey4), PorterDuff.Mode.SRC_IN);

            quantityInsert.setFocusable(true);
            quantityInsert.setFocusableInTouchMode(true);
            quantityInsert.requestFocus();
            if (!isKeyboardVisible())
            {
                showKeyboard();
            }

            // Clears the touch and click handlers that modes 1 and 2 set on these same views, so
            // typing works normally again.
            button.setOnTouchListener(null);
            quantityInsert.setOnTouchListener(null);
            quantityInsert.setOnClickListener(null);
        }
        else if (example==1)// State 1: Edit quantity with timer
        {
            // Only summable items get the start button, because a running timer adds up elapsed
            // time.
            if (isSummable)
                button.setVisibility(View.VISIBLE);
            else button.setVisibility(View.GONE);
            unit.setVisibility(View.GONE);
            // The field is not focusable, so a tap goes to the click listener below and opens the
            // time picker instead of the keyboard.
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
                    // The current text is decoded as a time in seconds and passed to the picker,
                    // so the picker opens on the value already shown.
                    showTimePicker(secondsToDate((int) decodeQuantity(((EditText) view).getText().toString(), setUnitType(1))));
                }
            });

            button.setImageResource(R.drawable.start);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Date timer;
                    try {
                        // The event time is read back from the text shown in the dialog, so that
                        // text must stay in textDateFormat. If parsing fails, no event is added
                        // and the dialog stays open.
                        timer = textDateFormat.parse(calendarTextView.getText().toString());
                        // The event starts with quantity 0 and a time unit; the running timer
                        // supplies the amount. The index returned is taken after the list is
                        // re-sorted.
                        newEventIndex = addEvent(timer, itemsMatrix[categorySpinner.getSelectedItemPosition()][subCategorySpinner.getSelectedItemPosition()], notesEditText.getText().toString(), 0.0f,setUnitType(1), categorySpinner.getSelectedItemPosition(),currentFeatureValues);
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
            button.setOnTouchListener(null);
            quantityInsert.setOnTouchListener(null);
        }
        else if (example==2) // State 2: There's a slider and a text quantity string
        {
            // The slider views are looked up only in this mode, and slidingFunction depends on
            // them. It must therefore only be reached through the touch listeners set here.
            sliderLayout = (LinearLayout) eventDialog.findViewById(R.id.slider_layout);
            slider = (RatingSeekBar) eventDialog.findViewById(R.id.slider);
            slider.setOnSeekBarChangeListener(new RatingSeekBar.OnRatingSeekBarChangeListener() {
                @Override
                public void onProgressChanged(RatingSeekBar seekBar, int value) {

                        sliderValue = value;
                        quantityEditText.setText(Integer.toString(value));
                }
            });
            button.setVisibility(View.VISIBLE);
            button.setImageResource(R.drawable.slide);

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

    /**
     * Forwards drags on the button or the field to the hidden slider, so the value can be changed
     * without touching the slider itself.
     */
    private boolean slidingFunction(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    float x = event.getX();
                    // The x coordinate is tripled, so a short drag covers the whole slider range.
                    x = x * 3.0f;
                    // A new event is built with the scaled x. The original event keeps its real
                    // coordinates for the view that received it.
                    slider.onTouchEvent((MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), x, event.getY(), event.getMetaState())));
                    return true;
                } else  if (event.getAction() == MotionEvent.ACTION_DOWN){
                    v.clearFocus();
                    // The slider is shown only while the finger is down.
                    sliderLayout.setVisibility(View.VISIBLE);
                    slider.onTouchEvent(event);
                    return true;

                } else  if (event.getAction() == MotionEvent.ACTION_UP){
                    // Hiding is delayed by 300 ms, so the final value stays visible briefly after
                    // release.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sliderLayout.setVisibility(View.GONE);
                        }
                    },300);
                    // The last value reported by the slider is copied into the field when the
                    // finger lifts.
                    quantityEditText.setText(Integer.toString(sliderValue));
                    quantityEditText.setFocusable(true);
                    // Returning false on release lets the view run its own handling of the up
                    // event. Every other action is consumed.
                    return false;
                }
                // Actions other than down, move and up, such as cancel, are also consumed.
                return true;
            }

    // auxiliary functions
    public static int dateToSeconds(Date date){
        //time in seconds.. valid for hour, min and sec (does not work for days, month, year)
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Only the time of day is counted; the date part is dropped. For example, 01:02:05 gives
        // 3725 seconds.
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60+calendar.get(Calendar.MINUTE)*60+calendar.get(Calendar.SECOND);
    }

    /**
     * Turns a count of seconds into a date whose time fields hold that duration. For example, 3725
     * gives second 5, minute 2 and hour 1. The hour wraps at 24, and the rest goes into the
     * day-of-month field.
     */
    public static Date secondsToDate(int totalSeconds){
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds - seconds)  / 60 % 60;
        int hours = (totalSeconds - seconds - minutes * 60) / 3600 % 24;
        int days = (totalSeconds - seconds - minutes * 60 - hours * 24) / 60 /60 / 24;

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY,hours);
        calendar.set(Calendar.MINUTE,minutes);
        calendar.set(Calendar.SECOND,seconds);
        calendar.set(Calendar.DATE,days);

        return calendar.getTime();
    }

    /**
     * Formats a quantity for display. Whole numbers show no decimals, values with one decimal
     * place show one, and all other values show two. NaN matches none of these tests and stays
     * "-". Time units override all of this with a time pattern.
     */
    public static SpannableString encodeQuantity(float quantity, String unit, Boolean largeTimeFormat){
        SpannableString quantityEncoded = new SpannableString("-");
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        // The decimal separator is forced to '.', so the text does not depend on the device
        // locale.
        DecimalFormat decimalFormat = new DecimalFormat("###.00", otherSymbols);
        decimalFormat.setGroupingUsed(false);
        if (quantity % 1==0) { //make integer
            quantityEncoded = new SpannableString(Integer.toString((int) quantity));
        } else {
            if ((quantity * 10) % 1 == 0) {
            decimalFormat = new DecimalFormat("###.0",otherSymbols);
            // BigDecimal is passed the exact binary value of the float, so "###.0" does the
            // rounding.
            quantityEncoded = new SpannableString(decimalFormat.format(new BigDecimal(quantity)));}
            else if (!Float.isNaN(quantity)) {
                decimalFormat = new DecimalFormat("###.00",otherSymbols);
                quantityEncoded = new SpannableString(decimalFormat.format(new BigDecimal(quantity)));
            }
        }
        if (getUnitType(unit)==1) // for time values we do not show float
        {
            Date dateTemp = secondsToDate((int) quantity);
            // The pattern is chosen by size: values of a day or more, values of an hour or more,
            // and shorter values. Shorter values use the minute-second pattern unless
            // largeTimeFormat is false.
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
            // Shrinks the last character and the character five places from the end to 70 %. The
            // formatted time must therefore be at least 5 characters long.
            quantityEncoded.setSpan(new RelativeSizeSpan(0.7f), quantityEncoded.length() - 1, quantityEncoded.length(), 0);
            quantityEncoded.setSpan(new RelativeSizeSpan(0.7f), quantityEncoded.length()-5, quantityEncoded.length()-4, 0);
        }
        return quantityEncoded;
    }

    public static SpannableString encodeQuantity(float quantity, String unit) {
        return encodeQuantity(quantity, unit, true);
    }

    /**
     * This reverses encodeQuantity. The text must follow the format of its unit type.
     */
    public static float decodeQuantity(String quantityString, String typeOfUnit) //it assumes the string is "decoded" according to its unit
    {
        float result = 0.0f;
        switch (getUnitType(typeOfUnit)) { //0 => decimal value, 1 = > time value, 2 = > integer value

            case 0: {//decimal value
                // Empty text decodes as 0 instead of throwing. Any other text that is not a number
                // still throws NumberFormatException.
                if (quantityString.compareTo("") != 0)
                    result = Float.parseFloat(quantityString);
                break;
            }

            case 1: {//time value

                Date quantityTemp = new Date();
                // A text containing "s" is taken to use the minute-second pattern; any other text
                // is read with the hour-minute pattern.
                if (quantityString.contains("s")) {
                    try {
                        // If parsing fails, quantityTemp keeps the current time. The result is
                        // then the present time of day in seconds, not 0.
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
     * Adds the event and returns its position after sorting. The quantity is also stored as the
     * last value for this item, keyed by the category digit followed by the item name.
     */
    private int addEvent(Date date, String categoryString, String notesString, float quantity, String unit, int category, ArrayList<Float> features)
    {
        Event eventObject = new Event(date,categoryString,notesString,quantity,unit,category,features);
        events.add(eventObject);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor prefsEditor = sharedPref.edit();
        prefsEditor.putFloat(Integer.toString(category) + categoryString, quantity);
        // commit writes synchronously, so the stored value is in place before the list is
        // re-sorted.
        prefsEditor.commit();
        sortEventsList("ADD");

        return events.indexOf(eventObject);
    }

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
                        // The first two characters are the day of the month in "dd MMM". They are
                        // enlarged.
                        spannedString.setSpan(new RelativeSizeSpan(1.5f), 0, 2, 0); //put big date number
                        dateTextView.setText(spannedString);
                        // The event dialog is hidden while the picker is open and shown again once
                        // a date is chosen.
                        eventDialog.show();
                    }
                });
        datePicker.display();
        eventDialog.hide();
    }

    public void showTimePicker(Date defaultDate) {

        Calendar calendar = Calendar.getInstance();
        // With no default, the picker opens at 00:00:00.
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
                // Only the picked hour, minute and second matter, because dateToSeconds ignores
                // the date.
                quantityEditText.setText(encodeQuantity(dateToSeconds(calendar.getTime()), setUnitType(1)));
                eventDialog.show();
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), true);

        mTimePicker.show();
        eventDialog.hide();
        // The event dialog is shown again on dismiss as well, so cancelling the picker does not
        // leave it hidden.
        mTimePicker.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                eventDialog.show();
            }
        });
    }

    /**
     * Rebuilds all category tables from the folder tree under path/ITEMS. Each category folder is
     * named "<digit>_<name>", and the digit must be 0 to 5 to index these arrays. Each item file
     * is named "<item>_<summable>_<unit>.txt". Item names therefore cannot contain '_'.
     */
    private void updateCategoriesAndEventsFromFiles()
    {
        // All tables are recreated first, so items from an earlier load are not appended twice.
        categoryMatrix = new String[numberOfCategories];
        itemsMatrix = new String[numberOfCategories][];
        unitMatrix = new String[numberOfCategories][];
        isSummableMatrix = new Boolean[numberOfCategories][];
        visibilityMatrix = new Boolean[numberOfCategories][];
        featuresMatrix = new String[numberOfCategories][];

        File file_c = new File(path + "/ITEMS");
        File[] listOfDirs = file_c.listFiles();

        // Sorting makes the order of categories and items fixed. Array positions must line up with
        // spinner positions.
        Arrays.sort(listOfDirs);

        for (File f : listOfDirs) {
            if (f.isDirectory()) {

                String category = f.getName();
                // Only the first character gives the category index, and the name starts after the
                // separator at position 2.
                int category_int = Integer.decode(category.substring(0,1));

                categoryMatrix[category_int] = category.substring(2);

                File itemFile = new File(f.getPath());
                File[] listOfItems = itemFile.listFiles();
                Arrays.sort(listOfItems);

                for (File item : listOfItems) {

                    String event = item.getName().substring(0, item.getName().indexOf("_"));
                    //unit information
                    String isSummableAndUnit = item.getName().substring(item.getName().indexOf("_") + 1);
                    String isSummable = isSummableAndUnit.substring(0, isSummableAndUnit.indexOf("_"));
                    String unit = isSummableAndUnit.substring(isSummableAndUnit.indexOf("_") + 1);
                    // The unit is stored with '~' in place of '/', because '/' cannot appear in a
                    // file name. It is turned back into '/' below.
                    unit = unit.substring(0, unit.indexOf(".txt"));
                    // The first line of the item file holds its features.
                    String feature = readFirstLine(item);

                    // The five per-category arrays are parallel. Each item is appended to all of
                    // them at the same index, so one index describes one item everywhere.
                    if (itemsMatrix[category_int]!=null)
                    {
                        List<String> list = new ArrayList<String>();
                        Collections.addAll(list, itemsMatrix[category_int]);
                        Collections.addAll(list,event);
                        itemsMatrix[category_int] = list.toArray(new String[list.size()]);

                        List<String> list2 = new ArrayList<String>();
                        Collections.addAll(list2, unitMatrix[category_int]);
                        Collections.addAll(list2,unit.replace(slashSubstitute,"/"));
                        unitMatrix[category_int] = list2.toArray(new String[list2.size()]);

                        List<Boolean> list3 = new ArrayList<Boolean>();
                        Collections.addAll(list3, isSummableMatrix[category_int]);
                        Collections.addAll(list3,isSummable.contains("true"));
                        isSummableMatrix[category_int] = list3.toArray(new Boolean[list3.size()]);

                        List<Boolean> list4 = new ArrayList<Boolean>();
                        Collections.addAll(list4, visibilityMatrix[category_int]);

                        // An item is visible when visibilityString contains §, then the category
                        // digit and the item name, then §. The separators stop one name from
                        // matching inside another.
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
            }
        }
    }

    /**
     * Loads categories from the folder tree, then the events of every item, then the ongoing
     * events. It then sorts the list and inserts date sections. The tables must be built before
     * events are read.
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
                // The same first-character rule as in updateCategoriesAndEventsFromFiles, so
                // events land in the matching category.
                category_int = Integer.decode(f.getName().substring(0,1)); //Get Integer for category
                for (File item : listOfFiles) {
                   loadEventsFromFile(item.getPath(), category_int);
                }
            }
        }
        loadOngoingEvents();

        // Sorting happens after ongoing events are added, and before the sections, which rely on
        // date order.
        sortEventsList("STANDARD");

        addSections(); //add pin of date in list of events
    }



}
