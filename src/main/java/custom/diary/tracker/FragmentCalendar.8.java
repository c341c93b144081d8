package custom.diary.tracker;
import android.content.Context;
import android.graphics.Point;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.futuremind.recyclerviewfastscroll.FastScroller;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class FragmentCalendar extends Fragment implements RecyclerViewClickListenerCalendar, RecyclerViewClickListenerStopButton, RecyclerViewClickListenerSubCategory, RecyclerViewClickListenerFeature, OnBackPressed, RecyclerViewClickListenerKPI {

    private static Context context;
    private RVAdapter adapter;
    private subCategoryAdapterFull adapterSubCategory;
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
    private Event currentEvent;
    private ArrayList<Event> events;
    private FastScroller fastScroller;
    private ImageButton filterAppliedButton;
    private LinearLayout filterAppliedLayout;
    private TextView filterAppliedTV;
    private View fragmentView;

    private int newEventIndex;
    private int removeIndex;

    private RecyclerView rvEventCards;
    private RecyclerView rvSubCategory;
    private HorizontalScrollView scrollView;
    private ArrayList<String> subCategories;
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
    private CardView textArrowCard0;
    private CardView textArrowCard1;
    private CardView textArrowCard2;
    private CardView textArrowCard3;
    private CardView textArrowCard4;
    private CardView textArrowCard5;
    private Boolean[][] visibilityMatrix;
    private int categoryOpened = -1;
    private String visibilityString = "";
    private int numberOfCategories = 6;
    private String[][] itemsMatrix = new String[numberOfCategories][];
    private String[] categoryMatrix = new String[numberOfCategories];

    /**
     * Orders events newest first: o2 is compared to o1, so the later date sorts earlier. Section
     * headers depend on this order.
     */
    public class CustomComparator implements Comparator<Event> {
        @Override
        public int compare(Event o1, Event o2) {
            return (o2).date.compareTo(o1.date);
        }
    }

    /**
     * Re-sorts the whole list, then tells the adapter what changed. aok selects the notification:
     * "ADD" uses newEventIndex, "REMOVE" uses removeIndex, and any other value only triggers a
     * full refresh.
     */
    private void sortEventsList(String aok) {
        Collections.sort(events, new CustomComparator());
        // newEventIndex must already hold the inserted event's position after sorting, or the
        // insert animation and the later scroll target the wrong row.
        if(aok.compareTo("ADD") == 0){
            adapter.notifyItemInserted(newEventIndex);
        }
        if(aok.compareTo("REMOVE") == 0){
            adapter.notifyItemRemoved(removeIndex);
        } else {
            adapter.notifyDataSetChanged();
        }
        // Re-applies the current filter and rebuilds the day sections, since sorting moved rows
        // relative to the old headers.
        filterEvents();
        // Scrolls so the new event sits at the top of the list (offset 0). This assumes the layout
        // manager set in setupRecyclerViews is still a LinearLayoutManager.
        if(aok.compareTo("ADD")==0) {
            ((LinearLayoutManager) rvEventCards.getLayoutManager()).scrollToPositionWithOffset(newEventIndex, 0);
        }
    }

    private void setupRecyclerViews() { // RecyclerView for event cards + RecyclerView for subcategories

        rvEventCards = (RecyclerView) fragmentView.findViewById(R.id.rv_events_cards);

        // Event cards differ in height and the list grows and shrinks, so the size is not fixed.
        rvEventCards.setHasFixedSize(false);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());

        rvEventCards.setLayoutManager(llm);
        // events is shared with RVAdapter. Later code changes this same list in place, so it must
        // not be reassigned without also rebuilding the adapter.
        events = new ArrayList<>();

        adapter = new RVAdapter(events, getContext(), this, this);
        rvEventCards.setAdapter(adapter);
        rvEventCards.setItemAnimator(new ItemAnimator(getContext()));
        fastScroller = (FastScroller) fragmentView.findViewById(R.id.fastscroll);
        // The fast scroller is bound to this RecyclerView again at the end of addSections, after
        // the rows change.
        fastScroller.setRecyclerView(rvEventCards);

        //setup recyclerView for subcategories
        rvSubCategory = (RecyclerView) fragmentView.findViewById(R.id.rv_sub_category_expandable);
        rvSubCategory.setHasFixedSize(true);
        LinearLayoutManager llmcategory = new LinearLayoutManager(getContext());
        rvSubCategory.setLayoutManager(llmcategory);
        subCategories = new ArrayList<>();
        // visibilityMatrix is handed to the adapter, so it must be set before this runs. Category
        // 0 is the initial index.
        adapterSubCategory = new subCategoryAdapterFull(subCategories, getContext(), this, 0, visibilityMatrix);
        rvSubCategory.setAdapter(adapterSubCategory);

    }

    private void setupCategoryButtons() {

       scrollView = (HorizontalScrollView) fragmentView.findViewById(R.id.scroll_view);
       filterAppliedLayout = (LinearLayout) fragmentView.findViewById(R.id.filter_applied_layout);


       // The layout, the label and the cancel button all clear the filter in the same way: every
       // subcategory cell is reset, then the list is filtered again. Each itemsMatrix row must be
       // non-null here.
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

       filterAppliedTV = (TextView) fragmentView.findViewById(R.id.filter_applied);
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

       filterAppliedButton = (ImageButton) fragmentView.findViewById(R.id.filter_applied_cancel);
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

       sun0 = (ImageButton) fragmentView.findViewById(R.id.c0_visibility);
       // The tag holds the category index that onCategoryFilterClickListener reads. The sun
       // buttons and the category cards share that listener, so their tags must match.
       sun0.setTag(Integer.valueOf(0));
       sun0.setOnClickListener(onCategoryFilterClickListener);
       sun1 = (ImageButton) fragmentView.findViewById(R.id.c1_visibility);
       sun1.setTag(Integer.valueOf(1));
       sun1.setOnClickListener(onCategoryFilterClickListener);
       sun2 = (ImageButton) fragmentView.findViewById(R.id.c2_visibility);
       sun2.setTag(Integer.valueOf(2));
       sun2.setOnClickListener(onCategoryFilterClickListener);
       sun3 = (ImageButton) fragmentView.findViewById(R.id.c3_visibility);
       sun3.setTag(Integer.valueOf(3));
       sun3.setOnClickListener(onCategoryFilterClickListener);
       sun4 = (ImageButton) fragmentView.findViewById(R.id.c4_visibility);
       sun4.setTag(Integer.valueOf(4));
       sun4.setOnClickListener(onCategoryFilterClickListener);
       sun5 = (ImageButton) fragmentView.findViewById(R.id.c5_visibility);
       sun5.setTag(Integer.valueOf(5));
       sun5.setOnClickListener(onCategoryFilterClickListener);

       c0 = (ImageButton) fragmentView.findViewById(R.id.category_icon_0);
       c0.setTag(Integer.valueOf(0));
       c0.setOnClickListener(OpenSubcategoriesClickListener0);
       c1 = (ImageButton) fragmentView.findViewById(R.id.category_icon_1);
       c1.setTag(Integer.valueOf(1));
       c1.setOnClickListener(OpenSubcategoriesClickListener1);
       c2 = (ImageButton) fragmentView.findViewById(R.id.category_icon_2);
       c2.setTag(Integer.valueOf(2));
       c2.setOnClickListener(OpenSubcategoriesClickListener2);
       c3 = (ImageButton) fragmentView.findViewById(R.id.category_icon_3);
       c3.setTag(Integer.valueOf(3));
       c3.setOnClickListener(OpenSubcategoriesClickListener3);
       c4 = (ImageButton) fragmentView.findViewById(R.id.category_icon_4);
       c4.setTag(Integer.valueOf(4));
       c4.setOnClickListener(OpenSubcategoriesClickListener4);
       c5 = (ImageButton) fragmentView.findViewById(R.id.category_icon_5);
       c5.setTag(Integer.valueOf(5));
       c5.setOnClickListener(OpenSubcategoriesClickListener5);

       t0 = (TextView) fragmentView.findViewById(R.id.category_name_0);
       arrow0 = (ImageButton) fragmentView.findViewById(R.id.arrow_down_imagebutton_0);
       textArrowCard0 = (CardView) fragmentView.findViewById(R.id.text_arrow_category_card_0);
       categoryCard0 = (CardView) fragmentView.findViewById(R.id.category_card_0);
       categoryCard0.setTag(Integer.valueOf(0));
       categoryCard0.setOnClickListener(onCategoryFilterClickListener);
       categoryCardBottom0 = (RelativeLayout) fragmentView.findViewById(R.id.category_card_bottom_layout_0);
       categoryCardBottom0.setOnClickListener(OpenSubcategoriesClickListener0);
       textArrowCard0.setOnClickListener(OpenSubcategoriesClickListener0);
       arrow0.setOnClickListener(OpenSubcategoriesClickListener0);


       t1 = (TextView) fragmentView.findViewById(R.id.category_name_1);
       arrow1 = (ImageButton) fragmentView.findViewById(R.id.arrow_down_imagebutton_1);
       textArrowCard1 = (CardView) fragmentView.findViewById(R.id.text_arrow_category_card_1);
       categoryCard1 = (CardView) fragmentView.findViewById(R.id.category_card_1);
       categoryCard1.setTag(Integer.valueOf(1));
       categoryCard1.setOnClickListener(onCategoryFilterClickListener);
       categoryCardBottom1 = (RelativeLayout) fragmentView.findViewById(R.id.category_card_bottom_layout_1);
       categoryCardBottom1.setOnClickListener(OpenSubcategoriesClickListener1);
       textArrowCard1.setOnClickListener(OpenSubcategoriesClickListener1);
       arrow1.setOnClickListener(OpenSubcategoriesClickListener1);



       t2 = (TextView) fragmentView.findViewById(R.id.category_name_2);
       arrow2 = (ImageButton) fragmentView.findViewById(R.id.arrow_down_imagebutton_2);
       textArrowCard2 = (CardView) fragmentView.findViewById(R.id.text_arrow_category_card_2);
       categoryCard2 = (CardView) fragmentView.findViewById(R.id.category_card_2);
       categoryCard2.setTag(Integer.valueOf(2));
       categoryCard2.setOnClickListener(onCategoryFilterClickListener);
       categoryCardBottom2 = (RelativeLayout) fragmentView.findViewById(R.id.category_card_bottom_layout_2);
       categoryCardBottom2.setOnClickListener(OpenSubcategoriesClickListener2);
       textArrowCard2.setOnClickListener(OpenSubcategoriesClickListener2);
       arrow2.setOnClickListener(OpenSubcategoriesClickListener2);


       t3 = (TextView) fragmentView.findViewById(R.id.category_name_3);
       arrow3 = (ImageButton) fragmentView.findViewById(R.id.arrow_down_imagebutton_3);
       textArrowCard3 = (CardView) fragmentView.findViewById(R.id.text_arrow_category_card_3);
       categoryCard3 = (CardView) fragmentView.findViewById(R.id.category_card_3);
       categoryCard3.setTag(Integer.valueOf(3));
       categoryCard3.setOnClickListener(onCategoryFilterClickListener);
       categoryCardBottom3 = (RelativeLayout) fragmentView.findViewById(R.id.category_card_bottom_layout_3);
       categoryCardBottom3.setOnClickListener(OpenSubcategoriesClickListener3);
       textArrowCard3.setOnClickListener(OpenSubcategoriesClickListener3);
       arrow3.setOnClickListener(OpenSubcategoriesClickListener3);

       t4 = (TextView) fragmentView.findViewById(R.id.category_name_4);
       arrow4 = (ImageButton) fragmentView.findViewById(R.id.arrow_down_imagebutton_4);
       textArrowCard4 = (CardView) fragmentView.findViewById(R.id.text_arrow_category_card_4);
       categoryCard4 = (CardView) fragmentView.findViewById(R.id.category_card_4);
       categoryCard4.setTag(Integer.valueOf(4));
       categoryCard4.setOnClickListener(onCategoryFilterClickListener);
       categoryCardBottom4 = (RelativeLayout) fragmentView.findViewById(R.id.category_card_bottom_layout_4);
       categoryCardBottom4.setOnClickListener(OpenSubcategoriesClickListener4);
       textArrowCard4.setOnClickListener(OpenSubcategoriesClickListener4);
       arrow4.setOnClickListener(OpenSubcategoriesClickListener4);

       t5 = (TextView) fragmentView.findViewById(R.id.category_name_5);
       arrow5 = (ImageButton) fragmentView.findViewById(R.id.arrow_down_imagebutton_5);
       textArrowCard5 = (CardView) fragmentView.findViewById(R.id.text_arrow_category_card_5);
       categoryCard5 = (CardView) fragmentView.findViewById(R.id.category_card_5);
       categoryCard5.setTag(Integer.valueOf(5));
       categoryCard5.setOnClickListener(onCategoryFilterClickListener);
       categoryCardBottom5 = (RelativeLayout) fragmentView.findViewById(R.id.category_card_bottom_layout_5);
       categoryCardBottom5.setOnClickListener(OpenSubcategoriesClickListener5);
       textArrowCard5.setOnClickListener(OpenSubcategoriesClickListener5);
       arrow5.setOnClickListener(OpenSubcategoriesClickListener5);

        // Six category cards share the screen width. A worked example: a width of 1080 px at
        // density 3 gives 12 dp = 36 px. With a card margin of 8 px, the ten margins take 80 px.
        // Then (1080 - 36 - 80) / 6 = 160 by integer division, and minus 1 gives 159 px per card.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point windowSize = new Point();
        display.getSize(windowSize);
        int length = windowSize.x;
        int height = windowSize.y;
        // The cast applies to the whole difference before dividing by 6, so the division drops the
        // fraction. The final -1 keeps six cards from overflowing by a rounding pixel.
        int cardWidth = (int) (length - (12*TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources()
                .getDisplayMetrics())) - (10 * getResources().getDimension(R.dimen.card_margin_horizontal)))/6 - 1;
        categoryCardBottom0.setMinimumWidth(cardWidth);
        categoryCardBottom1.setMinimumWidth(cardWidth);
        categoryCardBottom2.setMinimumWidth(cardWidth);
        categoryCardBottom3.setMinimumWidth(cardWidth);
        categoryCardBottom4.setMinimumWidth(cardWidth);
        categoryCardBottom5.setMinimumWidth(cardWidth);
    }

    /**
     * Returns to the state where no category is open (categoryOpened is -1). It hides and empties
     * the subcategory list, clears every category label and shows every arrow.
     */
    private void closeCategoryRecyvlerView() {
        categoryOpened = -1;

        rvSubCategory.setVisibility(View.GONE);
        subCategories.clear();
        adapterSubCategory.notifyDataSetChanged();
        // A label is only written when it is not already empty, which avoids needless relayouts.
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
     * Closing first resets every other category's label and arrow, so only the chosen category
     * shows its name and has its arrow hidden.
     */
    private void openCategoryRecyclerView(int viewNumber) {
        closeCategoryRecyvlerView();
        categoryOpened = viewNumber;
        rvSubCategory.setVisibility(View.VISIBLE);
        subCategories.clear();
        // The subcategory rows are this category's items plus one extra last row for adding a new
        // entry. The add row is always last.
        subCategories.addAll(Arrays.asList(itemsMatrix[viewNumber]));
        subCategories.add(getString(R.string.add_new));
        // A new adapter is built because the category index is passed in its constructor. Reusing
        // the old adapter would keep the previous index.
        adapterSubCategory = new subCategoryAdapterFull(subCategories, getContext(), this, viewNumber, visibilityMatrix);
        rvSubCategory.setAdapter(adapterSubCategory);
        adapterSubCategory.notifyDataSetChanged();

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

        // The edit tutorial is offered only once a value has been stored under
        // "tutorial_event_added". While that value is null, nothing is shown.
        Boolean ok = MainActivity.loadObject(context, Boolean.class, "tutorial_event_added");

        if(ok != null) {

            tutorialImages.add(R.drawable.tutorial_edit_0);
            tutorialDescriptions.add(new SpannableStringBuilder(getString(R.string.tutorial_edit_0)));

            tutorialImages.add(R.drawable.tutorial_edit_1);
            tutorialDescriptions.add(new SpannableStringBuilder(getString(R.string.tutorial_edit_1)));

            showTutorial(getContext(), tutorialImages, tutorialDescriptions, "tutorial_edit_subcat");

        }

    }

    @Override
    public void recyclerViewListClickedEventCard(View v, int position, ArrayList<Event> list) {
        // The position indexes the adapter's own list, which can be filtered, rather than the
        // events field.
        currentEvent = adapter.events.get(position);
        int isNeededTimer = 0;
        int whichChoice = 0;
        showEventDialog(whichChoice, isNeededTimer);
    }


    @Override
    public void recyclerViewListClickedStopButton(View v, int position, ArrayList<Event> list) {
        currentEvent = adapter.events.get(position);
        stopEventTimer(currentEvent);
    }

    /**
     * Filters by visibilityString and then rebuilds the section headers, so headers always match
     * the visible events.
     */
    private void filterEvents() {
        adapter.getFilter().filter(visibilityString);
        adapter.notifyDataSetChanged();
        addSections();
    }

    /**
     * Rebuilds the day headers. Old headers are removed, one header is added for each distinct
     * calendar day among the real events, and the list is re-sorted.
     */
    private void addSections() {
        //first delete all instances of sections (this function is called each time there is an addition/ removal/update)
        for(int i = 0; i < events.size(); i++) {
            if(events.get(i).isSection == 1){
                events.remove(i);
                // Steps back after a removal because the following element shifts into index i.
                // Without this, it would be skipped.
                i--;
            }
        }
        adapter.notifyDataSetChanged();
        //filter
        adapter.getFilter().filter(visibilityString);
        adapter.notifyDataSetChanged();

        //add new sections for current list
        Date currentDiaryDate = new Date();
        // Date years count from 1900, so 999 puts this starting date in year 2899. No event
        // matches it, so the first event always starts a new day.
        currentDiaryDate.setYear(999);
        currentDiaryDate.setHours(23);
        currentDiaryDate.setMinutes(59);
        currentDiaryDate.setSeconds(59);
        Date temp;
        ArrayList<Date> datesList = new ArrayList<>();
        for(int j = 0; j < events.size(); j++) {
            Date compar = new Date(events.get(j).date.getTime());
            // Every date is moved to 23:59:59 of its own day. Events on the same day therefore
            // compare equal and produce only one header.
            compar.setHours(23);
            compar.setMinutes(59);
            compar.setSeconds(59);
            // Adjacent comparison only works because events are sorted newest first. Unsorted
            // input would produce duplicate headers for the same day.
            if(compar.compareTo(currentDiaryDate) != 0){
                temp = compar;
                // Headers that are still present are never counted as days. Only real events
                // (isSection 0) add a date.
                if(events.get(j).isSection == 0) {
                    datesList.add(temp);
                    currentDiaryDate = temp;
                }
            }
        }
        for(int i = 0; i < datesList.size(); i++) {
            // Each header is dated 23:59:59, the latest time in its day. With the descending sort
            // it lands above that day's events.
            events.add(new Event(datesList.get(i)));
        }
        // Re-sorts so the new headers move into place, then filters again so headers for hidden
        // days follow the current filter.
        Collections.sort(events, new CustomComparator());
        adapter.notifyDataSetChanged();
        adapter.getFilter().filter(visibilityString);
        adapter.notifyDataSetChanged();
        fastScroller.setRecyclerView(rvEventCards);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When this page becomes visible after the fragment has already resumed, onResume runs
        // again to refresh its contents.
        if (isVisibleToUser && isResumed()) {
            onResume();
        }
    }
}
