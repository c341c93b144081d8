package custom.diary.tracker;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter showing tag entries as coloured chips; the adapter itself is the click listener for
 * every chip row.
 */
public class myTagsAdapter extends RecyclerView.Adapter<myTagsAdapter.MyViewHolder> implements View.OnClickListener {

    /**
     * Marks where the displayed label starts: only the text after the last occurrence is shown on
     * the chip.
     */
    public static String charSeparator = "§";

    public interface ListItemClickListener {
        void onItemClick(int clickedItemIndex);
    }
    private ArrayList<String> mDataset;
    private final int[] colorArrayA;

    private Context context;
    /**
     * Receives every chip click; the adapter passes the tapped view through unchanged, with no
     * position.
     */
    private final RecyclerViewClickListenerExport mOnClickListener;

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        // each data item is just a string in this case
        public TextView mTextView;
        private TextView dataTextView;

        public MyViewHolder(RelativeLayout v) {
            super(v);
            mTextView = v.findViewById(R.id.title);
            dataTextView = v.findViewById(R.id.data_tv);
        }
    }

    // Constructor
    public myTagsAdapter(ArrayList<String> myDataset, Context ctx, RecyclerViewClickListenerExport listener) {
        mDataset = myDataset;
        context = ctx;
        // One resolved colour per tag index 0 to 5, read once from the context given here.
        colorArrayA = new int[] {
                ContextCompat.getColor(context, R.color.c0A),
                ContextCompat.getColor(context, R.color.c1A),
                ContextCompat.getColor(context, R.color.c2A),
                ContextCompat.getColor(context, R.color.c3A),
                ContextCompat.getColor(context, R.color.c4A),
                ContextCompat.getColor(context, R.color.c5A),
        };
        mOnClickListener = listener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public myTagsAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                         int viewType) {
        // create a new view

        RelativeLayout v = (RelativeLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.my_chip, parent, false);
        MyViewHolder vh = new MyViewHolder(v);

        // The same adapter instance listens on every row, so onClick cannot tell rows apart except
        // through the view it receives.
        v.setOnClickListener(this);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        String text = mDataset.get(position).substring(mDataset.get(position).lastIndexOf(charSeparator)+1);
        // Each entry must start with a number before the first "-"; a missing "-" makes indexOf
        // return -1 and substring throws, and a non-numeric prefix makes decode throw. For
        // "3-x§Work" the tag is 3 and the label "Work".
        final int tag = Integer.decode(mDataset.get(position).substring(0, mDataset.get(position).indexOf("-")));
        holder.mTextView.setText(text);

        // Tags outside 0 to 5 fall back to the tag0 background.
        switch (tag)
        {
            case 0:
                holder.mTextView.setBackgroundResource(R.drawable.tag0);
                break;
            case 1:
                holder.mTextView.setBackgroundResource(R.drawable.tag1);
                break;
            case 2:
                holder.mTextView.setBackgroundResource(R.drawable.tag2);
                break;
            case 3:
                holder.mTextView.setBackgroundResource(R.drawable.tag3);
                break;
            case 4:
                holder.mTextView.setBackgroundResource(R.drawable.tag4);
                break;
            case 5:
                holder.mTextView.setBackgroundResource(R.drawable.tag5);
                break;
            default:
                holder.mTextView.setBackgroundResource(R.drawable.tag0);
                break;
        }
        // The full raw entry, prefix and separator included, is kept in the hidden data view so
        // click handlers can recover it.
        holder.dataTextView.setText(mDataset.get(position));
    }

    @Override
    public void onClick(View view) {
        mOnClickListener.onClick(view);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
