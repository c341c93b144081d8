package custom.diary.tracker;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.rey.material.widget.Spinner;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class FragmentCalendar extends Fragment
        implements RecyclerViewClickListenerCalendar, RecyclerViewClickListenerStopButton, RecyclerViewClickListenerSubCategory, RecyclerViewClickListenerFeature, OnBackPressed, RecyclerViewClickListenerKPI {

    private static AlertDialog eventDialog;
    private View fragmentView;
    private ArrayList<Event> events;

    private int currentCategory;
    private Date currentDate;
    private String currentTitle;
    private String currentunit;
    private ArrayList<String> currentFeatures;
    private ArrayList<Float> currentFeatureValues;

    private float currentQuantity;
    private String currentNotes;
    private Event currentEvent;

    private int[] colorArrayA;
    private FloatingActionButton okButton;
    public static String[] eventTypesPlaceHolders;
    private ImageButton startButton;
    public EditText quantityEditText;
    private EditText notesEditText;
    private RecyclerView featuresRecyclerView;
    private TextView unitTextView;
    private FeaturesAdapter adapterFeatures;
    private LinearLayout featuresLayout;
    private FloatingActionButton deleteButton;
    private LinearLayout categoryLayout;
    private TextView calendarTextView;
    private TextView dateTextView;
    private TextView timeTextView;
    private Spinner categorySpinner;
    private Spinner subCategorySpinner;
    private SimpleDateFormat textDateFormat;
    private ArrayAdapter<String> spinnerAdapterCategory;
    private ArrayAdapter<String> spinnerAdapterSubCategory;

    private int newEventIndex;
    private int removeIndex;
    private int oldCategory;
    private String oldTitle;
    private String oldunit;
    private InputFilter dataLineInputFilter;

    SimpleDateFormat sdf_date = new SimpleDateFormat("dd MMM");
    SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm");

    private int categoryOpened = -1;
    private String[][] itemsMatrix = new String[numberOfCategories][];
    private String[][] unitMatrix = new String[numberOfCategories][];
    private String[] categoryMatrix = new String[numberOfCategories];
    private String[][] featuresMatrix = new String[numberOfCategories][];



    private void showEventDialog(final int newCategory, final int newTitle) {

        // A non-negative categoryOpened means the category list is open, so this tap only closes
        // it and no dialog is opened.
        if (categoryOpened == -1) {
            // eventDialog is static and checked here so a second tap while the dialog is showing
            // does not stack another dialog on top.
            if ((eventDialog == null) || (!eventDialog.isShowing())) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setView(R.layout.add_event_dialog);
                eventDialog = builder.create();
                eventDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                // The dialog is shown before the lookups below because its layout views are
                // created when it is shown, and findViewById would return null before then.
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
                currentDate = Calendar.getInstance().getTime();
                // newTitle indexes the same row in itemsMatrix and unitMatrix, so title and unit
                // for a new event stay paired.
                currentTitle = itemsMatrix[currentCategory][newTitle];
                currentunit = unitMatrix[currentCategory][newTitle];
                currentNotes = "";

                // The features row is found from the title's position in the items row, so
                // featuresMatrix must keep the same order as itemsMatrix. If the title is not in
                // the row, indexOf gives -1 and the array access throws.
                currentFeatures = new ArrayList<>(lineToFeatures(featuresMatrix[currentCategory][Arrays.asList(itemsMatrix[currentCategory]).indexOf(currentTitle)]));
                currentFeatureValues = new ArrayList<>();
                // Each feature starts at 0.0 so the values list has one entry per feature, in the
                // same order.
                for (int i = 0; i < currentFeatures.size(); i++) {
                    currentFeatureValues.add(0.0f);
                }

                //Load last used quantity
                currentQuantity = PreferenceManager.getDefaultSharedPreferences(getContext()).getFloat(Integer.toString(newCategory) + currentTitle, 0.0f);

                //If you were editing an old event, load old data
                if (currentEvent != null) {
                    // When an existing event is being edited, its stored values replace the
                    // defaults set above.
                    currentCategory = currentEvent.category;
                    currentQuantity = currentEvent.quantity;
                    currentunit = currentEvent.unit;
                    currentTitle = currentEvent.title;
                    currentNotes = currentEvent.notes;
                    currentDate = currentEvent.date;

                    // The old category, title and unit are kept so that saving can also rewrite
                    // the old file if any of them changes.
                    oldCategory = currentEvent.category;
                    oldTitle = currentEvent.title;
                    oldunit = currentEvent.unit;

                    currentFeatures = new ArrayList<>(lineToFeatures(featuresMatrix[currentCategory][Arrays.asList(itemsMatrix[currentCategory]).indexOf(currentTitle)]));
                    // The event's own list is used rather than a copy, so feature edits in the
                    // adapter change the event's values directly.
                    currentFeatureValues = currentEvent.featuresValues;
                }


                //Auto-update all the layout items
                quantityEditText.setText(encodeQuantity(currentQuantity, currentunit));
                unitTextView.setText(interpretUnit(currentunit));
                formatEventDialog(getUnitType(currentunit), quantityEditText, unitTextView, startButton, (currentEvent == null));
                notesEditText.setText(currentNotes);


                //PREPARE ARRAY ADAPTER
                spinnerAdapterSubCategory = new ArrayAdapter<String>(getContext(), R.layout.spinner_row_event);
                spinnerAdapterSubCategory.addAll(itemsMatrix[currentCategory]);
                subCategorySpinner.setAdapter(spinnerAdapterSubCategory);
                subCategorySpinner.setSelection(Arrays.asList(itemsMatrix[currentCategory]).indexOf(currentTitle));


                //PREPARE SECOND ARRAY ADAPTER
                spinnerAdapterCategory = new ArrayAdapter<String>(getContext(), R.layout.spinner_row_category);
                spinnerAdapterCategory.addAll(categoryMatrix);
                categorySpinner.setAdapter(spinnerAdapterCategory);

                ((TextView) categorySpinner.getChildAt(0)).setTextColor(Color.parseColor("#ffffff"));
                categorySpinner.setSelection(currentCategory);
                categorySpinner.setBackgroundColor(colorArrayA[currentCategory]);
                categoryLayout.setBackgroundColor(colorArrayA[currentCategory]);
                okButton.setBackgroundTintList(ColorStateList.valueOf(colorArrayA[currentCategory]));
                calendarTextView.setText(textDateFormat.format(currentDate));
                timeTextView.setText(sdf_time.format(currentDate));

                SpannableString str = new SpannableString(sdf_date.format(currentDate));
                // The span covers the first two characters, which are the day digits of "dd MMM".
                // For example "07 Mar" shows "07" at 1.5 times the size.
                str.setSpan(new RelativeSizeSpan(1.5f), 0, 2,0);
                dateTextView.setText(str);
                dateTextView.setAllCaps(true);




                //SET CATEGORY SPINNER CHOICE (defines items for event spinner)
                categorySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(Spinner parent, View view, int i, long id) {
                        // A null row means the category has no items. In that case the code falls
                        // back to category 0 below.
                        if (itemsMatrix[i] != null) {

                            currentCategory = i;
                            categorySpinner.setBackgroundColor(colorArrayA[i]);
                            categoryLayout.setBackgroundColor(colorArrayA[i]);
                            okButton.setBackgroundTintList(ColorStateList.valueOf(colorArrayA[i]));

                            // The selection is reset to 0 before the list is replaced, so the
                            // selected index never points past the end of the new, possibly
                            // shorter, list.
                            subCategorySpinner.setSelection(0);
                            spinnerAdapterSubCategory.clear();
                            spinnerAdapterSubCategory.addAll(itemsMatrix[currentCategory]);

                            //Update quantity based on new unit
                            String oldUnit = currentunit;
                            currentunit = unitMatrix[currentCategory][0];
                            currentTitle = itemsMatrix[currentCategory][0];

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
                            currentCategory=0;
                            // The adapter is not cleared here, so category 0 items are appended to
                            // whatever it already holds.
                            spinnerAdapterSubCategory.addAll(itemsMatrix[0]);
                        }

                        //Update features into list
                        updateFeatureValues();

                    }

                });


                //SET ITEM NAME SPINNER
                subCategorySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(Spinner parent, View view, int position, long id) {
                        // Decoding must use the unit still held in currentunit, which belongs to
                        // the previous item. The field is reassigned only after the text has been
                        // converted.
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

                        formatEventDialog(getUnitType(currentunit), quantityEditText, unitTextView, startButton, (currentEvent == null));

                        //Update features into list
                        updateFeatureValues();
                    }

                });


                //DEFINE OK BUTTON (save and close)
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (currentEvent == null) { //IF I AM ADDING A NEW EVENT:
                            try {
                                // Title and category come from the spinner positions rather than
                                // from currentTitle, so both must still point into the same
                                // itemsMatrix row.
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
                                // commit writes synchronously, so the flag is stored before the
                                // dialog closes.
                                editor.putBoolean("go_ask_rate", true);
                                editor.commit();

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                        }
                        else {
                            try {
                                // The existing event is changed in place, and the list is then
                                // sorted again below so its position follows the new date.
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


                        // The order matters: the dialog closes first, then the list is sorted, and
                        // only then is the data written to the files.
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
                        if (currentEvent != null) {
                            // The index is captured before removal, because indexOf returns -1
                            // once the event is gone from the list.
                            removeIndex = events.indexOf(currentEvent);
                            events.remove(currentEvent);
                            // The file for the event's own category, title and unit is rewritten
                            // right away, so it no longer contains the removed event.
                            writeFile(currentCategory, currentTitle, currentunit);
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
                                            // original instance, and sorts the list again.
                                            Event removedEvent = (Event) MainActivity.loadObject(getContext(), Event.class, "deleted_event");
                                            events.add(removedEvent);
                                            sortEventsList("ADD");
                                        }
                                    })
                                    .setActionTextColor(colorArrayA[currentEvent.category])
                                    .show();
                        }
                        // The dialog closes even when there is no event to delete, for example
                        // when the dialog was opened for a new event.
                        eventDialog.dismiss();
                    }
                });


                //SET DATE AND HOUR
                timeTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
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
                featuresRecyclerView.setLayoutManager(generateChipsLayoutManager());
                // The adapter shares currentFeatureValues with this class, so values entered in
                // the chips land in the list that is saved on OK.
                adapterFeatures = new FeaturesAdapter(currentFeatures, currentFeatureValues, getContext(), this, currentCategory, true);
                featuresRecyclerView.setAdapter(adapterFeatures);

                // The features section is hidden when the item has no features.
                if (currentFeatures.size() == 0) {
                    featuresLayout.setVisibility(View.GONE);
                } else {
                    featuresLayout.setVisibility(View.VISIBLE);
                }

                /////////////////////// ON CLOSE DIALOG: DO
                eventDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // The keyboard is hidden on every dismissal, including OK, delete and
                        // tapping outside the dialog.
                        hideKeyboard();
                    }
                });

            }
        }
        else {
            closeCategoryRecyvlerView();
        }


    }



    /**
     * This rebuilds the features list for the current title with every value set to zero and
     * replaces the adapter. Values entered earlier are discarded, including those of an event
     * being edited.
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
     * This returns -1 when the title is not found in the category's row.
     */
    public int getCurrentTitleIndex(int category, String title){
        return (Arrays.asList(itemsMatrix[category]).indexOf(title));
    }


    /**
     * Unit type 0 means the unit text is shown as it is. Any other type shows the placeholder
     * stored at that index in eventTypesPlaceHolders.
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
     * The file for the new category, title and unit is always written. The old file is written as
     * well only when an existing event moved to a different category, title or unit, so the event
     * does not stay listed under both.
     */
    private void updateFilesAfterAddingEvent(int category, String title, String unit, int oldCategory, String oldTitle, String oldUnit) {
        writeFile(category, title, unit);
        // currentEvent is checked first, so the old strings, which stay unset for a new event, are
        // never compared in that case. compareTo not equal to 0 means the two strings differ.
        if ((currentEvent != null) && ((oldCategory != category) || (oldTitle.compareTo(title) !=0)  || (oldUnit.compareTo(unit) !=0))) {
            writeFile(oldCategory, oldTitle, oldUnit);
            updateItemCheckAndKPIs();
        }
    }

}
