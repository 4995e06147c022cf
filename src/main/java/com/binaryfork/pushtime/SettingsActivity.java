/*
 * Shows the preference screen built from the settings XML resource, and offers static readers over
 * the default shared preferences. Other code can read the enable, sound, vibration, grouping,
 * 24-hour and sorting choices without holding the fragment. Each reader fetches the preferences
 * again and gives its own default when the key has never been written.
 */
package com.binaryfork.pushtime;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

public class SettingsActivity extends PreferenceFragment {

    public static final String PREF_ENABLE = "pref_enable";

    public static final String PREF_SOUND = "pref_sound";

    public static final String PREF_VIBRATE = "pref_vibrate";

    public static final String PREF_GROUP_PUSHES = "pref_group_pushes";

    /**
     * The sorting choice is stored as a string and read back as an int, which is meant to match
     * one of the PREF_SORTING_ constants below.
     */
    public static final String PREF_SORTING = "pref_sorting";

    public static final int PREF_SORTING_CREATION = 0;

    public static final int PREF_SORTING_TIME_LEFT = 1;

    public static final int PREF_SORTING_CATEGORY = 2;

    public static final int PREF_SORTING_COLOR = 3;

    public static final String TWENTYFOUR_HOURS = "pref_twentyfour";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getSorting(Context context) {
        // The default "0" maps to PREF_SORTING_CREATION; a stored value that is not a decimal
        // integer makes parseInt throw NumberFormatException.
        return Integer.parseInt(prefs(context).getString(PREF_SORTING, "0"));
    }

    public static boolean isShowNotifications(Context context) {
        return prefs(context).getBoolean(PREF_ENABLE, true);
    }

    public static boolean hasSound(Context context) {
        return prefs(context).getBoolean(PREF_SOUND, false);
    }

    public static boolean hasVibrate(Context context) {
        return prefs(context).getBoolean(PREF_VIBRATE, true);
    }

    public static boolean groupPushes(Context context) {
        return prefs(context).getBoolean(PREF_GROUP_PUSHES, false);
    }

    public static boolean is24hours(Context context) {
        return prefs(context).getBoolean(TWENTYFOUR_HOURS, true);
    }
}
