package com.binaryfork.pushtime;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TimePicker;

import com.binaryfork.pushtime.receiver.PushReceiver;

import java.util.Calendar;

/**
 * Opened by a notification's Snooze action with the push's JSON under "json": the picked time sets
 * the push's alarm again, at its next occurrence. Cancelled, nothing is set.
 */
public class SnoozeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String json = getIntent().getStringExtra("json");
        // The picker opens at the current time, in 12- or 24-hour form per the settings.
        Calendar now = Calendar.getInstance();

        TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Calendar time = Calendar.getInstance();
                time.set(Calendar.HOUR_OF_DAY, hourOfDay);
                time.set(Calendar.MINUTE, minute);
                // Seconds and millis are zeroed so the alarm fires on the minute.
                time.set(Calendar.SECOND, 0);
                time.set(Calendar.MILLISECOND, 0);
                // A time already past today means tomorrow.
                if (time.getTimeInMillis() <= System.currentTimeMillis()) {
                    time.add(Calendar.DAY_OF_MONTH, 1);
                }
                PushReceiver.createCustomAlarm(time.getTimeInMillis(), json, SnoozeActivity.this);
            }
        }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), SettingsActivity.is24hours(this));
        // Set, cancelled or dismissed, the dialog closes the screen.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        dialog.show();
    }
}
