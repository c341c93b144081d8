package custom.diary.tracker;

import android.view.View;

/**
 * This is the general interface for the onClick listener for the different feature tiles
 */

public interface RecyclerViewClickListenerFeature {
    /**
     * Passes the clicked tile view and its position in the list.
     */
    public void recyclerViewListClickedFeature(View v, int position);
}
