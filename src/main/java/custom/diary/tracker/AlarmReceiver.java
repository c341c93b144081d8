/*
 * Posts the daily reminder notification when its broadcast arrives, then records when the next one
 * is due. The notification shows the user's saved message, or the default string resource, and
 * tapping it opens MainActivity. On Android O and later, a "default" channel is created first,
 * because the builder posts to that channel id. The due time, one day from now, is stored under
 * "nextNotifyTime" in the default shared preferences, where DeviceBootReceiver.setAlarm reads it
 * back.
 */
package custom.diary.tracker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;
import java.util.Objects;

public class AlarmReceiver extends BroadcastReceiver {
    public AlarmReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {

        // requireNonNull throws NullPointerException at once on a null context, before any
        // preference or system service is touched.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Objects.requireNonNull(context));
        SharedPreferences.Editor editor = sharedPreferences.edit();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent mIntent = new Intent(context, MainActivity.class);
        // With CLEAR_TOP plus SINGLE_TOP, an existing MainActivity in the task closes the
        // activities above it and receives the intent, instead of a new instance being stacked.
        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mIntent, 0);
        NotificationCompat.Builder builder;

        // Channels exist only from API 26. Creating a channel again with the same id on every
        // alarm does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel("default", "Daily Notification", importance);
            mChannel.setDescription("Daily Notification");
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }
        // The id must match the channel created above. Below API 26 the id is ignored.
        builder = new NotificationCompat.Builder(context, "default");

        // Falls back to the string resource until the user saves a message under
        // "notification_message".
        String notifMessage = sharedPreferences.getString("notification_message", context.getString(R.string.notification_message));

        builder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker("{" + notifMessage + "}")
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(notifMessage)
                .setContentInfo("INFO")
                .setContentIntent(contentIntent);
        if (notificationManager != null) {
            // The fixed id 1 makes each day's notification replace the previous one instead of
            // stacking.
            notificationManager.notify(1, builder.build());

            // The due time is written only when a NotificationManager was obtained. Fired at
            // 22:00:01 on one day, it stores 22:00:01 on the next day, in milliseconds.
            final Calendar nextNotifyTimeCalendar = Calendar.getInstance();
            nextNotifyTimeCalendar.add(Calendar.DATE, 1);

            editor.putLong("nextNotifyTime", nextNotifyTimeCalendar.getTimeInMillis());

            // apply() writes in the background, so onReceive returns without waiting for storage.
            editor.apply();
        }
    }
}
