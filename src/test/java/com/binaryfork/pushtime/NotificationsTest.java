/*
 * Each test sends a push to PushReceiver as a broadcast, with the push JSON from
 * PushHandler.createJsonFromPushObject in the intent. It then reads what the receiver did from
 * Robolectric's shadow notification manager, alarm manager, clipboard and started-activity queue.
 * Notifications are found by the push's hashCode, used as their id. Preferences written between
 * broadcasts switch sound, vibration, grouping and showing on or off. The last test goes through
 * the backend: it reads the friend push the backend recorded and broadcasts that data back to the
 * device.
 */
package com.binaryfork.pushtime;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.binaryfork.pushtime.network.ParseCloudCalls;
import com.binaryfork.pushtime.network.Push;
import com.binaryfork.pushtime.receiver.PushHandler;
import com.binaryfork.pushtime.receiver.PushReceiver;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The broadcasts PushReceiver gets through its manifest registration, and what they show or set. */
public class NotificationsTest extends AppTestBase {
    /**
     * Intent extra that carries the push JSON; the alarm's saved intent is checked below for the
     * same JSON under this key.
     */
    private static final String DATA = "com.parse.Data";
    private static final int RED = 0xFFE91E63;

    /**
     * Builds an unsaved push whose icon name, color and url the tests later match against the
     * notification's small icon, color and tap intent; a null url leaves the tap intent opening
     * the app.
     */
    private Push push(String text, String url) {
        Push push = new Push();
        push.setText(text);
        push.setIconResName("google_1f525");
        push.setColor(RED);
        push.setUrl(url);
        return push;
    }

    /**
     * sendBroadcast only queues delivery, so the main looper is idled to run the receiver before
     * the caller asserts; without it no notification or alarm would exist yet.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(String action, String json) {
        broadcast(new Intent(action).putExtra(DATA, json));
    }

    /**
     * Looks the notification up under the id push.hashCode(); returns null when none is posted
     * under it, which the snooze test relies on.
     */
    private Notification shown(Push push) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(push.hashCode());
    }

    /**
     * commit writes synchronously, so the receiver run by the next broadcast already reads the new
     * value.
     */
    private void pref(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
    }

    @Test
    public void dueAlarmShowsNotification() {
        Push p = push("Call mum", null);
        // The broadcast action is SHOW while the JSON carries CREATE_ALARM; such a push gets two
        // actions, Snooze at index 0 and Copy at index 1, the order the snooze test depends on.
        broadcast(PushReceiver.SHOW, PushHandler.createJsonFromPushObject(p, PushReceiver.CREATE_ALARM));
        Notification n = shown(p);
        assertEquals("Call mum", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.google_1f525, n.getSmallIcon().getResId());
        assertEquals(RED, n.color);
        assertEquals(2, n.actions.length);
        assertEquals("Snooze", n.actions[0].title.toString());
        assertEquals("Copy", n.actions[1].title.toString());
        // With no url the tap opens PushActivityCreate rather than a browser.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PushActivityCreate.class.getName(), tap.getComponent().getClassName());

        // a push without an icon still gets a valid small icon
        Push plain = new Push();
        plain.setText("No icon");
        broadcast(PushReceiver.SHOW, PushHandler.createJsonFromPushObject(plain, PushReceiver.CREATE_ALARM));
        // ic_menu_hot is the fallback expected here; the grouped summary below uses it too.
        assertEquals(R.drawable.ic_menu_hot, shown(plain).getSmallIcon().getResId());
    }

    @Test
    public void settingsUrlAndShortTextShapeNotification() {
        Push p = push("Buy milk", "example.com/milk");
        // Embedding SHOW instead of CREATE_ALARM is what gives one action instead of two, as
        // counted further down.
        String json = PushHandler.createJsonFromPushObject(p, PushReceiver.SHOW);
        broadcast(PushReceiver.SHOW, json);
        Notification n = shown(p);
        // With no preferences written, the defaults have vibration but no sound.
        assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
        assertNotEquals(0, n.defaults & Notification.DEFAULT_VIBRATE);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("http://example.com/milk", tap.getDataString());

        // Flipping both preferences flips both defaults bits on the next notification.
        pref(SettingsActivity.PREF_SOUND, true);
        pref(SettingsActivity.PREF_VIBRATE, false);
        Push x = push("x", null);
        broadcast(PushReceiver.SHOW, PushHandler.createJsonFromPushObject(x, PushReceiver.SHOW));
        n = shown(x);
        assertNotEquals(0, n.defaults & Notification.DEFAULT_SOUND);
        assertEquals(0, n.defaults & Notification.DEFAULT_VIBRATE);
        assertEquals(1, n.actions.length);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cleared first so the count below sees only the notifications posted with grouping on.
        nm.cancelAll();
        pref(SettingsActivity.PREF_GROUP_PUSHES, true);
        broadcast(PushReceiver.SHOW, json);
        broadcast(PushReceiver.SHOW, PushHandler.createJsonFromPushObject(x, PushReceiver.SHOW));
        // The two pushes have different hash codes yet end up as one notification: grouped, they
        // go under the fixed id 100 with a generic text instead of their own.
        assertEquals(1, shadowOf(nm).size());
        n = shadowOf(nm).getNotification(100);
        assertEquals("You got a new push.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_menu_hot, n.getSmallIcon().getResId());

        nm.cancelAll();
        // With PREF_ENABLE off the receiver posts nothing at all.
        pref(SettingsActivity.PREF_ENABLE, false);
        broadcast(PushReceiver.SHOW, json);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void createAlarmSetsAlarmThatShows() {
        Push p = push("Dentist", null);
        // 2 * 3600 * 1000 = 7,200,000 ms, two hours ahead, so the alarm lies in the future.
        long at = System.currentTimeMillis() + 2 * 3600 * 1000L;
        p.setAlarmDate(at);
        String json = PushHandler.createJsonFromPushObject(p, PushReceiver.CREATE_ALARM);
        broadcast(PushReceiver.CREATE_ALARM, json);
        assertEquals(1, alarms().size());
        ScheduledAlarm alarm = alarms().get(0);
        // A wakeup alarm at exactly the push's alarm date.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(at, alarm.getTriggerAtMs());
        // The pending intent keeps the JSON unchanged, so firing it reproduces the same push.
        assertEquals(json, shadowOf(alarm.operation).getSavedIntent().getStringExtra(DATA));
        // Broadcasting the saved intent, as the alarm manager does when the alarm goes off, must
        // show the notification.
        broadcast(shadowOf(alarm.operation).getSavedIntent());
        assertEquals("Dentist", shown(p).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void weekDayAlarmsLandOnEachNextDayAndCancel() {
        Push p = push("Gym", null);
        DateTime at = new DateTime().plusHours(1);
        p.setAlarmDate(at.getMillis());
        // All seven week days, so one alarm per day of the coming week is expected.
        p.setWeekDaysAlarm(new ArrayList<>(Arrays.asList(1, 2, 3, 4, 5, 6, 7)));
        broadcast(PushReceiver.CREATE_ALARM, PushHandler.createJsonFromPushObject(p, PushReceiver.CREATE_ALARM));
        Set<Long> expected = new HashSet<>(), triggers = new HashSet<>();
        // Expected triggers: the stored time, one hour from now, and the same clock time on each
        // of the next six days; compared as sets, so the order of alarms does not matter, and each
        // one repeats weekly.
        for (int k = 0; k < 7; k++) expected.add(at.plusDays(k).getMillis());
        for (ScheduledAlarm alarm : alarms()) {
            triggers.add(alarm.getTriggerAtMs());
            assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.getIntervalMs());
        }
        assertEquals(expected, triggers);

        // Cancelling removes every scheduled alarm and also empties Prefs.alarmPrefs.
        PushHandler.cancelAlarm(p, app);
        assertTrue(alarms().isEmpty());
        assertTrue(Prefs.alarmPrefs(app).getAll().isEmpty());
    }

    @Test
    public void snoozeSetsAlarmAgainAndCopyCopies() throws Exception {
        Push p = push("Water the plants", null);
        String json = PushHandler.createJsonFromPushObject(p, PushReceiver.CREATE_ALARM);
        broadcast(PushReceiver.SHOW, json);
        Notification n = shown(p);

        // Copy, the action at index 1, puts the push text on the clipboard.
        broadcast(shadowOf(n.actions[1].actionIntent).getSavedIntent());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Water the plants", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Snooze, at index 0, removes the notification and starts SnoozeActivity with the intent
        // reused below.
        broadcast(shadowOf(n.actions[0].actionIntent).getSavedIntent());
        assertNull(shown(p));
        Intent snooze = shadowOf(app).getNextStartedActivity();
        assertEquals(SnoozeActivity.class.getName(), snooze.getComponent().getClassName());

        // The first SnoozeActivity is cancelled in its time picker: it must finish without
        // scheduling anything.
        Activity cancelled = Robolectric.buildActivity(SnoozeActivity.class, snooze).setup().get();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.isFinishing());
        assertTrue(alarms().isEmpty());

        // The picker takes only hour and minute, so the expected trigger drops seconds and
        // milliseconds; the guard moves it a day ahead should it land at or before now.
        Calendar time = Calendar.getInstance();
        time.add(Calendar.HOUR_OF_DAY, 2);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        if (time.getTimeInMillis() <= System.currentTimeMillis()) time.add(Calendar.DAY_OF_MONTH, 1);
        // A second activity from the same intent, this time confirmed with a picked time.
        Activity picked = Robolectric.buildActivity(SnoozeActivity.class, snooze).setup().get();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        // Confirming schedules exactly one alarm, at the picked time, carrying the original JSON.
        tapDialogOk(dialog);
        assertTrue(picked.isFinishing());
        assertEquals(1, alarms().size());
        assertEquals(time.getTimeInMillis(), alarms().get(0).getTriggerAtMs());
        assertEquals(json, shadowOf(alarms().get(0).operation).getSavedIntent().getStringExtra(DATA));
    }

    @Test
    public void friendPushShowsAndGoesOnTopOfList() throws Exception {
        String me = unique("t15me");
        ParseUser user = signUpUser(me);
        Push own = push("My own", null);
        own.setUserId(user.getObjectId());
        own.setUsername(me);
        // The user's own push gives the list one row before the friend push arrives.
        own.save();
        Activity list = launch(new Intent(app, MainActivity.class));
        final PushListView listView = (PushListView) list.findViewById(R.id.pushListView);
        waitFor("list loads", () -> listView.pushes.size() == 1);
        // The device installation must exist on the backend before a push can be addressed to it.
        waitFor("installation saved", () -> ParseInstallation.getCurrentInstallation().getObjectId() != null);

        final Push fp = push("From a friend", null);
        fp.setUsername(unique("t15fr"));
        fp.setUserReceiver(me);
        fp.save();
        // The cloud call sends the SEND_TO_FRIEND JSON to the username me.
        ParseCloudCalls.sendPushToFriend(PushHandler.createJsonFromPushObject(fp, PushReceiver.SEND_TO_FRIEND), me);
        // One-element array so the polling lambda can hand the found data out.
        final String[] data = new String[1];
        waitFor("push recorded", () -> {
            // the backend pushes to the installations with the receiver's username
            JSONObject record = lastRecord("push.jsonl", r -> me.equals(r.optJSONArray("installations").optJSONObject(0).optString("username")));
            // The record's data object is the payload the device would receive, broadcast below as
            // if delivered.
            if (record != null) data[0] = record.getJSONObject("data").toString();
            return data[0] != null;
        });

        broadcast(PushReceiver.SEND_TO_FRIEND, data[0]);
        assertEquals("From a friend", shown(fp).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The friend push must also land at index 0 of the already open list, above the own push.
        waitFor("push on top", () -> listView.pushes.size() == 2 && fp.getObjectId().equals(listView.pushes.get(0).getObjectId()));
    }
}
