/*
 * Callback for a tapped event card, given its position and the adapter's list.
 */
package custom.diary.tracker;

import android.view.View;

import java.util.ArrayList;

public interface RecyclerViewClickListenerCalendar {
    public void recyclerViewListClickedEventCard(View v, int position, ArrayList<Event> filtered);
}
