/*
 * Sends analytics events to Parse in the background. These are an app-open record for an intent, a
 * "read" event tagged with the screen that was opened, and a "Settings" event carrying the user's
 * current preference values as strings.
 */
package com.binaryfork.pushtime.network;

import android.content.Context;
import android.content.Intent;

import com.binaryfork.pushtime.SettingsActivity;
import com.parse.ParseAnalytics;

import java.util.HashMap;
import java.util.Map;

public class ParseAnalyticsHelper {

    public static void trackOpened(Intent data) {
        ParseAnalytics.trackAppOpenedInBackground(data);
    }

    public static void trackPopularOpened() {
        // Opening the popular screen and opening settings share the event name "read" and differ
        // only in the activity dimension.
        Map<String, String> dimensions = new HashMap<>();
        dimensions.put("activity", "popular");
        ParseAnalytics.trackEventInBackground("read", dimensions);
    }

    public static void trackSettingsOpened() {
        Map<String, String> dimensions = new HashMap<>();
        dimensions.put("activity", "settings");
        ParseAnalytics.trackEventInBackground("read", dimensions);
    }

    public static void trackSettings(Context context) {
        Map<String, String> dimensions = new HashMap<>();
        // Each boolean setting is sent as the string "true" or "false", since the dimensions map
        // holds only strings.
        dimensions.put("24 hour", String.valueOf(SettingsActivity.is24hours(context)));
        dimensions.put("Single notification" ,String.valueOf(SettingsActivity.groupPushes(context)));
        dimensions.put("Show notifications", String.valueOf(SettingsActivity.isShowNotifications(context)));
        dimensions.put("Vibrate", String.valueOf(SettingsActivity.hasVibrate(context)));
        dimensions.put("Sound", String.valueOf(SettingsActivity.hasSound(context)));
        ParseAnalytics.trackEventInBackground("Settings", dimensions);
    }
}
