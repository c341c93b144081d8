/*
 * Callback for a tapped stop button, given its card's position and the adapter's list.
 */
package custom.diary.tracker;

import android.view.View;

import java.util.ArrayList;

public interface RecyclerViewClickListenerStopButton {
    public void recyclerViewListClickedStopButton(View v, int position, ArrayList<Event> filtered);

}
