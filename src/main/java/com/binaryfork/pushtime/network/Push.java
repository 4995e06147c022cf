/*
 * Wraps one push record stored in Parse under the timestamp class, exposing typed getters and
 * setters over string keys; the public constants name the keys that the query builders filter on.
 * Several setters ignore null so an earlier value survives, while setUserReceiver removes its key
 * on null. Alarm scheduling combines the alarm time in milliseconds with an optional sorted
 * week-day list: getAlarmCalendar turns the stored time into a Calendar and getNearestDateCalendar
 * moves it to the next listed weekday. The bitmap and listViewInvisibility fields are plain Java
 * fields and are not saved with the object.
 */
package com.binaryfork.pushtime.network;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;

@ParseClassName("timestamp")
public class Push extends ParseObject {

    public static final String UPDATED_TIME = "updatedtime";
    public static final String USERID = "userid";
    public static final String USERNAME = "username";
    public static final String RECEIVER_USERNAME = "receiverusername";
    public static final String ALARM_TIME = "alarm";
    public static final String SUBSCRIBERS = "subs";
    public static final String SUBSCRIBERS_COUNT = "subscount";
    public static final String ARCHIVED = "archived";
    public static final String PUBLIC = "public";
    public static final String EDITED = "edited";
    public static final String COPIED = "copied";
    public static final String NOTIFY_ID = "notify_id";
    public static final String HAS_ALARM = "hasalarm";
    public static final String LIST_CHECKS = "listchecks";
    public static final String LIST_STRINGS = "liststrings";
    public static final String LOCATION = "location";
    public static final String LOCATION_INFO = "location_i";
    public boolean listViewInvisibility;
    public Bitmap bitmap;
    private transient String notificationTitle;

    public void setCreatedTime() {
        put(UPDATED_TIME, System.currentTimeMillis());
    }

    public long getCreatedTime() {
        return getLong(UPDATED_TIME);
    }

    public void setProgressPeriod() {
        // Stores the absolute gap between now and the alarm, so an alarm 10 s in the past or 10 s
        // ahead both give 10000 ms.
        put("progPeriod", Math.abs(System.currentTimeMillis() - getAlarmDate()));
    }

    public void setProgressPeriod(long progress) {
        put("progPeriod", progress);
    }

    public long getProgressPeriod() {
        return getLong("progPeriod");
    }

    public void setIconResName(String iconResName) {
        put("iconResName", iconResName);
    }

    public String getIconResName() {
        return getString("iconResName");
    }

    public String getText() {
        return getString("text");
    }

    public void setText(String text) {
        if (text != null) {
            put("text", text);
        }
    }

    public int getColor() {
        return getInt("color");
    }

    public void setColor(int color) {
        put("color", color);
    }

    public String getUrl() {
        return getString("url");
    }

    public void setUrl(String url) {
        if (url != null) {
            put("url", url);
        }
    }

    public void addSubscriber() {
        // increment is sent as a counter change when saved, so concurrent subscribers don't
        // overwrite each other's counts.
        increment(SUBSCRIBERS_COUNT);
    }

    public void removeSubscriber(String username) {
        increment(SUBSCRIBERS_COUNT, -1);
    }

    public int getSubscribersCount() {
        return getInt(SUBSCRIBERS_COUNT);
    }

    public void setHasAlarm(boolean hasAlarm) {
        put(HAS_ALARM, hasAlarm);
    }

    public boolean getHasAlarm() {
        return getBoolean(HAS_ALARM);
    }

    public boolean isAlarmNotExpired() {
        Calendar now = Calendar.getInstance();
        // Needs a positive alarm time, because getAlarmCalendar returns null otherwise; after is
        // strict, so an alarm at exactly this moment counts as expired.
        return getAlarmCalendar().after(now);
    }

    public void setAlarmDate(long alarmDate) {
        put(ALARM_TIME, alarmDate);
    }

    public Long getAlarmDate() {
        return getLong(ALARM_TIME);
    }

    public ParseFile getPhoto() {
        return getParseFile("photo");
    }

    public String getPhotoUrl() {
        return getString("photoUrl");
    }

    public void setPhoto(ParseFile parseFile) {
        if (parseFile != null) {
            put("photo", parseFile);
            // The URL is stored alongside the file so getPhotoUrl can read it without loading the
            // ParseFile; a null file leaves both keys untouched.
            put("photoUrl", parseFile.getUrl());
        }
    }

    public void setPublic(boolean isPublic) {
        put(PUBLIC, isPublic);
    }

    public boolean getPublic() {
        return getBoolean(PUBLIC);
    }

    public void setEdited(boolean edited) {
        put(EDITED, edited);
    }

    public boolean getEdited() {
        return getBoolean(EDITED);
    }

    public void setCopied(boolean copied) {
        put(COPIED, copied);
    }

    public boolean getCopied() {
        return getBoolean(COPIED);
    }

    public void setArchived(boolean archived) {
        put(ARCHIVED, archived);
    }

    public boolean isArchived() {
        return getBoolean(ARCHIVED);
    }

    public void setUserReceiver(String userreceiver) {
        // Unlike the other string setters, null here removes the key, so a push can stop being
        // addressed to anyone.
        if (userreceiver == null) {
            remove(RECEIVER_USERNAME);
        }
        else {
            put(RECEIVER_USERNAME, userreceiver);
        }
    }

    public String getUserReceiver() {
        return getString(RECEIVER_USERNAME);
    }

    public void setUsername(String username) {
        if (username != null) {
            put(USERNAME, username);
        }
    }

    public String getUsername() {
        return getString(USERNAME);
    }

    public void setUserId(String userid) {
        if (userid != null) {
            put(USERID, userid);
        }
    }

    public String getUserId() {
        return getString(USERID);
    }

    public void setCategory(int category) {
        put("category", category);
    }

    public int getCategory() {
        return getInt("category");
    }

    public void setWeekDaysAlarm(List<Integer> dayOfWeek) {
        // Sorts the caller's own list in place before storing it, so the saved list and the label
        // are ascending. Days use Joda numbering, Monday 1 to Sunday 7: [5, 1, 3] becomes [1, 3,
        // 5] and, in an English locale, "Mon, Wed, Fri". An empty list stores an empty label.
        Collections.sort(dayOfWeek);
        put("weekDaysAlarm", dayOfWeek);
        int size = dayOfWeek.size();
        String str = "";
        for (int i = 0; i < size; i++) {
            String commaAndSpace = i == size - 1 ? "" : ", ";
            LocalDate localDate = new LocalDate();
            // Only the weekday name of this date is printed, so which week it lands in doesn't
            // matter; a value outside 1 to 7 makes withDayOfWeek throw.
            localDate = localDate.withDayOfWeek(dayOfWeek.get(i));
            str += DateTimeFormat.forPattern("EEE").print(localDate) + commaAndSpace;
        }
        put("weekDaysAlarmString", str);
    }

    public List<Integer> getWeekDaysAlarm() {
        return getList("weekDaysAlarm");
    }

    public void setRepeatUntil(boolean isRepeatForever) {
        put("isRepeatForever", isRepeatForever);
    }

    public boolean hasRepeatUntil() {
        return getBoolean("isRepeatForever");
    }

    public String getWeekDaysAlarmString() {
        return getString("weekDaysAlarmString");
    }

    public void setNotifyId() {
        // Joins the current user's object id, a random number from 0 to 99 and the current millis,
        // e.g. abc, 42 and 1000 give abc42_1000; it requires a logged-in user, and userPushesQuery
        // matches on this value.
        put(NOTIFY_ID, ParseUser.getCurrentUser().getObjectId() +
                new Random().nextInt(100) +
                "_" + System.currentTimeMillis());
    }

    public String getNotifyId() {
        return getString(NOTIFY_ID);
    }

    public void setListItems(byte[] listChecks, JSONArray listStrings) {
        put(LIST_CHECKS, listChecks);
        put(LIST_STRINGS, listStrings);
    }

    public void setLocation(LatLng latLng) {
        // Converted to a ParseGeoPoint so the places query can test whereExists on the location
        // key.
        ParseGeoPoint geoPoint = new ParseGeoPoint(latLng.latitude, latLng.longitude);
        put(LOCATION, geoPoint);
    }

    public ParseGeoPoint getLocation() {
        return getParseGeoPoint(LOCATION);
    }

    public void setLocationInfo(String locationInfo) {
        put(LOCATION_INFO, locationInfo);
    }

    public String getLocationInfo() {
        return getString(LOCATION_INFO);
    }

    public Calendar getAlarmCalendar() {
        long time = getLong(ALARM_TIME);
        Calendar calendar = null;
        // Parse reads a missing number as 0, so an unset or non-positive alarm yields null rather
        // than a Calendar at the epoch.
        if (time > 0) {
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
        }
        return calendar;
    }

    public Calendar getNearestDateCalendar() {
        Calendar calendar = Calendar.getInstance();
        // Starts from the alarm time. If no week days are set, that moment is returned unchanged.
        calendar.setTimeInMillis(getLong(ALARM_TIME));

        // The week-day list must be set, since size() is called on it directly.
        List<Integer> dayOfWeekList = getWeekDaysAlarm();
        if (dayOfWeekList.size() > 0) {
            DateTime dateNow = new DateTime(getLong(ALARM_TIME));
            DateTime dateTime = dateNow;
            DateTime closest = null;

            for (int dayOfWeek : dayOfWeekList) {
                // withDayOfWeek keeps the alarm's week and time of day, so each candidate is that
                // weekday in the alarm's own week, and only days strictly after the alarm qualify:
                // for an alarm on Wednesday 09:00 with days [1, 5], Monday is skipped and Friday
                // 09:00 is chosen.
                dateTime = dateTime.withDayOfWeek(dayOfWeek);
                boolean isAfter = dateTime.isAfter(dateNow);
                if (isAfter) {
                    if (closest == null || dateTime.isBefore(closest)) {
                        closest = dateTime;
                    }
                }
            }

            // If no listed day falls after now, the earliest listed day of the following week is used.
            if (closest == null) {
                // For days [1, 3] and the same Wednesday alarm, Wednesday equals the alarm and is
                // not after it, so the result is Monday 09:00 of the next week.
                closest = dateNow.withDayOfWeek(Collections.min(dayOfWeekList)).plusWeeks(1);
            }

            calendar.setTimeInMillis(closest.getMillis());
        }

        return calendar;
    }

    public void setIconEmojiCode(String emojiCode) {
        put("emojiCode", emojiCode);
    }

    public String getIconEmojiCode() {
        return getString("emojiCode");
    }
}
