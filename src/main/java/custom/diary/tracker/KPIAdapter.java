package custom.diary.tracker;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Tiles of the KPI strip: type, item and value with unit, in the colour of the item's category.
 * The entry whose description is the add_new string is the "add" tile.
 */
public class KPIAdapter extends RecyclerView.Adapter<KPIAdapter.KPIViewHolder> {

    ArrayList<KPI> kpis;
    Context context;
    /**
     * Static, so the newest adapter's listener is used by every view holder, including those made
     * by earlier adapters.
     */
    private static RecyclerViewClickListenerKPI mOnClickListener;

    /**
     * The colours are resolved once per adapter, not on every bind.
     */
    private final int[] colorArrayA;

    /**
     * The list is kept by reference: the fragment changes it and then notifies. n is taken as the
     * callers pass it (always 0) and changes nothing.
     */
    KPIAdapter(ArrayList<KPI> list, Context context, RecyclerViewClickListenerKPI listener, int n) {
        this.kpis = list;
        this.context = context;
        mOnClickListener = listener;
        // There is one colour per category, 0 to 5. A category outside that range throws
        // ArrayIndexOutOfBoundsException when its tile is bound.
        colorArrayA = new int[]{
                ContextCompat.getColor(context,R.color.c0A),
                ContextCompat.getColor(context,R.color.c1A),
                ContextCompat.getColor(context,R.color.c2A),
                ContextCompat.getColor(context,R.color.c3A),
                ContextCompat.getColor(context,R.color.c4A),
                ContextCompat.getColor(context,R.color.c5A) };
    }

    @Override
    public KPIViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because the RecyclerView attaches the card itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.kpi_card, viewGroup, false);
        return new KPIViewHolder(view);
    }

    @Override
    public void onBindViewHolder(KPIViewHolder viewHolder, int i) {
        KPI kpi = kpis.get(i);

        viewHolder.description.setText(kpi.description);
        // Both branches set the tag and the visibilities, since recycled tiles may come from
        // either kind.
        if (kpi.description.compareTo(context.getString(R.string.add_new)) == 0) {
            viewHolder.cv.setTag("NEW");
            viewHolder.title.setVisibility(View.INVISIBLE);
            viewHolder.value.setVisibility(View.INVISIBLE);
            viewHolder.deleteButton.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.cv.setTag("EDIT");
            viewHolder.title.setText(kpi.title);
            // unit is empty for dates, timers and "time since" values
            if (kpi.unit == null || kpi.unit.isEmpty())
                viewHolder.value.setText(kpi.value);
            else viewHolder.value.setText(kpi.value + " " + kpi.unit);
            viewHolder.title.setTextColor(colorArrayA[kpi.category]);
            viewHolder.value.setTextColor(colorArrayA[kpi.category]);
            viewHolder.title.setVisibility(View.VISIBLE);
            viewHolder.value.setVisibility(View.VISIBLE);
            viewHolder.deleteButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return kpis.size();
    }


    /**
     * This is a static class, so holders keep no reference to their adapter; they reach the
     * listener only through the static field.
     */
    public static class KPIViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        CardView cv;
        TextView description;
        TextView title;
        TextView value;
        ImageButton deleteButton;

        KPIViewHolder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.cv);
            description = itemView.findViewById(R.id.description);
            title = itemView.findViewById(R.id.title);
            value = itemView.findViewById(R.id.value);
            deleteButton = itemView.findViewById(R.id.delete_button);

            // The card's tag, "NEW" or "EDIT", is set when it is bound.
            deleteButton.setTag("DELETE");

            cv.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            //Inform the listener of the clicked tile
            mOnClickListener.recyclerViewListClickedKPI(v, this.getLayoutPosition());
        }
    }
}
