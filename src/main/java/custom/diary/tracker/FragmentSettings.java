/*
 * Settings screen for the daily reminder. onCreateView reads the saved hour, minute and message
 * from the default shared preferences, falling back to DeviceBootReceiver's defaults and the
 * notification_message string, and shows them. Tapping the time opens a 24-hour TimePickerDialog
 * that changes only the hour and minute fields and the label. Nothing is stored until Save, which
 * writes all three keys with commit and then calls DeviceBootReceiver.setAlarm, so the alarm is
 * set up after the new values are written.
 */
package custom.diary.tracker;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Locale;

/**
 * Settings page: the time and the message of the daily reminder. Saving stores them in the default
 * preferences, where AlarmReceiver and DeviceBootReceiver read them, and schedules the alarm.
 */
public class FragmentSettings extends Fragment {

    /**
     * The inflated page, kept so the listeners set up below refer to the same views that
     * onCreateView returns.
     */
    private View settingsView;
    private Context context;
    private TextView timeTextView;
    private EditText messageEditText;
    /**
     * The picked reminder time, held here between the picker and Save; a pick that is never saved
     * is lost with the view.
     */
    private int hour;
    private int minute;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        settingsView = inflater.inflate(R.layout.fragment_settings, container, false);
        context = getContext();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Keys and defaults match those used by DeviceBootReceiver, so an unsaved first run shows
        // the time the alarm already uses.
        hour = sharedPref.getInt("dailyNotificationHour", DeviceBootReceiver.defHour);
        minute = sharedPref.getInt("dailyNotificationMin", DeviceBootReceiver.defMin);

        timeTextView = settingsView.findViewById(R.id.notification_time_textview);
        messageEditText = settingsView.findViewById(R.id.notification_message_edittext);
        messageEditText.setText(sharedPref.getString("notification_message", getString(R.string.notification_message)));
        showTime();

        timeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the current fields, so a second tap starts from the last
                // pick rather than from the saved value.
                new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
                        hour = hourOfDay;
                        minute = minuteOfHour;
                        showTime();
                    }
                }, hour, minute, true).show();
            }
        });

        Button saveButton = settingsView.findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putInt("dailyNotificationHour", hour);
                editor.putInt("dailyNotificationMin", minute);
                editor.putString("notification_message", messageEditText.getText().toString());
                // commit writes before it returns, so anything that reads these keys during
                // setAlarm already sees the new hour, minute and message.
                editor.commit();
                DeviceBootReceiver.setAlarm(context);
                Toast.makeText(context, getString(R.string.success), Toast.LENGTH_SHORT).show();
            }
        });
        return settingsView;
    }

    private void showTime() {
        // Zero-padded two-digit fields, so hour 7 and minute 5 show as 07:05.
        timeTextView.setText(String.format(Locale.getDefault(), "%02d:%02d", hour, minute));
    }
}
