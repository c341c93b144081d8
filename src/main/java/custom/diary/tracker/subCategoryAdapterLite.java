/*
 * Shows subcategory names as compact cards for one category, using the lite card layout, which has
 * no edit or delete buttons. As in the full variant, a category index from 0 to 5 picks the tag
 * and strip drawables, and the category's row of the visibility matrix sets whether the tag button
 * is selected. Every clickable view, the tag button included, is tagged "ADD", so any tap on a
 * card reaches the shared static listener as the same action, together with the holder's layout
 * position. The "add new" entry hides only the tag button.
 */
package custom.diary.tracker;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class subCategoryAdapterLite extends RecyclerView.Adapter<subCategoryAdapterLite.subCategoryViewHolder> {

    public static ArrayList filterList;
    ArrayList<String> subCategories;
    Context context;
    /**
     * Static, so the most recently built adapter's listener receives clicks from all holders of
     * this class.
     */
    private static RecyclerViewClickListenerSubCategory mOnClickListener;
    private int category;
    private Boolean[][] visibilityMatrix;


    subCategoryAdapterLite(ArrayList<String> data, Context c, RecyclerViewClickListenerSubCategory listener, int cat, Boolean[][] visMatrix) {
        subCategories = data;
        context = c;
        mOnClickListener = listener;
        category = cat;
        visibilityMatrix = visMatrix;
    }

    @Override
    public subCategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.subcategory_card_lite, viewGroup, false);
        return new subCategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(subCategoryViewHolder viewHolder, int i) {


        viewHolder.title.setText(subCategories.get(i));
        // Positions past the end of the category's row are skipped; this guards against an
        // out-of-bounds index when the list holds more items than the row.
        if (i < visibilityMatrix[category].length) {
            viewHolder.tag.setSelected(visibilityMatrix[category][i]);
        }
        // Any other category value leaves the drawables as they were before this bind.
        if (category == 0) {
            viewHolder.tag.setImageResource(R.drawable.item_tag0);
            viewHolder.buttonsLayout.setBackgroundResource(R.drawable.card_quantity_bg0);
        } else if (category == 1) {
            viewHolder.tag.setImageResource(R.drawable.item_tag1);
            viewHolder.buttonsLayout.setBackgroundResource(R.drawable.card_quantity_bg1);
        } else if (category == 2) {
            viewHolder.tag.setImageResource(R.drawable.item_tag2);
            viewHolder.buttonsLayout.setBackgroundResource(R.drawable.card_quantity_bg2);
        } else if (category == 3) {
            viewHolder.tag.setImageResource(R.drawable.item_tag3);
            viewHolder.buttonsLayout.setBackgroundResource(R.drawable.card_quantity_bg3);
        } else if (category == 4) {
            viewHolder.tag.setImageResource(R.drawable.item_tag4);
            viewHolder.buttonsLayout.setBackgroundResource(R.drawable.card_quantity_bg4);
        } else if (category == 5) {
            viewHolder.tag.setImageResource(R.drawable.item_tag5);
            viewHolder.buttonsLayout.setBackgroundResource(R.drawable.card_quantity_bg5);
        }

        // Visibility is set in both branches because a recycled holder may last have shown the add
        // entry.
        if (viewHolder.title.getText().toString().compareTo(context.getString(R.string.add_new)) == 0) {
            viewHolder.tag.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.tag.setVisibility(View.VISIBLE);
        }


    }

    @Override
    public int getItemCount() {
        return subCategories.size();
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }


    public static class subCategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        CardView cv;
        TextView title;
        ImageButton tag;
        ImageButton plusButton;
        LinearLayout buttonsLayout;


        subCategoryViewHolder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.cv);
            title = itemView.findViewById(R.id.title);
            tag = itemView.findViewById(R.id.tag);
            buttonsLayout = itemView.findViewById(R.id.buttons_layout);

            // Unlike the full card, the tag button here carries "ADD" rather than "FILTER", so a
            // tap on it is reported as the same action as a tap on the card.
            cv.setTag("ADD");
            title.setTag("ADD");
            tag.setTag("ADD");
            buttonsLayout.setTag("ADD");


            //attach a click listener to the card and its controls
            cv.setOnClickListener(this);
            title.setOnClickListener(this);
            tag.setOnClickListener(this);
            buttonsLayout.setOnClickListener(this);
        }


        /**
         * The clicked view and its current layout position go to the static listener.
         */
        @Override
        public void onClick(View v) {

            //Inform the listener of the clicked list item
            mOnClickListener.recyclerViewListClickedSubCategory(v, this.getLayoutPosition());
        }
    }
}
