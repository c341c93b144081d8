package custom.diary.tracker;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import com.rey.material.widget.Spinner;
import com.shashank.sony.fancygifdialoglib.FancyGifDialog;
import com.shashank.sony.fancygifdialoglib.FancyGifDialogListener;
import java.io.File;
import java.util.ArrayList;

public class FragmentCalendar extends Fragment implements RecyclerViewClickListenerCalendar, RecyclerViewClickListenerStopButton, RecyclerViewClickListenerSubCategory, RecyclerViewClickListenerFeature, OnBackPressed, RecyclerViewClickListenerKPI {
    public static String[] eventTypesPlaceHolders;
    public static String charSeparator = "\u00A7";
    public static String charType = "\u00D8";
    public static String slashSubstitute = "~";
    private ArrayList<Event> ongoingEvents = new ArrayList<>();
    private static Context context;
    private String[][] featuresMatrix = new String[numberOfCategories][];
    private Boolean[][] visibilityMatrix;
    private String[][] itemsMatrix = new String[numberOfCategories][];
    private String[][] unitMatrix = new String[numberOfCategories][];
    private String[] categoryMatrix = new String[numberOfCategories];
    private Boolean[][] isSummableMatrix = new Boolean[numberOfCategories][];
    private String visibilityString = "";
    private int categoryOpened = -1;
    private int[] colorArrayA;
    private String path;
    private StringBuilder sb;

    //edit subcategory
    private AlertDialog editSubCategoryDialog;
    private ArrayList<String> currentFeatures;
    private EditText titleEditText;
    private EditText unitEditText;
    private Spinner typeSpinner;
    private FeaturesAdapter adapterFeatures;
    private FloatingActionButton okButton;
    private RecyclerView featuresRecyclerView;
    private AppCompatCheckBox isSummableCheckbox;
    private subCategoryAdapterFull adapterSubCategory;
    private ArrayAdapter<String> spinnerAdapterType;
    private String[] eventTypes;
    private boolean editSubCat;
    private InputFilter fileNameInputFilter;
    private int currentPosition;
    private Event currentEvent;

    private ImageButton sun0, sun1, sun2, sun3, sun4, sun5;

    @Override
    public void recyclerViewListClickedSubCategory(View v, final int position) {
        // An "ADD" tag on a position inside the current item list logs an event for that item,
        // while an "ADD" tag past the last item falls through to the next branch and opens the
        // dialog for a new subcategory.
        if (v.getTag().toString().compareTo("ADD") == 0 && (position < itemsMatrix[categoryOpened].length)) {
            final int cat = categoryOpened;
            final int posInList = position;
            // An empty visibility string means no filter is active; only when a filter exists is
            // the chosen item made visible, so the new event is not hidden by the filter.
            if (visibilityString.compareTo("") != 0) {
                visibilityAdd(categoryOpened, position);
            }
            closeCategoryRecyvlerView();
            currentEvent = null;
            showEventDialog(cat, posInList);

        } else if (v.getTag().toString().compareTo("EDIT") == 0 || v.getTag().toString().compareTo("ADD") == 0) {

            if (v.getTag().toString().compareTo("EDIT") == 0) {
                editSubCat = true;
            } else {
                editSubCat = false;
            }

            // Editing renames the item's file, which would break an ongoing timer matched by
            // title, so editing is blocked while one runs. Adding a new subcategory is never
            // blocked.
            if (thereIsAnOngoingTimer(categoryOpened, position) && editSubCat) {
                Toast.makeText(getContext(), getString(R.string.cant_when_timer_ongoing), Toast.LENGTH_LONG).show();
            } else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setView(R.layout.edit_subcategory_dialog);

                editSubCategoryDialog = builder.create();

                editSubCategoryDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                // The dialog is shown before its views are looked up, because findViewById on an
                // AlertDialog built from a layout resource only finds views once the content has
                // been inflated by show().
                editSubCategoryDialog.show();

                titleEditText = (EditText) editSubCategoryDialog.findViewById(R.id.title_edittext);
                titleEditText.setFilters(new InputFilter[]{fileNameInputFilter});

                unitEditText = (EditText) editSubCategoryDialog.findViewById(R.id.unit_edittext);
                unitEditText.setFilters(new InputFilter[]{fileNameInputFilter});

                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_enabled}, // enabled
                        new int[]{-android.R.attr.state_enabled}, // disabled
                        new int[]{-android.R.attr.state_checked}, // unchecked
                        new int[]{android.R.attr.state_pressed}  // pressed
                };
                int[] colors = new int[]{
                        ContextCompat.getColor(context, R.color.grey1),
                        ContextCompat.getColor(context, R.color.grey5),
                        ContextCompat.getColor(context, R.color.grey5),
                        ContextCompat.getColor(context, R.color.grey1)
                };
                isSummableCheckbox = (AppCompatCheckBox) editSubCategoryDialog.findViewById(R.id.checkbox);
                ColorStateList myList = new ColorStateList(states, colors);
                isSummableCheckbox.setButtonTintList(myList);

                okButton = (FloatingActionButton) editSubCategoryDialog.findViewById(R.id.ok_button);
                okButton.setBackgroundTintList(ColorStateList.valueOf(colorArrayA[categoryOpened]));

                featuresRecyclerView = (RecyclerView) editSubCategoryDialog.findViewById(R.id.features_recyclerview);

                if (!isKeyboardVisible()) {
                    showKeyboard();
                }

                titleEditText.requestFocus();


                featuresRecyclerView.setHasFixedSize(true);
                featuresRecyclerView.setLayoutManager(generateChipsLayoutManager());

                if (editSubCat) {
                    currentPosition = position;
                    titleEditText.setText(itemsMatrix[categoryOpened][position]);
                    unitEditText.setText(unitMatrix[categoryOpened][position]);
                    isSummableCheckbox.setChecked(isSummableMatrix[categoryOpened][position]);

                    // The trailing "add new" entry acts as the chip that adds a feature, so it is
                    // always kept as the last element of currentFeatures.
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
                typeSpinner = (Spinner) editSubCategoryDialog.findViewById(R.id.type_spinner);
                typeSpinner.setAdapter(spinnerAdapterType);
                int selectedIndex;
                if (editSubCat) {
                    selectedIndex = getUnitType(unitMatrix[categoryOpened][position]);
                } else {
                    selectedIndex = 0;
                }
                // A non-zero type means the unit is a fixed placeholder, so the file name filter
                // is lifted and the field is disabled; the placeholder may contain characters the
                // filter would reject.
                adjustSummableLayout(selectedIndex);
                if (selectedIndex!=0) {
                    unitEditText.setFilters(new InputFilter[]{});
                }
                typeSpinner.setSelection(selectedIndex);
                if (selectedIndex != 0) {
                    // eventTypesPlaceHolders is indexed by the spinner position and must have at
                    // least as many entries as eventTypes.
                    unitEditText.setText(eventTypesPlaceHolders[selectedIndex]);
                    unitEditText.setEnabled(false);
                }

                typeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(Spinner spinner, View view, int i, long l) {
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
                            // Slashes in a free-text unit are swapped for slashSubstitute because
                            // the unit becomes part of the file name, and a "/" there would be
                            // read as a directory separator.
                            String unit = unitEditText.getText().toString().replace("/", slashSubstitute);
                            if (typeSpinner.getSelectedItemPosition() != 0) {
                                // For a typed unit the stored value is the type marker plus the
                                // index, for example charType followed by "2" for position 2,
                                // instead of the displayed placeholder.
                                unit = setUnitType(typeSpinner.getSelectedItemPosition());
                            }

                            // Item files are named <title>_<summable>_<unit>.txt
                            String newName = path + "/ITEMS/" + categoryOpened + "_" + categoryMatrix[categoryOpened] + "/" + titleEditText.getText().toString() + "_" + Boolean.toString(isSummableCheckbox.isChecked())
                                    + "_" + unit + ".txt";
                            final File file = new File(newName);
                            Boolean savingCompleted = false;
                            if (editSubCat) {
                                // The old name must be rebuilt exactly as the file was named when
                                // saved, including the slash substitution on the unit, or the
                                // rename source will not be found and saving fails silently.
                                String oldName = path + "/ITEMS/" + categoryOpened + "_" + categoryMatrix[categoryOpened] + "/" + itemsMatrix[categoryOpened][position] + "_" + String.valueOf(isSummableMatrix[categoryOpened][position]) + "_"
                                        + unitMatrix[categoryOpened][position].replace("/", slashSubstitute) + ".txt";
                                final File oldFile = new File(oldName);
                                // An edit may keep the same name, for example when only features
                                // change, so an existing target file only blocks the rename when
                                // it is a different file from the one being edited.
                                if (!file.exists() || oldName.compareTo(newName) == 0) {
                                    if (oldFile.renameTo(file)) {
                                        savingCompleted = true;
                                    }
                                } else {
                                    Toast.makeText(getContext(), getString(R.string.file_already_present), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                if (!file.exists()) {
                                    savingCompleted = true;
                                } else {
                                    Toast.makeText(getContext(), getString(R.string.file_already_present), Toast.LENGTH_SHORT).show();
                                }
                            }
                            if (savingCompleted) {
                                Toast.makeText(getContext(), getString(R.string.success), Toast.LENGTH_SHORT).show();
                                if (editSubCat) {
                                    // The visibility key includes the item title, so after a
                                    // rename the old key is removed; otherwise a stale key for the
                                    // old title would stay in the saved visibility string.
                                    visibilityRemove(categoryOpened, position);
                                } else {
                                    // Only a new subcategory needs its file created here; an edit
                                    // has already moved the existing file with renameTo.
                                    initFile(file, currentFeatures);

                                }

                                editSubCategoryDialog.dismiss();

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
                                // The path is rebuilt with the same pattern used when saving, so
                                // any change to the naming scheme must be mirrored here, in the
                                // edit branch and in item loading.
                                String name = path + "/ITEMS/" + categoryOpened + "_" + categoryMatrix[categoryOpened] + "/" + itemsMatrix[categoryOpened][position] + "_" + isSummableMatrix[categoryOpened][position].toString() + "_"
                                        + unitMatrix[categoryOpened][position].replace("/", slashSubstitute) + ".txt";
                                File fileDel = new File(name);
                                fileDel.delete();
                                visibilityRemove(categoryOpened, position);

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
            // The view's selected state mirrors whether the item's key is in the visibility
            // string, so both are toggled together.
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

    private void adjustSummableLayout(int val) {
        TextView summName = (TextView) editSubCategoryDialog.findViewById(R.id.sum_events_text1);
        TextView summDescr = (TextView) editSubCategoryDialog.findViewById(R.id.sum_events_text2);
        // Type 2 cannot be summed, so the checkbox is cleared and disabled; every other type
        // leaves it editable.
        if (val == 2) {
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
     * Ongoing events are matched by category and title, so two items with the same title in one
     * category would both count as having a timer.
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
     * Index 0 is the free-text unit and is encoded as "-"; any other index n becomes charType
     * followed by n.
     */
    public static String setUnitType(int nUnit) {
        if (nUnit != 0) {
            return charType + nUnit;
        } else {
            return "-";
        }

    }

    /**
     * A unit containing charType is read as a type marker: the first character is skipped and the
     * rest is decoded as the index. Null or plain text units give 0. The marker is expected to be
     * the first character.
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
     * Entries have the form separator, category number, title, separator. The separators stop one
     * title matching inside another, but the category digits run straight into the title. Nothing
     * checks for duplicates, so adding the same item twice stores the key twice.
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
        // commit() writes the preference synchronously, so the stored filter is current before the
        // UI refreshes.
        editor.commit();
        // The sun button for the open category is marked as having an active filter; only
        // categories 0 to 5 have a button.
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

    public void visibilityRemove(int category, int position) {
        String key = charSeparator + Integer.toString(category) + itemsMatrix[category][position] + charSeparator;
        visibilityString.indexOf(key);
        // replace removes every copy of the key, so any duplicates left by repeated adds are
        // cleared together.
        visibilityString = visibilityString.replace(key, "");
        visibilityMatrix[category][position] = false;

        forceUpdateVisibilityIcons();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("visibility_string", visibilityString);
        editor.commit();
    }


}
