/*
 * Filters an RVAdapter's event list by a constraint string that packs keys, each made of a
 * category number followed by a title and wrapped in charSeparator. Matching events are kept,
 * along with every section header. Headers left with no events under them are then pruned. The
 * result replaces the adapter's list and is also kept in a static field for getFiltered.
 */
package custom.diary.tracker;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

public class CustomFilter extends Filter {
    public List<Event> filterList;
    public RVAdapter adapter;

    private String charSeparator = FragmentCalendar.charSeparator;
    public static ArrayList<Event> filteredList;
    public CustomFilter(ArrayList<Event> filterList, RVAdapter adapter) {
        this.adapter = adapter;
        this.filterList=filterList;
    }
    @SuppressWarnings("unchecked")
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();
        if (constraint != null && constraint.length() > 0) {
            ArrayList<Event> filteredEvents = new ArrayList<Event>();
            for (int x = 0; x < filterList.size(); x++) {
                // An event with category 2 and title "Run" matches only if the constraint contains
                // charSeparator + "2Run" + charSeparator.
                if (constraint.toString().contains(charSeparator + Integer.toString(filterList.get(x).category)+ filterList.get(x).title + charSeparator)) {
                    filteredEvents.add(filterList.get(x));
                }
                // Headers are added regardless of the constraint and pruned below.
                if (filterList.get(x).isSection == 1)
                {
                    filteredEvents.add(filterList.get(x));
                }
            }

            // Drop section headers that are directly followed by another header
            for (int i = filteredEvents.size() - 2; i >= 0; i-- ) {
                // Walking backward from the second-to-last item keeps indices valid after a
                // removal. A run of headers shrinks to its last one: [H1,H2,H3,E] becomes [H3,E].
                if (filteredEvents.get(i).isSection == 1 && filteredEvents.get(i + 1).isSection == 1)
                {
                    filteredEvents.remove(i);
                }
            }

            // A trailing header has no events after it, so it is removed too. The empty check
            // avoids index -1.
            if (!filteredEvents.isEmpty() && filteredEvents.get(filteredEvents.size() - 1).isSection == 1 )
            {
                filteredEvents.remove(filteredEvents.size() - 1);
            }
            results.count = filteredEvents.size();
            results.values = filteredEvents;
        }
        else
        {
            // A null or empty constraint returns the original list itself, not a copy.
            results.count = filterList.size();
            results.values = filterList;
        }
        // This field is static, so getFiltered returns the latest result from any instance.
        // performFiltering runs on Filter's worker thread.
        filteredList = (ArrayList<Event>) results.values;
        return results;
    }
    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // publishResults runs on the UI thread, so the adapter's list is swapped there before the
        // redraw is requested.
        adapter.events = (ArrayList<Event>) results.values;
        adapter.notifyDataSetChanged();
    }

    public static ArrayList<Event> getFiltered() {
        return filteredList;
    }
}
