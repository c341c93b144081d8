package custom.diary.tracker;

import android.view.View;

/**
 * This is the general interface for the onClick listener for the different subcategory items
 */

public interface RecyclerViewClickListenerSubCategory {
    /**
     * Passes the clicked subcategory view and its position.
     */
    public void recyclerViewListClickedSubCategory(View v, int position);
}
