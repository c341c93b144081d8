/*
 * Binds a list of Event objects to a RecyclerView that mixes event cards and date section headers,
 * choosing the layout from each event's isSection value. Cards show title, notes, time, date, a
 * quantity with its unit and a category-coloured tag. When the event is ongoing, the tag pulses
 * and a stop button appears. Taps go through static listeners set by the latest constructor call.
 * That call also stores the list in the static filterList, which is handed to those listeners and
 * to the filter. getSectionTitle supplies the date text for the fast-scroll bubble.
 */
package custom.diary.tracker;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.TextView;

import com.futuremind.recyclerviewfastscroll.SectionTitleProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class RVAdapter extends RecyclerView.Adapter<RVAdapter.EventViewHolder> implements Filterable, SectionTitleProvider
{
    /**
     * The same list object is also assigned to filterList. Every bind reads its positions from
     * here.
     */
    ArrayList<Event> events;
    Context context;
    /**
     * The pattern begins with the two-digit day, which onBindViewHolder enlarges.
     */
    SimpleDateFormat sdf_date = new SimpleDateFormat("dd MMM");
    SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm");
    /**
     * Static, so holders from any RVAdapter call the listeners passed to the most recently
     * constructed adapter.
     */
    private static RecyclerViewClickListenerCalendar mOnClickListener;
    private static RecyclerViewClickListenerStopButton mOnClickListenerStop;
    /**
     * Static and raw. Assigned the events list in the constructor and handed to both click
     * listeners, which resolve the clicked position against it.
     */
    public static ArrayList filterList;
    /**
     * Built once, on the first getFilter call, from filterList as it stood then.
     */
    CustomFilter filter;

    RVAdapter(ArrayList<Event> events, Context context, RecyclerViewClickListenerCalendar itemListener,
              RecyclerViewClickListenerStopButton stopButtonListener){
        this.events = events;
        this.context = context;
        filterList = events;
        mOnClickListener = itemListener;
        mOnClickListenerStop = stopButtonListener;
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return events != null ? events.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public Filter getFilter() {
        if(filter == null) {
            filter = new CustomFilter(filterList, this);
        }

        return filter;
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view: 0 is an event card, 1 is a section header
        View view = null;
        EventViewHolder viewHolder = null;
        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cardview, parent, false);
            viewHolder = new EventViewHolder(view, viewType);
        }
        else if(viewType == 1){
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sectionview, parent, false);
            viewHolder = new EventViewHolder(view, viewType);
        }
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // isSection doubles as the view type, so it must be 0 or 1 for onCreateViewHolder to build
        // a holder.
        return events.get(position).isSection;
    }

    private int lastPosition = -1;
    @Override
    public void onBindViewHolder(final EventViewHolder holder, int position) {
        // Switches on the holder's own view type, which matches getItemViewType for the position
        // being bound.
        switch (holder.getItemViewType()) {
            case 0:
                holder.title.setText(events.get(position).title);
                holder.notes.setText(events.get(position).notes);
                holder.tag.setSelected(true);
                holder.timeText.setText(sdf_time.format(events.get(position).date));

                SpannableString str = new SpannableString(sdf_date.format(events.get(position).date));
                // sdf_date gives text such as "05 Mar". The span over characters 0 to 2 draws the
                // day "05" at 1.5 times the size.
                str.setSpan(new RelativeSizeSpan(1.5f), 0, 2, 0); // set size
                holder.dateText.setText(str);

                // Holders are recycled, so both branches set the stop button and the animation; a
                // card reused for a finished event would otherwise keep pulsing.
                if (events.get(position).isOngoing != null && events.get(position).isOngoing.booleanValue() == true) {
                        holder.stopButton.setVisibility(View.VISIBLE);

                        Animation anim = AnimationUtils.loadAnimation(context, R.anim.pulse);
                        // Transient state stops RecyclerView from recycling this view while the
                        // pulse runs. It is cleared when the animation ends.
                        holder.tag.setHasTransientState(true);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                holder.tag.setHasTransientState(false);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        holder.tag.setAnimation(anim);
                        holder.tag.getAnimation().start();
                }
                else{
                    holder.stopButton.setVisibility(View.GONE);
                    holder.tag.clearAnimation();
                }

                 // Unit type 1 shows the bare quantity. Type 2 appends placeholder 2 from
                 // FragmentCalendar, and any other type appends the event's own unit name.
                 if(FragmentCalendar.getUnitType(events.get(position).unit) == 1) {
                        holder.quantityText.setText(FragmentCalendar.encodeQuantity(events.get(position).quantity, events.get(position).unit));
                    }
                    else if(FragmentCalendar.getUnitType(events.get(position).unit) == 2){
                        SpannableString quantityWithUnit = new SpannableString(FragmentCalendar.encodeQuantity(events.get(position).quantity, events.get(position).unit)    + " "+FragmentCalendar.eventTypesPlaceHolders[2] );
                        // The span runs from just after the first space to the end, drawing the
                        // unit at 70% size. If the quantity text were "12" and the unit "km", it
                        // would cover "km" in "12 km".
                        quantityWithUnit.setSpan(new RelativeSizeSpan(0.7f), quantityWithUnit.toString().indexOf(" ") + 1, quantityWithUnit.length(), 0);
                        holder.quantityText.setText(quantityWithUnit);
                    }
                    else { //otherwise add the name of the unit
                        SpannableString quantityWithUnit = new SpannableString(FragmentCalendar.encodeQuantity(events.get(position).quantity, events.get(position).unit)    + " "+events.get(position).unit);
                        quantityWithUnit.setSpan(new RelativeSizeSpan(0.7f), quantityWithUnit.toString().indexOf(" ") + 1, quantityWithUnit.length(), 0);
                        holder.quantityText.setText(quantityWithUnit);
                    }



                // Empty notes collapse the notes view. Otherwise it is made visible again, since a
                // recycled card may have had it hidden.
                if(events.get(position).notes.compareTo("")==0)
                    holder.notes.setVisibility(View.GONE); //collapse the notes text view
                else
                    holder.notes.setVisibility(View.VISIBLE);
                holder.dateText.setAllCaps(true);

                    // Categories 0 to 5 pick the matching tag and quantity background drawables.
                    // Any other value sets neither, leaving whatever the recycled holder last
                    // showed.
                    if (events.get(position).category == 0) {
                        holder.tag.setImageResource(R.drawable.item_tag0);
                        holder.quantityText.setBackgroundResource(R.drawable.card_quantity_bg0);
                    } else if (events.get(position).category == 1) {
                        holder.tag.setImageResource(R.drawable.item_tag1);
                        holder.quantityText.setBackgroundResource(R.drawable.card_quantity_bg1);
                    } else if (events.get(position).category == 2) {
                        holder.tag.setImageResource(R.drawable.item_tag2);
                        holder.quantityText.setBackgroundResource(R.drawable.card_quantity_bg2);
                    } else if (events.get(position).category == 3) {
                        holder.tag.setImageResource(R.drawable.item_tag3);
                        holder.quantityText.setBackgroundResource(R.drawable.card_quantity_bg3);
                    } else if (events.get(position).category == 4) {
                        holder.tag.setImageResource(R.drawable.item_tag4);
                        holder.quantityText.setBackgroundResource(R.drawable.card_quantity_bg4);
                    } else if (events.get(position).category == 5) {
                        holder.tag.setImageResource(R.drawable.item_tag5);
                        holder.quantityText.setBackgroundResource(R.drawable.card_quantity_bg5);
                    }

                break;
            case 1:
                // Header holders bind dateText to the section_title view, so the plain date goes
                // there.
                holder.dateText.setText(sdf_date.format(events.get(position).date));
                break;
        }
    }

    @Override
    public String getSectionTitle(int position) {
        // Called by the fast-scroll library for its bubble label; it uses the same day-month
        // format for cards and headers.
        return sdf_date.format(events.get(position).date);
    }

    /**
     * Holds the views of a card or a header. Header holders leave every field except dateText null
     * and get no click handling.
     */
    public static class EventViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CardView cv;
        TextView title;
        TextView dateText;
        TextView timeText;
        TextView quantityText;
        TextView notes;
        ImageButton tag;
        ImageButton stopButton;

        EventViewHolder(View itemView, int viewType) {
            super(itemView);

            if(viewType == 0) {
                cv = itemView.findViewById(R.id.cv);
                title = itemView.findViewById(R.id.title);
                notes = itemView.findViewById(R.id.notes);
                quantityText = itemView.findViewById(R.id.quantity);
                tag = itemView.findViewById(R.id.tag);
                dateText = itemView.findViewById(R.id.day_text_view);
                timeText = itemView.findViewById(R.id.hour_text_view);
                stopButton = itemView.findViewById(R.id.stop_button);

                itemView.setOnClickListener(this);
                // The tags let onClick tell a tap on the card from a tap on its stop button, since
                // one listener serves both.
                itemView.setTag("item_view");
                stopButton.setOnClickListener(this);
                stopButton.setTag("stop_button");

            }
            else if(viewType == 1){
                dateText = itemView.findViewById(R.id.section_title);
            }
        }

        @Override
        public void onClick(View v) {
            // getLayoutPosition gives the position as currently laid out, and the listener
            // resolves it against the static filterList.
            if(v.getTag().toString().compareTo("item_view")==0)
                mOnClickListener.recyclerViewListClickedEventCard(v, this.getLayoutPosition(), RVAdapter.filterList);
            else
                mOnClickListenerStop.recyclerViewListClickedStopButton(v, this.getLayoutPosition(), RVAdapter.filterList);
        }
    }
}
