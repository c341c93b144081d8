package custom.diary.tracker;

import android.view.View;

/**
 * This is the general interface for the onClick listener used for exporting
 */

public interface RecyclerViewClickListenerExport {
    /**
     * Receives the view that was clicked for an export action.
     */
    public void onClick(View v);
}
