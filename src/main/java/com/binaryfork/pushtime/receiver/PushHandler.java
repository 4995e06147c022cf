/*
 * Saves a Push to the Parse cloud and pins it locally, then shows it at once, schedules it as an
 * alarm, or sends it to another user through a cloud call, depending on its alarm date, week days
 * and receiver. Each push travels as a hand-built JSON string whose keys match the fields of
 * PushGsonObject, which PushReceiver parses back with Gson. Alarms are keyed by the push's
 * hashCode, plus 1 to 7 for weekly ones, and recorded in Prefs, so cancelAlarm and removeAlarms
 * can rebuild matching PendingIntents to cancel them. synchronizeAlarms re-creates pending alarms
 * once, on first login.
 */
package com.binaryfork.pushtime.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.binaryfork.pushtime.BaseApplication;
import com.binaryfork.pushtime.Prefs;
import com.binaryfork.pushtime.bus.TimestampSavedEvent;
import com.binaryfork.pushtime.network.ParseCalls;
import com.binaryfork.pushtime.network.ParseCloudCalls;
import com.binaryfork.pushtime.network.Push;
import com.binaryfork.pushtime.utils.Dr;
import com.parse.ParseException;
import com.parse.SaveCallback;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class PushHandler {

    /**
     * Title shown on every notification, returned by getNotificationTitle whatever the push
     * content.
     */
    private static final String GCM_TITLE = "Pushtime";

    /**
     * Target type Gson fills from the JSON built by createJsonFromPushObject; each field name
     * equals a key in that payload.
     */
    public class PushGsonObject {
        public long alarmTime;
        public int[] weekDaysAlarm;
        public String url;
        public String icon;
        public String text;
        public int color;
        public String action;
        public int hashCode;
        public String notifyId;
        public String objectId;

        public String getNotificationTitle() {
            return GCM_TITLE;
        }
    }


    //** 1 method for sending and notifications **//

    /**
     * Save it in cloud asynchronously
     */
    public static void sendStamp(final Push push, final Context context) {
        // Runs whether or not the cloud save worked: on failure the push is queued with
        // saveEventually, and the notification is set up in both cases, so the alarm or display
        // does not depend on the network.
        SaveCallback saveCallback = new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) ParseCalls.saveEventually(push);
                setupNotification(push, context);
            }
        };
        ParseCalls.saveInBackground(push, saveCallback);
        // Local pin runs in parallel with the cloud save and posts TimestampSavedEvent when it
        // finishes, even on error; setupNotification posts the same event too, so one call can
        // post it twice.
        push.pinInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                BaseApplication.getEventBus().post(new TimestampSavedEvent(push));
            }
        });
    }

    /**
     * Show or send notification
     */
    public static void setupNotification(final Push push, Context context) {
        // Inside the parentheses && binds before ||, so a past date still counts when week days
        // are set. Example: alarm yesterday 9:00 with days [1,3] gives true (weekly alarm);
        // yesterday with no days gives false (shown now); a null calendar always gives false.
        boolean createAlarm = push.getAlarmCalendar() != null && (push.getAlarmCalendar().after(Calendar.getInstance()) || push.getWeekDaysAlarm() != null && push.getWeekDaysAlarm().size() > 0);
        Dr.e("createAlarm " + createAlarm);
        if (push.getUserReceiver() == null) {
            // show instantly if the date is now OR schedule the task for the date OR weekly repeating event
            String action = createAlarm ? PushReceiver.CREATE_ALARM : PushReceiver.SHOW;
            String gson = createJsonFromPushObject(push, action);
            if (createAlarm) PushReceiver.createAlarm(gson, context);
            else PushReceiver.showNotification(gson, context, false);
        } else {
            //** add 1 recipient **//
            String gson = PushHandler.createJsonFromPushObject(push, PushReceiver.SEND_TO_FRIEND);
            // Payload action is SEND_TO_FRIEND, the value PushReceiver treats as a push from a
            // friend, fetching the object by its objectId.
            ParseCloudCalls.sendPushToFriend(gson, push.getUserReceiver());
        }
        BaseApplication.getEventBus().post(new TimestampSavedEvent(push));
    }


    //** 2 method for json and set / remove alarm **//

    /**
     * Builds the JSON payload describing the push
     */
    public static String createJsonFromPushObject(Push push, String action) {
        // Fragment carries its own trailing comma so it can sit before the final "text" key;
        // without week days it is empty. Example: days [1,5] give "weekDaysAlarm": [1,5],
        String weekdays = push.getWeekDaysAlarm() != null ? "\"weekDaysAlarm\": [" + TextUtils.join(",", push.getWeekDaysAlarm()) + "]," : "";
        // Numbers are written as quoted strings; only url and text are escaped, the other values
        // are inserted as they are.
        return "{"+
                "\"action\": \""+action+"\", " +
                "\"alarmTime\": \""+ push.getAlarmDate()+"\"," +
                "\"url\": \""+ escapeJson(push.getUrl())+"\"," +
                "\"hashCode\": \""+ push.hashCode()+"\"," +
                "\"icon\": \""+ push.getIconResName()+"\"," +
                "\"color\": \""+ push.getColor()+"\"," +
                "\"notifyId\": \""+ push.getNotifyId()+"\"," +
                "\"objectId\": \""+ push.getObjectId()+"\"," +
                weekdays +
                "\"text\": \""+ escapeJson(push.getText())+"\""+
                "}";
    }

    // org.json's escaping of a JSON string, without its quotes, so user text cannot break the payload
    private static String escapeJson(String value) {
        // quote returns the value wrapped in quotes with special characters escaped; the substring
        // drops the outer quotes. Example: a"b becomes "a\"b", then a\"b; null becomes an empty
        // string.
        String quoted = JSONObject.quote(value == null ? "" : value);
        return quoted.substring(1, quoted.length() - 1);
    }


    /**
     * Schedules directly with a CREATE_ALARM payload, without the date or receiver checks of
     * setupNotification.
     */
    public static void addAlarmFromPush(Push push, Context context) {
        Dr.i("ADD ALARM");
        String gson = createJsonFromPushObject(push, PushReceiver.CREATE_ALARM);
        PushReceiver.createAlarm(gson, context);
    }

    public static void cancelAlarm(Push push, Context context) {
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // PendingIntent lookup compares request code and Intent.filterEquals, which ignores
        // extras, so this bare SHOW intent matches the one createAlarm registered with its JSON.
        Intent alarmIntent = new Intent(PushReceiver.SHOW);
        int hashCode = push.hashCode();
        PendingIntent pendIntent = PendingIntent.getBroadcast(context, hashCode, alarmIntent, 0);
        alarmMgr.cancel(pendIntent);
        // Weekly alarms live under hashCode + 1..7, so they need cancelling separately from the
        // one-shot code.
        cancelWeekDayAlarms(context, alarmMgr, alarmIntent, hashCode);
        Prefs.removeAlarm(context, push.hashCode());
        Dr.w("hashCode " + hashCode);
    }

    // PushReceiver.createAlarm sets a weekly alarm for each week day under hashCode + day
    private static void cancelWeekDayAlarms(Context context, AlarmManager alarmMgr, Intent alarmIntent, int hashCode) {
        // Days 1 to 7 match the Joda day numbers createAlarm adds to the hash. Example: hashCode
        // 500 cancels codes 501 to 507.
        for (int day = 1; day <= 7; day++) alarmMgr.cancel(PendingIntent.getBroadcast(context, hashCode + day, alarmIntent, 0));
    }

    public static void removeAlarms(Context context) {
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(PushReceiver.SHOW);

        // cancel pending
        Map<String,Integer> alarms = (Map<String,Integer>) Prefs.alarmPrefs(context).getAll();
        for (Map.Entry<String, Integer> entry : alarms.entrySet()) {
            Dr.d("map values", entry.getKey() + ": " + entry.getValue().toString());
            int hashCode = entry.getValue();
            PendingIntent pendIntent = PendingIntent.getBroadcast(context, hashCode, alarmIntent, 0);
            alarmMgr.cancel(pendIntent);
            cancelWeekDayAlarms(context, alarmMgr, alarmIntent, hashCode);
        }
        // Stored codes are cleared only after every recorded alarm has been cancelled.
        Prefs.clearAlarmCodes(context);
    }

    /**
     * Reconfigure pending alarms if this is first login
     */
    public static void synchronizeAlarms(List<Push> pushes, Context context) {
        if (Prefs.isFirstLogin(context)) {
            // Flag is cleared before the loop, so the re-creation runs at most once.
            Prefs.setIsFirstLogin(context, false);
            for (Push push : pushes) {
                // Only pushes that have an alarm not yet expired are rescheduled.
                if (push.getHasAlarm() && push.isAlarmNotExpired()) {
                    addAlarmFromPush(push, context);
                }
            }
        }
    }

}
