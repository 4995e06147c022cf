/*
 * Wraps two private SharedPreferences files. "alarmprefs" maps alarm ids, stored as string keys,
 * to request codes, and "main" holds a first-login flag that reads true until it is set. Writes
 * use commit, so they finish before returning.
 */
package com.binaryfork.pushtime;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs
{

    private static SharedPreferences prefs(Context context)
    {
        return context.getSharedPreferences("main", Context.MODE_PRIVATE);
    }

    public static SharedPreferences alarmPrefs(Context context)
    {
        return context.getSharedPreferences("alarmprefs", Context.MODE_PRIVATE);
    }

    /**
     * Overwrites any code already stored for the same id, and returns the code passed in so
     * callers can use it inline.
     */
    public static int addAlarm(Context context, int id, int code)
    {
        alarmPrefs(context).edit().putInt(String.valueOf(id), code).commit();
        return code;
    }

    public static void removeAlarm(Context context, int id)
    {
        alarmPrefs(context).edit().remove(String.valueOf(id)).commit();
    }

    /**
     * Reads a separate "alarmRequestCode" key and returns 0 when it is absent; nothing in this
     * class writes that key.
     */
    public static int getAlarmRequestCode(Context context)
    {
        return alarmPrefs(context).getInt("alarmRequestCode", 0);
    }

    public static void clearAlarmCodes(Context ctx)
    {
        alarmPrefs(ctx).edit().clear().commit();
    }

    public static boolean isFirstLogin(Context ctx)
    {
        return prefs(ctx).getBoolean("isFirstLogin", true);
    }

    public static void setIsFirstLogin(Context ctx, boolean first)
    {
        prefs(ctx).edit().putBoolean("isFirstLogin", first).commit();
    }
}
