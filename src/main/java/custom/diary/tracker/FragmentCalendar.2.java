package custom.diary.tracker;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.gson.reflect.TypeToken;
import com.rey.material.widget.Spinner;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FragmentCalendar extends Fragment implements
        RecyclerViewClickListenerCalendar,
        RecyclerViewClickListenerStopButton,
        RecyclerViewClickListenerSubCategory,
        RecyclerViewClickListenerFeature,
        OnBackPressed,
        RecyclerViewClickListenerKPI {

    private String[][] itemsMatrix = new String[numberOfCategories][];
    private String[] categoryMatrix = new String[numberOfCategories];
    private Boolean[][] isSummableMatrix = new Boolean[numberOfCategories][];
    private ArrayList<Event> events;
    private ArrayList<KPI> kpis;
    private int[] colorArrayA;
    private String[] kpiTypes;
    private KPIAdapter kpiAdapter;
    private LinearLayout KPILayout;
    private RecyclerView kpiRecyclerView;
    private boolean visibleKPI;
    private Animation rotationAnimationUP;
    private Animation rotationAnimationDOWN;
    private ImageButton KPIArrow;
    private TextView KPITextView;
    private View fragmentView;
    private KPI currentKPI;

    private static Context context;
    private static TextView leftTV;
    private static TextView rightTV;

    // Shows the "previous" label only after the first page and turns "next" into "close" on the last one
    private static void adjustTutorialTV(int position, int count) {
        // With one page or none, the labels are left unchanged.
        if(count > 1) {
            if(position == 0)
                leftTV.setVisibility(View.INVISIBLE);
            else leftTV.setVisibility(View.VISIBLE);
            // On the last page, "next" becomes "close".
            if(position == count - 1)
                rightTV.setText(context.getString(R.string.close_tutorial));
            else rightTV.setText(context.getString(R.string.next_tutorial));
        }
    }

    private void setupkpis() {

        loadKPIs();

        kpiRecyclerView = (RecyclerView) fragmentView.findViewById(R.id.rv_kpi);
        kpiRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL,false);
        kpiRecyclerView.setLayoutManager(layoutManager);

        kpiAdapter = new KPIAdapter(kpis, getContext(), this, 0);
        kpiRecyclerView.setAdapter(kpiAdapter);

        KPILayout = (LinearLayout) fragmentView.findViewById(R.id.kpi_layout);
        KPITextView = (TextView) fragmentView.findViewById(R.id.kpi_textview);
        KPIArrow = (ImageButton) fragmentView.findViewById(R.id.kpi_arrow);
        KPIArrow.setOnClickListener(KPILayoutListener);
        KPILayout.setOnClickListener(KPILayoutListener);
        KPITextView.setOnClickListener(KPILayoutListener);

        rotationAnimationUP = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
        rotationAnimationUP.setFillAfter(true);

        rotationAnimationDOWN = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_down);
        rotationAnimationDOWN.setFillAfter(true);

        visibleKPI = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("visible_kpi", false);

        // The preference holds the state to restore, but openCloseKPILayout acts on the opposite
        // of visibleKPI and flips it back. Negating it first makes the call land on the stored
        // state and write that same value back.
        visibleKPI ^= true; //to negate the effect in openCloseKPILayout
        openCloseKPILayout(false);

    }

    /**
     * visibleKPI true means the list is currently shown, so this collapses it. Otherwise it
     * expands the list and recomputes the values. The flag is then flipped and persisted with a
     * synchronous commit, so the stored value matches what is now on screen.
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
            // Values are recomputed only on expand, because they are not shown while collapsed.
            updateKPIs();
        }

        visibleKPI ^= true;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        editor.putBoolean("visible_kpi", visibleKPI);
        editor.commit();

    }

    private void loadKPIs() {
        kpis = (ArrayList<KPI>) MainActivity.loadObject(getContext(), new TypeToken<List<KPI>>(){}.getType(), "kpis");
        if(kpis == null) kpis = new ArrayList<KPI>();
        // An "add new" entry is kept as the last item of kpis. It is appended only if the list is
        // empty or its last description differs, so repeated loads never add a second one.
        if(kpis.size() < 1 || kpis.get(kpis.size() - 1).description.compareTo(getString(R.string.add_new)) != 0)
            kpis.add(new KPI(getString(R.string.add_new), 0,"", "", ""));
    }

    private void updateKPIs() {
        for(int i = 0; i < kpis.size(); i++)
            kpis.set(i, computeKPI(kpis.get(i).description, kpis.get(i).category, kpis.get(i).title));

        kpiAdapter.notifyDataSetChanged();
    }

    @Override
    public void recyclerViewListClickedKPI(View v, int position) {

        // The preview list in the dialog uses this same listener. Clicks are ignored while a
        // dialog is open, so preview taps cannot delete or open entries.
        if(kpiDialog == null || !kpiDialog.isShowing()) {
            if(v.getTag().toString().compareTo("DELETE") == 0) {
                kpis.remove(position);
                kpiAdapter.notifyDataSetChanged();
            }
            else if(v.getTag().toString().compareTo("NEW") == 0)
                openKPIDialog(null);
            else openKPIDialog(kpis.get(position));
        }
    }

    private int currentKPICategory;
    private String currentKPITitle;
    private String currentKPIDesc;
    private LinearLayout categoryLayout;
    private Spinner categorySpinner;
    private Spinner subCategorySpinner;
    private ArrayAdapter<String> spinnerAdapterCategory;
    private ArrayAdapter<String> spinnerAdapterSubCategory;
    private ArrayAdapter<String> spinnerAdapterDesc;

    private FloatingActionButton okButton;
    private FloatingActionButton deleteButton;

    private static AlertDialog kpiDialog;
    private int currentKPIIndex;

    private RecyclerView kpiRecyclerViewPreview;
    private KPIAdapter kpiAdapterPreview;
    private ArrayList<KPI> kpisPreview;
    private Spinner descSpinner;

    public void openKPIDialog(KPI currentKPI) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(R.layout.add_kpi_dialog);
        kpiDialog = builder.create();
        kpiDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        kpiDialog.show();

        okButton = (FloatingActionButton) kpiDialog.findViewById(R.id.ok_button);
        deleteButton = (FloatingActionButton) kpiDialog.findViewById(R.id.delete_button);

        categorySpinner = (Spinner) kpiDialog.findViewById(R.id.category_spinner);
        subCategorySpinner = (Spinner) kpiDialog.findViewById(R.id.event_spinner);
        descSpinner = (Spinner) kpiDialog.findViewById(R.id.desc_spinner);
        categoryLayout = (LinearLayout) kpiDialog.findViewById(R.id.category_layout);

        kpiRecyclerViewPreview = (RecyclerView) kpiDialog.findViewById(R.id.rv_kpi);
        kpiRecyclerViewPreview.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL,false);
        kpiRecyclerViewPreview.setLayoutManager(layoutManager);
        kpisPreview = new ArrayList<KPI>();
        kpiAdapterPreview = new KPIAdapter(kpisPreview, getContext(), this, 0);
        kpiRecyclerViewPreview.setAdapter(kpiAdapterPreview);

        this.currentKPI = currentKPI;

        if(this.currentKPI != null) {
            currentKPICategory = currentKPI.category;
            currentKPITitle = currentKPI.title;
            currentKPIDesc = currentKPI.description;
            // currentKPI is an element of kpis, so indexOf finds its position.
            currentKPIIndex = kpis.indexOf(this.currentKPI);
        } else {
            currentKPIIndex = -1;
            // With no KPI to edit, the dialog starts from the most recent event's category and
            // title. If there are no events, it starts from the first item of category 0. The
            // first KPI type is always the default description.
            Event lastEvent = findLastEvent();
            if(lastEvent != null) {
                currentKPICategory = lastEvent.category;
                currentKPITitle = lastEvent.title;
                currentKPIDesc = kpiTypes[0];
            } else {
                currentKPICategory = 0;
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
        int index = subCategoryList.indexOf(currentKPITitle);
        subCategorySpinner.setSelection(index);

        spinnerAdapterDesc = new ArrayAdapter<String>(getContext(), R.layout.spinner_row_event);
        addKPIsToSpinner(currentKPICategory, getCurrentTitleIndex(currentKPICategory, currentKPITitle));
        // This relies on kpiTypes holding the three total entries first and the three average
        // entries next. A non-summable title's list lacks the totals, so every index shifts down
        // by 3. For example, kpiTypes index 4 becomes spinner position 1.
        if(isSummableMatrix[currentKPICategory][getCurrentTitleIndex(currentKPICategory, currentKPITitle)])
            descSpinner.setSelection(Arrays.asList(kpiTypes).indexOf(currentKPIDesc));
        else descSpinner.setSelection(Arrays.asList(kpiTypes).indexOf(currentKPIDesc) - 3);

        spinnerAdapterCategory = new ArrayAdapter<String>(getContext(), R.layout.spinner_row_category);
        spinnerAdapterCategory.addAll(categoryMatrix);
        categorySpinner.setAdapter(spinnerAdapterCategory);
        // The spinner's first child is the visible label, and it is recoloured to white to show on
        // the category colour.
        TextView categoryTV = (TextView) categorySpinner.getChildAt(0);
        categoryTV.setTextColor(Color.parseColor("#ffffff"));
        categorySpinner.setSelection(currentKPICategory);
        categorySpinner.setBackgroundColor(colorArrayA[currentKPICategory]);
        categoryLayout.setBackgroundColor(colorArrayA[currentKPICategory]);
        okButton.setBackgroundTintList(ColorStateList.valueOf(colorArrayA[currentKPICategory]));

        categorySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(Spinner spinner, View view, int position, long id) {
                // A category with no item row is not selectable. The selection falls back to
                // category 0 and its items.
                if(itemsMatrix[position] != null) {
                    currentKPICategory = position;
                    categorySpinner.setBackgroundColor(colorArrayA[position]);
                    categoryLayout.setBackgroundColor(colorArrayA[position]);
                    okButton.setBackgroundTintList(ColorStateList.valueOf(colorArrayA[position]));
                    // Switching category resets the title to the first item of that category, so
                    // the title always comes from the current category's row.
                    subCategorySpinner.setSelection(0);
                    spinnerAdapterSubCategory.clear();
                    spinnerAdapterSubCategory.addAll(itemsMatrix[currentKPICategory]);
                    currentKPITitle = itemsMatrix[currentKPICategory][0];

                    addKPIsToSpinner(currentKPICategory, getCurrentTitleIndex(currentKPICategory, currentKPITitle));

                } else {
                    currentKPICategory = 0;
                    spinnerAdapterSubCategory.addAll(itemsMatrix[0]);
                    addKPIsToSpinner(currentKPICategory, getCurrentTitleIndex(currentKPICategory, currentKPITitle));
                }
                kpisPreview.clear();
                kpisPreview.add(computeKPI(currentKPIDesc, currentKPICategory, currentKPITitle));
                kpiAdapterPreview.notifyDataSetChanged();
            }

        });

        subCategorySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(Spinner spinner, View view, int position, long id) {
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
                // non-summable title, spinner position p stands for kpiTypes[p + 3].
                if(isSummableMatrix[currentKPICategory][getCurrentTitleIndex(currentKPICategory, currentKPITitle)])
                    currentKPIDesc = kpiTypes[position];
                else currentKPIDesc = kpiTypes[position + 3];
                kpisPreview.clear();
                kpisPreview.add(computeKPI(currentKPIDesc, currentKPICategory, currentKPITitle));
                kpiAdapterPreview.notifyDataSetChanged();
                kpiRecyclerViewPreview.invalidate();
            }

        });

        okButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null currentKPI means the dialog was opened for a new entry. Inserting at
                // index 0 keeps the "add new" entry last and the new item first, which is why the
                // list scrolls to 0.
                if(FragmentCalendar.this.currentKPI == null) {
                    kpis.add(0, computeKPI(currentKPIDesc, currentKPICategory, currentKPITitle));
                    kpiAdapter.notifyDataSetChanged();
                    LinearLayoutManager llm = (LinearLayoutManager) kpiRecyclerView.getLayoutManager();
                    llm.scrollToPositionWithOffset(0, 0);
                } else {
                    // currentKPIIndex was taken from the same list when the dialog opened, so the
                    // edited entry is replaced in place.
                    kpis.set(currentKPIIndex, computeKPI(currentKPIDesc, currentKPICategory, currentKPITitle));
                    kpiAdapter.notifyDataSetChanged();
                }

                saveKPIs();
                kpiDialog.dismiss();
            }
        });

        deleteButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes by object. A new entry has nothing to remove, but the list is still
                // saved.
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
     * Returns the first entry whose isSection is 0, taken here as the last event. It returns null
     * when there are no such entries.
     */
    private Event findLastEvent() {
        for(Event event : events)
            if(event.isSection == 0) return event;
        return null;
    }

    private boolean isSummableKPI;

    private void addKPIsToSpinner(int category, int title) {
        // When summability changes between titles, the same spinner position refers to a different
        // kpiTypes entry. The selection is therefore reset to the first item instead of keeping a
        // stale position.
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
        // Looks the spinner up in the current dialog again, because kpiDialog is replaced each
        // time the dialog opens.
        descSpinner = (Spinner) kpiDialog.findViewById(R.id.desc_spinner);
        TextView descTV = (TextView) descSpinner.getChildAt(0);
        // Clears the old label before the new adapter is set, so text from the previous list does
        // not linger.
        if(descTV != null) descTV.setText("");
        descSpinner.setAdapter(spinnerAdapterDesc);
        descSpinner.invalidate();
        spinnerAdapterDesc.notifyDataSetChanged();
        // Records the summability the current adapter was built for, so the next call can detect a
        // switch.
        isSummableKPI = isSummableMatrix[category][title];
    }

    private void saveKPIs() {
        MainActivity.saveObject(getContext(), kpis,"kpis");
    }

}
