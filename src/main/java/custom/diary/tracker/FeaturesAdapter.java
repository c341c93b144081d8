/*
 * Shows a feature list in a RecyclerView, one features_line row per title. In check mode each row
 * shows a checkbox tinted with the category colour. Otherwise each row shows a delete button. A
 * row whose title equals the add_new string becomes an add row with its own icon. Clicks on a
 * row's title, checkbox or button reach one listener with the row position. Tags ("<pos>_DELETE",
 * "CHECKED", "UNCHECKED", "ADD") set during binding let the listener tell the row's state apart.
 */
package custom.diary.tracker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

public class FeaturesAdapter extends RecyclerView.Adapter<FeaturesAdapter.subCategoryViewHolder> {

    ArrayList<String> featureTitles;
    ArrayList<Float> featureValues;
    Context context;
    /**
     * The field is static, so it belongs to the class. Constructing another FeaturesAdapter
     * replaces the listener for the holders of every instance.
     */
    private static RecyclerViewClickListenerFeature mOnClickListener;  // receives clicks on the rows through the 'RecyclerViewClickListenerFeature' interface
    /**
     * Indexes colorArrayA, so it must be 0 to 5 or binding throws ArrayIndexOutOfBoundsException.
     */
    private int category;

    /**
     * The six category colours are resolved once in the constructor rather than on every bind.
     */
    private final int[] colorArrayA;

    public static class subCategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView title;
        CheckBox checkBox;
        ImageButton button;

        subCategoryViewHolder(View itemView)
        {
            super(itemView);
            this.title = itemView.findViewById(R.id.title);
            this.checkBox = itemView.findViewById(R.id.checkbox);
            this.button = itemView.findViewById(R.id.button);

            // All three child views share this handler, so the listener tells them apart by the
            // view passed and its tag.
            this.title.setOnClickListener(this);
            this.checkBox.setOnClickListener(this);
            this.button.setOnClickListener(this);
        }

        @Override
        public void onClick (View v)
        {
            // getLayoutPosition is the position as currently laid out, which can lag the adapter's
            // data while updates are pending.
            mOnClickListener.recyclerViewListClickedFeature(v, getLayoutPosition());
        }
    }
    private Boolean showCheck;

    FeaturesAdapter(ArrayList<String> featureTitles, ArrayList<Float> featureValues, Context context, RecyclerViewClickListenerFeature itemClickListener, int category, Boolean showCheck) {
        this.featureTitles = featureTitles;
        this.featureValues = featureValues;
        this.context = context;
        mOnClickListener = itemClickListener; // store the click listener shared by all view holders
        this.category = category;
        this.showCheck = showCheck;
        colorArrayA = new int[]{
                ContextCompat.getColor(context,R.color.c0A),
                ContextCompat.getColor(context,R.color.c1A),
                ContextCompat.getColor(context,R.color.c2A),
                ContextCompat.getColor(context,R.color.c3A),
                ContextCompat.getColor(context,R.color.c4A),
                ContextCompat.getColor(context,R.color.c5A) };
    }

    @NonNull
    @Override
    public subCategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.features_line, parent, false);
        return new subCategoryViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull subCategoryViewHolder holder, int position) {
        if (featureTitles!=null)
        {
            holder.title.setText(featureTitles.get(position));
        }

        // Holders are recycled, so the icon is reset on each bind in case the row was last an add
        // row.
        holder.button.setImageResource(R.drawable.delete_grey_small);
        // Check mode hides the delete button. Delete mode hides the checkbox and tags all three
        // views with the position, so row 3 gets "3_DELETE".
        if (showCheck)
        {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.button.setVisibility(View.GONE);
        }
        else
        {
            holder.checkBox.setVisibility(View.GONE);
            holder.button.setVisibility(View.VISIBLE);
            holder.title.setTag(Integer.toString(position) + "_DELETE");
            holder.checkBox.setTag(Integer.toString(position) + "_DELETE");
            holder.button.setTag(Integer.toString(position) + "_DELETE");
        }



        // Checkbox color

        if (featureValues!=null)
        {
            // The add row is skipped here, so its value is never read or tinted.
            if (featureTitles.get(position).compareTo(context.getString(R.string.add_new)) != 0) {
                // Only a value exactly equal to 1.0 counts as checked, so 0 or 0.5 shows
                // unchecked.
                Boolean featureValue = (featureValues.get(position) == 1);
                holder.checkBox.setChecked(featureValue);
                holder.button.setImageResource(R.drawable.delete_grey_small);
                // ColorStateList takes the first state set that matches. The empty set matches
                // anything not checked.
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_checked}, // checked
                        new int[]{}  // unchecked
                };

                // Gives the category colour when checked and grey3 otherwise, in the same order as
                // states.
                int[] colors = new int[]{
                        colorArrayA[category],
                        ContextCompat.getColor(context, R.color.grey3)
                };

                CompoundButtonCompat.setButtonTintList(holder.checkBox, new ColorStateList(states, colors));

                // Whenever values are supplied, these tags overwrite the "_DELETE" tags set above,
                // even in delete mode.
                if (featureValue) {
                    holder.title.setTag("CHECKED");
                    holder.checkBox.setTag("CHECKED");
                    holder.button.setTag("CHECKED");
                } else {
                    holder.title.setTag("UNCHECKED");
                    holder.checkBox.setTag("UNCHECKED");
                    holder.button.setTag("CHECKED");
                }

            }
        }

        // This check runs last, so "ADD" overwrites any tag set earlier in this bind, and the
        // button gets the add icon.
        if (featureTitles.get(position).compareTo(context.getString(R.string.add_new)) == 0) {
            holder.button.setImageResource(R.drawable.add_small_features);
            holder.title.setTag("ADD");
            holder.checkBox.setTag("ADD");
            holder.button.setTag("ADD");
        }
    }

    @Override
    public int getItemCount() {
        // Null titles give zero rows, so onBindViewHolder is never called.
        if (featureTitles!=null)
        {
            return featureTitles.size();
        }
        else
        {
            return 0;
        }
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recycler){
        super.onAttachedToRecyclerView(recycler);
    }


}
