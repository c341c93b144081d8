/*
 * Fills rows of best_correlations_line from DataModel pairs: the two names, each in its own
 * colour, and the absolute correlation centred between them. Each inflated row is tagged with a
 * ViewHolder that caches its three TextViews. getView then reuses recycled rows without looking
 * their children up again.
 */
package custom.diary.tracker;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomAdapter extends ArrayAdapter<DataModel> implements View.OnClickListener{

    /**
     * This is the same list object passed to ArrayAdapter, so getItem reads from it.
     */
    private ArrayList<DataModel> dataSet;
    Context mContext;

    // View lookup cache
    private static class ViewHolder {
        TextView text1;
        TextView text2;
        TextView textCenter;
    }

    public CustomAdapter(ArrayList<DataModel> data, Context context) {
        super(context, R.layout.best_correlations_line, data);
        this.dataSet = data;
        this.mContext=context;

    }

    @Override
    public void onClick(View v) {

        // Expects the clicked view's tag to be an Integer position. Any other tag type throws
        // ClassCastException.
        int position=(Integer) v.getTag();
        DataModel dataModel= getItem(position);


    }

    private int lastPosition = -1;

    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Get the data item for this position
        DataModel dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        // A null convertView means there is no recycled row, so one is inflated without attaching
        // it to the parent.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.best_correlations_line, parent, false);
            viewHolder.text1 = convertView.findViewById(R.id.text_left);
            viewHolder.text2 = convertView.findViewById(R.id.text_right);
            viewHolder.textCenter = convertView.findViewById(R.id.text_center);

            convertView.setTag(viewHolder);
        } else {
            // Every inflated row is tagged above, so a recycled row always carries its ViewHolder.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        lastPosition = position;

        viewHolder.text1.setText(dataModel.getname1());
        // Colours must be strings that Color.parseColor accepts, such as "#RRGGBB". Anything else
        // throws IllegalArgumentException.
        viewHolder.text1.setTextColor(Color.parseColor(dataModel.getColor1()));
        viewHolder.text2.setText(dataModel.getname2());
        viewHolder.text2.setTextColor(Color.parseColor(dataModel.getColor2()));
        // The sign is dropped and one decimal is kept, so -42.36 shows as "42.4 %". The default
        // locale picks the decimal separator, and a null correlation throws when unboxed.
        viewHolder.textCenter.setText(String.format("%.1f", Math.abs(dataModel.getcorrelation())) + " %");

        // Return the completed view to render on screen
        return convertView;
    }
}
