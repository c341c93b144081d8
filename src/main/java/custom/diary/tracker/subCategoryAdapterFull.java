/*
 * Shows a list of subcategory names as cards for one category, chosen by an index from 0 to 5, and
 * colors the filter-tag button and the button strip to match that category. Each bind reads the
 * category's row of the visibility matrix to set whether the tag button is selected. The card,
 * title, plus, edit, delete and tag views all send clicks to one static listener, together with
 * the clicked view and the holder's layout position. Each of those views carries a string tag
 * naming its action, and that tag travels with the view. The entry whose text equals the "add new"
 * string hides the tag, edit and delete controls.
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

public class subCategoryAdapterFull extends RecyclerView.Adapter<subCategoryAdapterFull.subCategoryViewHolder> {

    public static ArrayList filterList;
    ArrayList<String> subCategories;
    Context context;
    /**
     * Static, so building any adapter of this class replaces the listener for every holder already
     * on screen, because holders call it through the class rather than through an adapter
     * instance.
     */
    private static RecyclerViewClickListenerSubCategory mOnClickListener;
    private int category;
    /**
     * Indexed first by category and then by item position; a true entry marks that item's tag
     * button as selected.
     */
    private Boolean[][] visibilityMatrix;


    subCategoryAdapterFull(ArrayList<String> data, Context c, RecyclerViewClickListenerSubCategory listener, int cat, Boolean[][] visMatrix) {
        subCategories = data;
        context = c;
        mOnClickListener = listener;
        category = cat;
        visibilityMatrix = visMatrix;
    }

    @Override
    public subCategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.subcategory_card_full, viewGroup, false);
        return new subCategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(subCategoryViewHolder viewHolder, int i) {


        viewHolder.title.setText(subCategories.get(i));
        // A row may be shorter than the list, for example a row of 3 with 4 items, so position 3
        // is skipped and the index never goes out of bounds.
        if (i < visibilityMatrix[category].length) {
            viewHolder.tag.setSelected(visibilityMatrix[category][i]);
        }
        // A category outside 0 to 5 sets no drawable, so the views keep whatever the layout or an
        // earlier bind gave them.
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

        // The add entry is found by comparing the displayed text with the localized string. Both
        // branches set visibility explicitly because holders are recycled, and a holder that once
        // showed the add entry would otherwise keep its controls hidden.
        if (viewHolder.title.getText().toString().compareTo(context.getString(R.string.add_new)) == 0) {
            viewHolder.tag.setVisibility(View.INVISIBLE);
            viewHolder.deleteButton.setVisibility(View.INVISIBLE);
            viewHolder.editButton.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.tag.setVisibility(View.VISIBLE);
            viewHolder.deleteButton.setVisibility(View.VISIBLE);
            viewHolder.editButton.setVisibility(View.VISIBLE);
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
        ImageButton editButton;
        ImageButton deleteButton;
        LinearLayout buttonsLayout;


        subCategoryViewHolder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.cv);
            title = itemView.findViewById(R.id.title);
            tag = itemView.findViewById(R.id.tag);
            plusButton = itemView.findViewById(R.id.plus_button);
            editButton = itemView.findViewById(R.id.edit_button);
            deleteButton = itemView.findViewById(R.id.delete_button);
            buttonsLayout = itemView.findViewById(R.id.buttons_layout);

            // Card, title and plus share the "ADD" tag, so a tap on any of them is reported the
            // same way; delete, edit and the filter tag each get their own.
            cv.setTag("ADD");
            title.setTag("ADD");
            plusButton.setTag("ADD");
            deleteButton.setTag("DELETE");
            editButton.setTag("EDIT");
            tag.setTag("FILTER");


            //attach a click listener to the card and its controls
            cv.setOnClickListener(this);
            title.setOnClickListener(this);
            plusButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
            editButton.setOnClickListener(this);
            tag.setOnClickListener(this);
        }


        /**
         * Layout position is the index as currently drawn, and it is passed to the listener along
         * with the clicked view.
         */
        @Override
        public void onClick(View v) {

            //Inform the listener of the clicked list item
            mOnClickListener.recyclerViewListClickedSubCategory(v, this.getLayoutPosition());
        }
    }
}
