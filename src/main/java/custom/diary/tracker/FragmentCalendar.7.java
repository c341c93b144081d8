package custom.diary.tracker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.shashank.sony.fancygifdialoglib.FancyGifDialog;
import com.shashank.sony.fancygifdialoglib.FancyGifDialogListener;
import java.util.ArrayList;

public class FragmentCalendar extends Fragment implements RecyclerViewClickListenerCalendar, RecyclerViewClickListenerStopButton, RecyclerViewClickListenerSubCategory, RecyclerViewClickListenerFeature, OnBackPressed, RecyclerViewClickListenerKPI{

    private LinearLayout filterAppliedLayout;

    private Boolean[][] visibilityMatrix;
    private CardView categoryCard0,categoryCard1,categoryCard2,categoryCard3,categoryCard4,categoryCard5;
    private RelativeLayout categoryCardBottom0,categoryCardBottom1,categoryCardBottom2,categoryCardBottom3,categoryCardBottom4,categoryCardBottom5;
    private TextView t0,t1,t2,t3,t4,t5;
    private ImageButton arrow0,arrow1,arrow2,arrow3,arrow4,arrow5;
    private ImageButton sun0,sun1,sun2,sun3,sun4,sun5;
    private ImageButton c0,c1,c2,c3,c4,c5;

    /**
     * -1 means no category is open. Otherwise it is the category index from 0 to 5.
     */
    private int categoryOpened = -1;
    /**
     * This must match the six hard-coded card, text and button fields. The loops use it as their
     * bound, so raising it without adding fields leaves the new indexes with no view to update.
     */
    private int numberOfCategories = 6;
    private String[][] itemsMatrix = new String[numberOfCategories][];
    private String[][] unitMatrix = new String[numberOfCategories][];
    private String[][] featuresMatrix = new String[numberOfCategories][];

    private int currentPosition;

    private InputFilter dataLineInputFilter;
    private ArrayList<Event> events;
    private int[] colorArrayA;
    private int[] colorArrayB;
    private static Context context;
    private ArrayList<String> currentFeatures;
    private ArrayList<Float> currentFeatureValues;
    private FeaturesAdapter adapterFeatures;
    private int currentCategory;
    private ArrayList<String> oldFeatures;
    private EditText titleEditText;
    private AlertDialog addFeatureDialog;
    private AlertDialog editSubCategoryDialog;
    private FloatingActionButton okButtonFeature;
    private EditText titleEditTextFeature;
    private int featureIndex;

    /**
     * Recomputes each of the six category headers from visibilityMatrix. A category counts as
     * filtered when any entry in its row is true, and the "filter applied" bar is shown if at
     * least one category is filtered. Filtered cards use the category colours from colorArrayA and
     * colorArrayB with white icons and text. Unfiltered cards go back to their fixed colours, and
     * the bottom strip is highlighted only for the open category. Every row of visibilityMatrix
     * and every Boolean in it must be non-null, or unboxing throws.
     */
    public void forceUpdateVisibilityIcons() {

        // The bar is hidden first and shown again inside the loop only when a category has a
        // hidden entry.
        filterAppliedLayout.setVisibility(View.GONE);

        for(int j=0; j<numberOfCategories;j++){
            Boolean anyHidden = false;
            for(int i=0; i<visibilityMatrix[j].length;i++){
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

    @Override
    public Boolean onBackPressed() {
        if(categoryOpened!=-1){
            closeCategoryRecyvlerView();
            return false;
        }
        else return true;
    }

    @Override
    public void recyclerViewListClickedFeature(View v, int position) {
        // The tag chooses the action. "CHECKED" and "UNCHECKED" both contain "CHECK", so this
        // branch has to come before any other test that could match those tags. A checked box sets
        // its value to 0 and an unchecked box sets it to 1, which flips the state.
        if(v.getTag().toString().contains("CHECK")){
            if(v.getTag().toString().compareTo("CHECKED")==0) currentFeatureValues.set(position,0f);
            if(v.getTag().toString().compareTo("UNCHECKED")==0) currentFeatureValues.set(position,1f);
            adapterFeatures.notifyDataSetChanged();

        }

        else if(v.getTag().toString().contains("DELETE")){
            oldFeatures = lineToFeatures(featuresMatrix[currentCategory][currentPosition]);
            // The tag holds the index before the first underscore, e.g. a tag "3_DELETE" gives
            // featureIndex 3. Integer.decode also accepts "0x" or "#" prefixes, and a tag with no
            // underscore makes indexOf return -1, so substring throws.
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
                            removeFeatureFromEvents(categoryOpened,currentPosition,featureIndex);
                            currentFeatures.remove(featureIndex);
                            adapterFeatures.notifyDataSetChanged();
                            featuresMatrix[categoryOpened][currentPosition] = featuresToLine(currentFeatures);
                            writeFile(categoryOpened,itemsMatrix[categoryOpened][currentPosition], unitMatrix[categoryOpened][currentPosition]);
                            String s = featuresMatrix[currentCategory][currentPosition];
                            oldFeatures = lineToFeatures(s);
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
            // against the stored line and not against unsaved edits.
            oldFeatures = lineToFeatures(featuresMatrix[currentCategory][currentPosition]);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
            dialogBuilder.setView(R.layout.add_feature_dialog);
            addFeatureDialog = dialogBuilder.create();
            addFeatureDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            addFeatureDialog.show();
            // The edit dialog is hidden rather than dismissed so it can be shown again with its
            // state intact once the add dialog closes.
            editSubCategoryDialog.hide();

            titleEditTextFeature = (EditText) addFeatureDialog.findViewById(R.id.title_edittext);
            // The same dataLineInputFilter as the stored lines is used, so a feature name cannot
            // break the format that featuresToLine writes.
            titleEditTextFeature.setFilters(new InputFilter[] {dataLineInputFilter});
            titleEditTextFeature.setFocusableInTouchMode(true);
            titleEditTextFeature.requestFocus();
            okButtonFeature = (FloatingActionButton) addFeatureDialog.findViewById(R.id.ok_button);


            okButtonFeature.setBackgroundTintList(ColorStateList.valueOf(colorArrayA[categoryOpened]));
            okButtonFeature.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(titleEditTextFeature.getText().toString().compareTo("")==0) titleEditTextFeature.setBackgroundColor(ContextCompat.getColor(context, R.color.light_alert));
                    else titleEditTextFeature.setBackgroundColor(ContextCompat.getColor(context, R.color.white0));


                    if(titleEditTextFeature.getText().toString().compareTo("")!=0) {

                        // Duplicate names are refused by exact, case-sensitive match against the
                        // features parsed from the stored line. An empty title never gets this far
                        // because the check above turns the field to the alert colour instead.
                        if(oldFeatures.contains(titleEditTextFeature.getText().toString()))
                        {
                            Toast.makeText(getContext(),getString(R.string.feature_already_present), Toast.LENGTH_SHORT).show();
                        }
                        else {

                            addFeatureToEvents(categoryOpened,currentPosition,featureIndex);
                            // Inserts at size()-1, so the last entry of currentFeatures always
                            // stays last. This needs at least one element, since an empty list
                            // gives index -1 and throws.
                            currentFeatures.add(currentFeatures.size()-1,titleEditTextFeature.getText().toString());
                            adapterFeatures.notifyDataSetChanged();
                            featuresMatrix[categoryOpened][currentPosition] = featuresToLine(currentFeatures);
                            writeFile(categoryOpened,itemsMatrix[categoryOpened][currentPosition], unitMatrix[categoryOpened][currentPosition]);
                            addFeatureDialog.dismiss();
                            // This re-reads the line using currentCategory while the write above
                            // used categoryOpened. The two are expected to hold the same index
                            // while a sub-category is being edited.
                            String s = featuresMatrix[currentCategory][currentPosition];
                            oldFeatures = lineToFeatures(s);

                        }
                    }

                }
            });
            // Closing the add dialog by any route, whether OK or cancel, shows the sub-category
            // dialog again, which was hidden when this one opened, and puts focus back on its
            // title field.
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
     * Appends a 0 value to every non-section event whose category and title match the edited item.
     * The new feature is inserted just before the last entry of currentFeatures, yet each event's
     * value list grows at its end. The featureIndex argument is not used here.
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
     * Drops the value at featureIndex from every non-section event in the given category whose
     * title equals the item at currentPosition. This must run before
     * currentFeatures.remove(featureIndex) so both lists lose the same index and event values stay
     * in step with feature names.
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


}
