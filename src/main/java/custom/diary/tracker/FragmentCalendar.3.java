package custom.diary.tracker;

import android.animation.LayoutTransition;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentCalendar extends Fragment implements RecyclerViewClickListenerCalendar,RecyclerViewClickListenerStopButton, RecyclerViewClickListenerSubCategory,
        RecyclerViewClickListenerFeature, OnBackPressed,RecyclerViewClickListenerKPI {

    private View fragmentView;
    private ArrayList<Event> events;

    SimpleDateFormat sdf_date = new SimpleDateFormat("dd MMM");

    private int numberOfCategories = 6;
    private String itemsMatrix [][] = new String[numberOfCategories][];
    private String unitMatrix [][] = new String[numberOfCategories][];
    private String categoryMatrix [] = new String[numberOfCategories];
    private Boolean isSummableMatrix [][] = new Boolean[numberOfCategories][];
    private ArrayList<Event> ongoingEvents = new ArrayList<Event>();

    private RVAdapter adapter;
    private static Context context;


    private Animation categoryTitleIN, categoryTitleOUT;
    private  Event currentEvent;
    public static int[] itemCheck = new int[2];

    public static String[] eventTypesPlaceHolders;

    private KPI computeKPI (String title, int support, String supTitle) {
        KPI calc = new KPI(title, support, supTitle,"","");
        String kpiString = "";
        String unit="";

        int supTitleIndex= getCurrentTitleIndex(support,supTitle);

        if(title.compareTo(getString(R.string.current_serie_kpi))==0) {
            //CurrentSerie
            unit=getString(R.string.days);
            Boolean cycle = true;
            // Starts one day past today because the loop decrements before its first check. A day
            // counts only if it holds at least one matching non-section event. Today is always
            // allowed through even when empty, so a series that has not yet been logged today is
            // not broken.
            int serialnumber = FragmentStats.getSerialNumber(Calendar.getInstance().getTime()) + 1;
            int count = 0;
            while (cycle) {
                cycle = false;
                serialnumber--;
                for (Event event : events) {
                    if (event.isSection == 0)
                        if (FragmentStats.getSerialNumber(event.getDate()) == serialnumber)
                            if (event.category == support)
                                if (event.title.compareTo(supTitle) == 0) {
                                    cycle = true;
                                }

                }
                if (cycle) count++;
                // Keeps the loop alive on today's serial number regardless of matches. From
                // yesterday backwards, the first day without a matching event ends the count.
                if (FragmentStats.getSerialNumber(Calendar.getInstance().getTime()) == serialnumber) {
                    cycle = true;
                }
            }
            kpiString=Integer.toString(count);

        } else

        if(title.compareTo(getString(R.string.maximum_kpi))==0) {
            // -9999 is a sentinel for no matching event, and the display shows "-" when it
            // survives. A real maximum equal to -9999 would also show "-".
            float max = -9999;
            //MAXIMUM
            for (Event event : events) {
                // The quantity comparison runs before the category and title checks. That is
                // cheaper but does not change the result, because all conditions must hold.
                if (event.isSection == 0)
                    if (event.quantity > max)
                        if (event.category == support)
                            if (event.title.compareTo(supTitle) == 0) {
                                max = event.quantity;
                            }
            }
            unit=interpretUnit(unitMatrix[support][supTitleIndex]);
            kpiString = (max != -9999) ? encodeQuantity(max,unitMatrix[support][supTitleIndex]).toString() : "-";
        } else
        if(title.compareTo(getString(R.string.minimum_kpi))==0) {
            //MINIMUM
            float min = 9999;
            for (Event event : events) {
                if (event.isSection == 0)
                    if (event.quantity < min)
                        if (event.category == support)
                            if (event.title.compareTo(supTitle) == 0) {
                                min = event.quantity;
                            }
            }
            unit=interpretUnit(unitMatrix[support][supTitleIndex]);
            kpiString = (min != 9999) ? encodeQuantity(min,unitMatrix[support][supTitleIndex]).toString() : "-";

        } else

        if(title.compareTo(getString(R.string.time_since_last_kpi))==0) {
            //TIME SINCE LAST
            Calendar c = Calendar.getInstance();
            // Sets a date 100 years back as the starting "latest" date. Matching events before it
            // are ignored, and if nothing newer is found the result stays "-".
            c.set(Calendar.YEAR, c.get(Calendar.YEAR) - 100);
            Date lastUseDate = c.getTime();
            for (Event event : events) {
                if (event.isSection == 0) {
                    if (event.date.after(lastUseDate))
                        if (event.category == support)
                            if (event.title.compareTo(supTitle) == 0) {
                                lastUseDate = event.date;
                            }
                }
            }
            // The elapsed time is whole seconds from the last matching event to now. For example,
            // an event 90 minutes ago gives 5400. The cast to int limits the span to about 68
            // years.
            kpiString = lastUseDate.after(c.getTime()) ? encodeQuantity((int)((Calendar.getInstance().getTimeInMillis() - lastUseDate.getTime())/1000),setUnitType(1),false).toString() : "-";

        } else

        if(title.compareTo(getString(R.string.total_kpi))==0) {
            //TOTAL
            float cumul = 0;
            for (Event event : events) {
                if (event.isSection == 0) {
                    if (event.category == support)
                        if (event.title.compareTo(supTitle) == 0) {
                            cumul += event.quantity;
                        }
                }

            }
            kpiString = encodeQuantity(cumul,unitMatrix[support][supTitleIndex]).toString();
            unit=interpretUnit(unitMatrix[support][supTitleIndex]);

        } else
        if(title.compareTo(getString(R.string.total_last_7_kpi))==0) {
            //TOTAL LAST 7
            float cumul = 0;
            for (Event event : events) {
                if (event.isSection == 0)
                    if ((FragmentStats.getSerialNumber(Calendar.getInstance().getTime()) - FragmentStats.getSerialNumber(event.date)) <= 7)
                        if (event.category == support)
                            if (event.title.compareTo(supTitle) == 0) {
                                cumul+=event.quantity;
                            }
            }
            kpiString = encodeQuantity(cumul,unitMatrix[support][supTitleIndex]).toString();
            unit=interpretUnit(unitMatrix[support][supTitleIndex]);


        }else
        if(title.compareTo(getString(R.string.total_last_30_kpi))==0) {
            //TOTAL LAST 30
            float cumul = 0;
            for (Event event : events) {
                if (event.isSection == 0)
                    if ((FragmentStats.getSerialNumber(Calendar.getInstance().getTime()) - FragmentStats.getSerialNumber(event.date)) <= 30)
                        if (event.category == support)
                            if (event.title.compareTo(supTitle) == 0) {
                                cumul+=event.quantity;
                            }
            }
            kpiString = encodeQuantity(cumul,unitMatrix[support][supTitleIndex]).toString();
            unit=interpretUnit(unitMatrix[support][supTitleIndex]);

        }else

        if(title.compareTo(getString(R.string.avg_kpi))==0) {
            //AVERAGE
            float cumul = 0; int count = 0;
            for (Event event : events) {
                if (event.isSection == 0) {
                    if (event.category == support)
                        if (event.title.compareTo(supTitle) == 0) {
                            cumul+=event.quantity; count++;
                        }
                }

            }
            // With no matching events, count is 0 and 0f/0 produces NaN rather than throwing. That
            // NaN goes straight to encodeQuantity.
            kpiString = encodeQuantity(cumul/count,unitMatrix[support][supTitleIndex]).toString();
            unit=interpretUnit(unitMatrix[support][supTitleIndex]);

        } else
        if(title.compareTo(getString(R.string.avg_last_7_kpi))==0) {
            //AVERAGE LAST 7
            float cumul = 0; int count = 0;
            for (Event event : events) {
                if (event.isSection == 0)
                    if ((FragmentStats.getSerialNumber(Calendar.getInstance().getTime()) - FragmentStats.getSerialNumber(event.date)) <= 7)
                        if (event.category == support)
                            if (event.title.compareTo(supTitle) == 0) {
                                cumul+=event.quantity; count++;
                            }
            }
            kpiString = encodeQuantity(cumul/count,unitMatrix[support][supTitleIndex]).toString();
            unit=interpretUnit(unitMatrix[support][supTitleIndex]);

        } else
        if(title.compareTo(getString(R.string.avg_last_30_kpi))==0) {
            //AVERAGE LAST 30
            float cumul = 0; int count = 0;
            for (Event event : events) {
                if (event.isSection == 0)
                    if ((FragmentStats.getSerialNumber(Calendar.getInstance().getTime()) - FragmentStats.getSerialNumber(event.date)) <= 30)
                        if (event.category == support)
                            if (event.title.compareTo(supTitle) == 0) {
                                cumul+=event.quantity; count++;
                            }
            }
            // Same zero-count case as the other averages. An empty 30-day window yields NaN.
            kpiString = encodeQuantity(cumul/count,unitMatrix[support][supTitleIndex]).toString();
            unit=interpretUnit(unitMatrix[support][supTitleIndex]);

        } else
        if(title.compareTo(getString(R.string.last_entry_kpi))==0) {
            //LAST ENTRY
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, c.get(Calendar.YEAR) -100);
            Date entry = c.getTime();
            for (Event event : events) {
                if (event.isSection == 0) {
                    if (event.date.after(entry))
                        if (event.category == support)
                            if (event.title.compareTo(supTitle) == 0) {
                                entry = event.date;
                            }
                }
            }
            // Shows only the day and month of the latest matching entry, upper-cased, for example
            // "05 MAR". The year is not shown.
            kpiString = entry.after(c.getTime()) ?  sdf_date.format(entry).toUpperCase() : "-";

        }
        calc.value=kpiString;
        // A unit equal to the second placeholder type is shown as no unit at all.
        if(unit.compareTo(eventTypesPlaceHolders[1])==0){
            unit= "";}
        calc.unit=unit;
        return calc;
    }

    public void updateRecyclerviewTimers(){
        adapter.notifyDataSetChanged();
    }

    public static Timer timeTimer;
    private static Timer timeTimerKPI;

    /**
     * Ticks every second after a one-second delay. Each ongoing event's quantity becomes the
     * seconds elapsed since its ongoingStartDate, and the work runs on the UI thread because it
     * touches the adapter. The tick is skipped while the fragment has no activity.
     */
    private void startTimer(){
        // A second call replaces the static reference without cancelling the earlier Timer. Call
        // stopTimers first so only one timer is running.
        timeTimer = new Timer();
        timeTimer.schedule(new TimerTask(){
            @Override
            public void run(){
                if(getActivity()!=null)
                getActivity().runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        Date nowDate = Calendar.getInstance().getTime();
                        for(int i=0; i<events.size(); i++){
                            // contains relies on Event equality, so the ongoing list must hold the
                            // same or equal objects as events. loadOngoingEvents ensures this by
                            // adding any missing ones.
                            if(ongoingEvents.contains(events.get(i))){
                                events.get(i).quantity =
                                        (nowDate.getTime() - events.get(i).ongoingStartDate.getTime()) / 1000;
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
            }
        }, 1000, 1000);

    }

    private void startTimerKPI(){
        timeTimerKPI = new Timer();
        // KPIs refresh every 10 seconds after a one-second delay.
        timeTimerKPI.schedule(new TimerTask(){
            @Override
            public void run(){
                if(getActivity()!=null)
                getActivity().runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        updateKPIs();
                    }});
            }
        }, 1000, 10000);

    }

    /**
     * Static so it can be called without a fragment instance. Nulling the fields lets the start
     * methods be called again.
     */
    public static void stopTimers(){
        if(timeTimer!=null)
            timeTimer.cancel();
        timeTimer=null;
        if(timeTimerKPI!=null)
            timeTimerKPI.cancel();
        timeTimerKPI=null;
    }


    /**
     * Order matters here. The event is marked ongoing and stamped before being persisted, so a
     * reload restores it with its start time.
     */
    public void  startEventTimer(Event newEvent){
        ongoingEvents.add(newEvent);
        newEvent.isOngoing = true;
        newEvent.ongoingStartDate=Calendar.getInstance().getTime();

        adapter.notifyDataSetChanged();
        updateOngoingEvents();

        createTimerNotification(newEvent);
    }

    private void createTimerNotification(Event event){
        // The notification id comes from category plus title hash, so the same item always maps to
        // the same notification. Two different items can still collide. removeNotification must
        // compute the id the same way.
        int notification_ID = event.category+ event.title.hashCode();
        String my_channel_id = "my_channel_01";
        CharSequence my_channel_name = getString(R.string.ongoing_timer_channel);
        NotificationChannel notificationChannel = null;

        // On API 26 and above a notification without a registered channel is not shown. The
        // channel is created just before notify.
        if(Build.VERSION.SDK_INT>=26) {
            // notifications must be associated to a channel
            int importance = NotificationManager.IMPORTANCE_HIGH;
            notificationChannel = new NotificationChannel(my_channel_id, my_channel_name, importance);
        }

        Intent contentIntent = new Intent(context, MainActivity.class);

        contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(contentIntent);

        // FLAG_UPDATE_CURRENT with request code 0 means every timer notification shares one
        // PendingIntent. The latest call refreshes its extras.
        PendingIntent pendingContentIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);

        Notification noti=null;
        if (Build.VERSION.SDK_INT >= 26) {
            noti = new Notification.Builder(getContext())
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.ongoing_timer_descr) + " " + event.title)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setChannelId(my_channel_id)
                    .setContentIntent(pendingContentIntent)
                    .setOngoing(true)
                    .build();
        } else {
            noti = new Notification.Builder(getContext())
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.ongoing_timer_descr) + " " + event.title)
                    .setOngoing(true)
                    .setContentIntent(pendingContentIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .build();

        }
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT>=26) mNotifyMgr.createNotificationChannel(notificationChannel);
        mNotifyMgr.notify(notification_ID, noti);
    }

    /**
     * The notification is removed and the files are updated even when the event was not in the
     * ongoing list.
     */
    public void stopEventTimer(Event oldEvent){
        if(ongoingEvents.contains(oldEvent)){
            ongoingEvents.remove(oldEvent);
            oldEvent.isOngoing  = false;
            adapter.notifyDataSetChanged();
            updateOngoingEvents();
        }
        removeNotification(oldEvent);
        currentEvent = null;
        updateFilesAfterAddingEvent(oldEvent.category, oldEvent.title, oldEvent.unit,0,"","");

    }

    private void removeNotification(Event event){
        int notification_ID = event.category+event.title.hashCode();
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getActiveNotifications requires API 23 or higher.
        StatusBarNotification[] barmessages = mNotifyMgr.getActiveNotifications();
        int currentNotification = -1;
        for(int i = 0; i<barmessages.length; i++){
            if(barmessages[i].getId()==notification_ID){
                currentNotification=i;
            }
        }
        if(currentNotification!=-1)
            mNotifyMgr.cancel(barmessages[currentNotification].getId());
        else // otherwise cancel the notification of every known item
        {
            // When no notification matches the event's id, every known item's id is tried so that
            // a leftover timer notification is still cleared.
            for (int k=0; k<numberOfCategories; k++) {
                for (int j = 0; j < this.itemsMatrix[k].length; j++)
                {
                    // Must match the id formula used in createTimerNotification. The itemsMatrix
                    // rows must be filled, or this throws a NullPointerException.
                    int notification_IDLast = k + this.itemsMatrix[k][j].hashCode();
                    int indexNot = -1;
                    for (int i = 0; i < barmessages.length; i++) {
                        if (barmessages[i].getId() == notification_IDLast) {
                            indexNot = i;
                        }
                    }
                    if (indexNot != -1)
                        mNotifyMgr.cancel(barmessages[indexNot].getId());
                }
            }

        }
    }

    public void updateOngoingEvents(){
        MainActivity.saveObject(getContext(), ongoingEvents, "ongoing_events");
    }

    public void loadOngoingEvents(){
        // Ongoing events are reloaded from storage and then merged into events. Without the merge,
        // the timer could never find them, and a restored timer would not tick.
        ongoingEvents = new ArrayList<Event>();
        Type empListType = new TypeToken<List<Event>>(){}.getType();
        ongoingEvents = (ArrayList<Event>)MainActivity.loadObject(getContext(),empListType, "ongoing_events");
        if(ongoingEvents==null) ongoingEvents = new ArrayList<Event>();

        if(ongoingEvents != null)
            if(ongoingEvents.size()>0){
                for(int i= 0; i<ongoingEvents.size(); i++){
                    ongoingEvents.get(i).isOngoing=true;
                    if(!events.contains(ongoingEvents.get(i))){
                        events.add(ongoingEvents.get(i));

                    }
                }
                adapter.notifyDataSetChanged();
            }
    }

    private void updateItemCheckAndKPIs(){
        // Records the identity and content hashes of the current data, for comparison elsewhere to
        // detect changes. The matrix hashes are array identity hashes, not content hashes.
        itemCheck[0] = events.hashCode();
        itemCheck[1] =  itemsMatrix.hashCode()+ categoryMatrix.hashCode() +
                isSummableMatrix.hashCode() + unitMatrix.hashCode();

        updateKPIs();
    }

    private void setupAnimations(){
        // Animating CHANGING layout transitions needs API 16 or higher. Both layouts must declare
        // animateLayoutChanges, or getLayoutTransition returns null.
        if(Build.VERSION.SDK_INT>=16){
            ViewGroup category_cards_ll = (ViewGroup) fragmentView.findViewById(R.id.category_cards_ll);
            LayoutTransition layoutTransition = category_cards_ll.getLayoutTransition();
            layoutTransition.enableTransitionType(LayoutTransition.CHANGING);

            ViewGroup category_layout = (ViewGroup) fragmentView.findViewById(R.id.category_layout);
            layoutTransition = category_layout.getLayoutTransition();
            layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
        }

        categoryTitleIN = AnimationUtils.loadAnimation(getContext(), R.anim.textview_appear_from_left);
        categoryTitleIN.reset();
        categoryTitleOUT = AnimationUtils.loadAnimation(getContext(),R.anim.textview_disappear_to_left);
        categoryTitleOUT.reset();
    }
}
