/*
 * Schedules the daily reminder alarm, both after the device finishes booting and whenever setAlarm
 * is called directly. setAlarm finds the next occurrence of the saved hour and minute. It then
 * sets a repeating RTC_WAKEUP alarm that delivers a broadcast to AlarmReceiver once a day.
 */
package custom.diary.tracker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Objects;

public class DeviceBootReceiver extends BroadcastReceiver {

    /**
     * These give 22:00 when no hour or minute has been saved.
     */
    static int defHour = 22;
    static int defMin = 0;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Objects.equals tolerates a null action, which simply does nothing.
        if(Objects.equals(intent.getAction(), "android.intent.action.BOOT_COMPLETED"))
        {
            setAlarm(context);
        }
    }

    /**
     * Schedules the daily reminder at the saved time; FragmentSettings calls it after a save too.
     */
    public static void setAlarm(Context context)
    {
        // The request code and intent are the same on every call. Setting an alarm with an equal
        // PendingIntent replaces the existing one, so rescheduling never adds a second alarm.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, AlarmReceiver.class), 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Objects.requireNonNull(context));

        final Calendar timeAlarm = Calendar.getInstance();
        timeAlarm.setTimeInMillis(System.currentTimeMillis());
        timeAlarm.set(Calendar.HOUR_OF_DAY, sharedPref.getInt("dailyNotificationHour", defHour));
        timeAlarm.set(Calendar.MINUTE, sharedPref.getInt("dailyNotificationMin", defMin));
        // Seconds are set to 1, while milliseconds keep the current time's value.
        timeAlarm.set(Calendar.SECOND, 1);
        // A time already past today rings first tomorrow, not at once.
        if (timeAlarm.getTimeInMillis() < System.currentTimeMillis()) timeAlarm.add(Calendar.DATE, 1);

        // Saved time 08:30 at 21:00 gives a first trigger at 08:30:01 the next day, because the
        // check above adds one day.
        GregorianCalendar notifyCalendar = new GregorianCalendar();
        notifyCalendar.setTimeInMillis(sharedPref.getLong("nextNotifyTime", Calendar.getInstance().getTimeInMillis()));

        // Repeats every INTERVAL_DAY from the first trigger. From API 19 such repeating alarms may
        // be delivered inexactly.
        if (alarmManager != null)
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, timeAlarm.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, alarmIntent);
    }
}
