/*
 * Tests the settings tab's daily reminder from end to end under Robolectric. A picked time and a
 * typed message, once saved, must schedule a daily repeating alarm at that time. Firing the alarm
 * must post notification 1 on the "default" channel with the message. A boot broadcast must
 * schedule the alarm again after it was cancelled. A second test stores a time one minute in the
 * past and checks that the boot handling puts the first trigger within the next day.
 */
package custom.diary.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public final DiaryApp app = new DiaryApp();

    @Test
    public void savedReminderIsScheduledPostedAndReArmedAfterBoot() throws Exception {
        // With the intro marked as shown it does not open, so latestDialog below is the time
        // picker opened by the click.
        DiaryApp.tutorialsShown("tutorial_intro");
        MainActivity activity = app.start();
        // Position 4 is the settings page.
        app.selectTab(4);

        activity.findViewById(R.id.notification_time_textview).performClick();
        TimePickerDialog picker = (TimePickerDialog) DiaryApp.latestDialog();
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) activity.findViewById(R.id.notification_message_edittext)).setText("Log the day");
        activity.findViewById(R.id.save_button).performClick();

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        assertAlarmAt(7, 30, alarm);

        // send() runs the alarm's PendingIntent directly; the queued work is let run before the
        // notification is read.
        alarm.operation.send();
        DiaryApp.idle();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = shadowOf(notifications).getNotification(1);
        assertEquals("default", reminder.getChannelId());
        assertEquals("Log the day", reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Cancelling first proves that the alarm found after the boot broadcast was scheduled
        // again, not left over.
        alarmManager.cancel(alarm.operation);
        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(activity.getPackageName()));
        DiaryApp.idle();
        assertAlarmAt(7, 30, shadowOf(alarmManager).getNextScheduledAlarm());
    }

    @Test
    public void aTimeAlreadyPastTodayRingsFirstTomorrow() {
        Calendar earlier = Calendar.getInstance();
        // One minute ago, so the stored hour and minute are already past today: at 10:15 the
        // stored time is 10:14, and the next ring is tomorrow at 10:14, just under a day away.
        earlier.add(Calendar.MINUTE, -1);
        DiaryApp.prefs().edit().putInt("dailyNotificationHour", earlier.get(Calendar.HOUR_OF_DAY))
                .putInt("dailyNotificationMin", earlier.get(Calendar.MINUTE)).commit();
        long now = System.currentTimeMillis();
        Context context = DiaryApp.context();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        DiaryApp.idle();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long at = shadowOf(alarmManager).getNextScheduledAlarm().getTriggerAtMs();
        // Strictly after now and at most a day later: the past time must neither ring at once nor
        // be pushed two days out.
        assertTrue(at > now);
        assertTrue(at <= now + AlarmManager.INTERVAL_DAY);
    }

    /**
     * Only the local hour and minute of the trigger and the daily interval are checked, not its
     * date.
     */
    private static void assertAlarmAt(int hour, int minute, ShadowAlarmManager.ScheduledAlarm alarm) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
    }
}
