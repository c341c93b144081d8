package custom.diary.tracker;

import android.view.View;

/**
 * This is the general interface for the onClick listener for the different KPI tiles
 */

public interface RecyclerViewClickListenerKPI {
    /**
     * Passes the clicked KPI tile and its position.
     */
    public void recyclerViewListClickedKPI(View v, int position);
}
