/*
 * Receives the app's broadcasts and dispatches by action: showing a push notification, scheduling
 * an alarm from a JSON payload, or handling the snooze and copy buttons of a notification.
 * Scheduling parses the JSON into PushHandler.PushGsonObject and registers a SHOW broadcast
 * carrying the same JSON, keyed by the push hashCode (plus the day for weekly alarms), so when
 * AlarmManager fires it, onReceive displays the notification. Each scheduled alarm is recorded in
 * Prefs for later cancellation. showNotification builds the notification with a content intent, a
 * snooze action and an optional copy action, then posts bus events so the list can refresh.
 */
package com.binaryfork.pushtime.receiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.binaryfork.pushtime.BaseApplication;
import com.binaryfork.pushtime.Prefs;
import com.binaryfork.pushtime.PushActivityCreate;
import com.binaryfork.pushtime.R;
import com.binaryfork.pushtime.SettingsActivity;
import com.binaryfork.pushtime.SnoozeActivity;
import com.binaryfork.pushtime.bus.TimestampSavedEvent;
import com.binaryfork.pushtime.bus.UpdateAdapterEvent;
import com.binaryfork.pushtime.network.ParseCalls;
import com.binaryfork.pushtime.network.Push;
import com.binaryfork.pushtime.utils.Dr;
import com.binaryfork.pushtime.utils.EmojiconHelper;
import com.binaryfork.pushtime.utils.Util;
import com.google.gson.Gson;
import com.parse.GetCallback;
import com.parse.ParseException;

import org.joda.time.DateTime;

public class PushReceiver extends BroadcastReceiver {

    public static final String CREATE_ALARM = "com.binaryfork.stamp.CREATE_ALARM";
    public static final String SEND_TO_FRIEND = "com.binaryfork.stamp.SEND_TO_FRIEND";
    /**
     * Action of every alarm intent; PushHandler's cancel methods build intents with this same
     * action to find them.
     */
    public static final String SHOW = "com.binaryfork.stamp.SHOW_PUSH";
    public static final String ACTION_SNOOZE = "com.binaryfork.stamp.SNOOZE";
    public static final String ACTION_COPY = "com.binaryfork.stamp.COPY";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only snooze intents carry notificationId; for other actions this stays 0 and is just
        // logged.
        int requestCode = intent.getIntExtra("notificationId", 0);
        Dr.i("action " + action);
        Dr.i("requestCode " + requestCode);
        if (action.equals(SHOW) || action.equals(SEND_TO_FRIEND)) {
            boolean fromFriend = action.equals(SEND_TO_FRIEND);
            // Alarm intents and incoming pushes both carry the JSON under the "com.parse.Data"
            // key.
            String gsonObject = intent.getStringExtra("com.parse.Data");
            showNotification(gsonObject, context, fromFriend);
        } else if (action.equals(CREATE_ALARM)) {
            String stamp = intent.getStringExtra("com.parse.Data");
            createAlarm(stamp, context);
        } else if (action.equals(ACTION_SNOOZE)) {
            // SNOOZE ACTION CALL ACTIVITY
            Intent snoozeActivity = new Intent(context, SnoozeActivity.class);
            snoozeActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Original notification JSON is handed on so SnoozeActivity can reschedule the same
            // push.
            snoozeActivity.putExtra("json", intent.getStringExtra("json"));
            context.startActivity(snoozeActivity);
            // REMOVE NOTIFICATION MANUALLY
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // requestCode here is the id showNotification put in the snooze intent, 100 when
            // grouping, so the notification actually shown is removed.
            notificationManager.cancel(requestCode);
            // CLOSE NOTIFICATION DRAWER
            Intent i = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            // Closes the notification drawer so the snooze activity is visible.
            context.sendBroadcast(i);
        } else if( action.equals(ACTION_COPY) ) {
            String text = intent.getStringExtra("text");
            Util.copyToClipboard(text, context);
        }
    }

    //** 3 set or create alarms **//

    public static void createAlarm(String gsonObject, Context context) {
        Intent intent = new Intent(SHOW);
        intent.putExtra("com.parse.Data", gsonObject);
        PushHandler.PushGsonObject gsonObj = new Gson().fromJson(gsonObject, PushHandler.PushGsonObject.class);

        // Push hash from the payload, used as request code so PushHandler.cancelAlarm can rebuild
        // the same PendingIntent.
        int notifyId = gsonObj.hashCode;
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
        // scheduling a push again updates its JSON instead of keeping the old one.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // repeating alarm: week days from now, at the alarm's time of day ("until" pushes keep the until date as alarmTime)
        DateTime today = new DateTime().withMillisOfDay(new DateTime(gsonObj.alarmTime).getMillisOfDay());
        if (gsonObj.weekDaysAlarm != null && gsonObj.weekDaysAlarm.length > 0) {
            for (int dayOfWeek : gsonObj.weekDaysAlarm) {
                DateTime weekDate = calcNextWeekDay(today, dayOfWeek);
                // each week day needs its own PendingIntent, or it replaces the previous day's alarm
                pIntent = PendingIntent.getBroadcast(context, notifyId + dayOfWeek, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                Dr.i(weekDate.toString());
                // Fires first at weekDate, then every 7 days.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, weekDate.getMillis(), AlarmManager.INTERVAL_DAY * 7, pIntent);
            }
        } else {
            Dr.i("alarm " + gsonObj.alarmTime);
            // One-shot alarm at alarmTime; AlarmManager fires a time already past at once.
            alarmManager.set(AlarmManager.RTC_WAKEUP, gsonObj.alarmTime, pIntent);
        }
        // hashCode is passed for both arguments; PushHandler.removeAlarms reads the stored values
        // back as hash codes.
        Prefs.addAlarm(context, gsonObj.hashCode, notifyId);
        Dr.w("hashCode " + notifyId);
    }

    /**
     * One-shot alarm at a caller-given time, ignoring alarmTime and week days; it shares
     * createAlarm's request code, so it replaces an existing one-shot alarm for the push and
     * cancelAlarm still finds it.
     */
    public static void createCustomAlarm(long alarmTime, String gsonObject, Context context) {
        Intent intent = new Intent(SHOW);
        intent.putExtra("com.parse.Data", gsonObject);
        PushHandler.PushGsonObject gsonObj = new Gson().fromJson(gsonObject, PushHandler.PushGsonObject.class);

        int notifyId = gsonObj.hashCode;
        PendingIntent pIntent = PendingIntent.getBroadcast(context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pIntent);
        Prefs.addAlarm(context, gsonObj.hashCode, notifyId);
        Dr.w("hashCode " + notifyId);
    }

    private static DateTime calcNextWeekDay(DateTime today, int dayOfWeek) {
        // 1   MONDAY           2   TUESDAY         3   WEDNESDAY
        // 4   THURSDAY         5   FRIDAY          6   SATURDAY
        // 7   SUNDAY
        DateTime next = today.withDayOfWeek(dayOfWeek);
        // a day already past comes again next week (an alarm set in the past fires at once)
        while (next.isBeforeNow()) next = next.plusWeeks(1);
        return next;
    }

    /**
     * Shows a push immediately as a local SHOW payload, with no alarm and not from a friend.
     */
    public static void showNotificationInstantly(Push push, Context context) {
        String gson = PushHandler.createJsonFromPushObject(push, SHOW);
        showNotification(gson, context, false);
    }

    //** 4 show instantly and show notifications **//

    public static void showNotification(String gsonObject, Context context, boolean fromFriend) {
        // create notification if enabled by user
        if (SettingsActivity.isShowNotifications(context)) {
            // JSON string -> Object
            Gson gson = new Gson();
            // Gson returns null for a null or empty payload, in which case nothing is shown.
            PushHandler.PushGsonObject gsonObj = gson.fromJson(gsonObject, PushHandler.PushGsonObject.class);

            if (gsonObj != null) {
                // Icon name resolves to a drawable id; 0 (empty or unknown name) falls back to
                // ic_menu_hot for the small icon and no large icon.
                int resId = TextUtils.isEmpty(gsonObj.icon) ? 0 : EmojiconHelper.getResIdByName(gsonObj.icon, context);
                NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
                        .setColor(gsonObj.color)
                        .setSmallIcon(resId != 0 ? resId : R.drawable.ic_menu_hot)
                        .setLargeIcon(scaledLargeIcon(resId, gsonObj.color, context))
                        .setContentTitle(gsonObj.getNotificationTitle())
                        .setContentText(gsonObj.text)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(gsonObj.text));

                // CREATE ACTION SETTINGS
                Intent intent;
                // Same request code for the content, snooze and copy PendingIntents; they stay
                // distinct because one is an activity intent and the broadcasts have different
                // actions.
                int requestCode = gsonObj.hashCode;
                int notifyId = requestCode;
                if (SettingsActivity.groupPushes(context)) {
                    // Fixed id makes each new push replace the previous notification instead of
                    // adding another.
                    notifyId = 100; // single notification id
                    // change content text and small icon if grouping
                    notification.setContentText("You got a new push.");
                    notification.setSmallIcon(R.drawable.ic_menu_hot);
                }

                if (!TextUtils.isEmpty(gsonObj.url)) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + gsonObj.url));

                } else {
                    intent = new Intent(context, PushActivityCreate.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
                }
                // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this code, so the tap
                // opens this push's own target.
                PendingIntent pendIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                notification.setContentIntent(pendIntent);

                // SNOOZE ACTION
                Intent snoozeIntent = new Intent();
                snoozeIntent.setAction(ACTION_SNOOZE);
                snoozeIntent.putExtra("json", gsonObject);
                // Notification id, 100 when grouped, travels with the snooze action so onReceive
                // cancels the right notification.
                snoozeIntent.putExtra("notificationId", notifyId);
                PendingIntent snoozePendingIntent = PendingIntent.getBroadcast(context, requestCode, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notification.addAction(R.drawable.ic_snooze, context.getString(R.string.snooze), snoozePendingIntent);

                // Copy action only appears when the text is longer than one character.
                if( gsonObj.text != null && gsonObj.text.length() > 1 ) {
                    // COPY ACTION
                    Intent copyIntent = new Intent();
                    copyIntent.setAction(ACTION_COPY);
                    copyIntent.putExtra("text", gsonObj.text);
                    PendingIntent copyPendingIntent = PendingIntent.getBroadcast(context, requestCode, copyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notification.addAction(R.drawable.ic_action_copy, context.getString(R.string.copy), copyPendingIntent);
                }

                Notification n = notification.build();
                if (SettingsActivity.hasSound(context)) n.defaults |= Notification.DEFAULT_SOUND;
                if (SettingsActivity.hasVibrate(context)) n.defaults |= Notification.DEFAULT_VIBRATE;

                // Auto-cancel removes the notification once it is tapped.
                n.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(notifyId, n);

                // Friend's push exists only in the cloud, so it is fetched by objectId and posted
                // to the bus to appear in the list.
                if (fromFriend) {
                    // retrieve timestamp from cloud and add it to the list
                    GetCallback<Push> getCallback = new GetCallback<Push>() {
                        @Override
                        public void done(final Push push, ParseException e) {
                            if (e != null) {
                                Dr.e(e.getMessage());
                            } else {
                                push.setCreatedTime();
                                BaseApplication.getEventBus().post(new TimestampSavedEvent(push));
                            }
                        }
                    };
                    ParseCalls.queryObjectById(gsonObj.objectId, getCallback);
                } else {
                    Dr.e(gsonObj.action);
                    // Alarm payloads built by createAlarm's callers carry action CREATE_ALARM, so
                    // a fired alarm posts UpdateAdapterEvent; a payload shown instantly with SHOW
                    // does not.
                    if (!gsonObj.action.equals(SHOW))
                        BaseApplication.getEventBus().post(new UpdateAdapterEvent());
                }
            }
        }
    }

    /**
     * Returns null when there is no icon; otherwise decodes and scales it, unfiltered, to a square
     * of the notification_large_icon dimension.
     */
    private static Bitmap scaledLargeIcon(int resId, int color, Context context) {
        Bitmap b = null;
        if (resId != 0) {
            Resources res = context.getResources();
            b = BitmapFactory.decodeResource(res, resId);
            int height = (int) res.getDimension(R.dimen.notification_large_icon);
            int width = (int) res.getDimension(R.dimen.notification_large_icon);
            b = Bitmap.createScaledBitmap(b, width, height, false);
        }
        return b;
    }

}
