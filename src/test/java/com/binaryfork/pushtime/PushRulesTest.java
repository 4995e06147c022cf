/*
 * Checks the rules the create card, the list and the alarms use. These cover TimeHelper's date,
 * time and relative-time texts, progress and time-view setup, Push's next listed week day and its
 * JSON round trip. They end with the create card's repeat-until rule. Times come from fromNow,
 * relative to the current clock, so progress checks allow a delta of 1.
 */
package com.binaryfork.pushtime;

import android.app.DatePickerDialog;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.binaryfork.pushtime.network.Push;
import com.binaryfork.pushtime.receiver.PushHandler;
import com.binaryfork.pushtime.receiver.PushReceiver;
import com.binaryfork.pushtime.utils.TimeHelper;
import com.binaryfork.pushtime.view.PieImageView;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.*;

/** The rules the card, the list and the alarms rest on. */
public class PushRulesTest extends AppTestBase {
    /**
     * Month is zero-based as in Calendar; seconds and milliseconds are zeroed so getTime
     * comparisons are exact.
     */
    static Calendar at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(year, month, day, hour, minute, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    static Calendar fromNow(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis() + millis);
        return c;
    }

    /**
     * Week days keep the order given, for example 3 then 1; the JSON check expects them sorted.
     */
    static Push alarmPush(Calendar alarm, Integer... days) {
        Push push = new Push();
        push.setAlarmDate(alarm.getTimeInMillis());
        push.setWeekDaysAlarm(new ArrayList<>(Arrays.asList(days)));
        return push;
    }

    @Test
    public void timeTextsAndProgress() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // A date in the current year omits the year; any other year appends it.
        assertEquals("5 Mar", TimeHelper.getDate(at(year, Calendar.MARCH, 5, 9, 5)));
        assertEquals("5 Mar 2019", TimeHelper.getDate(at(2019, Calendar.MARCH, 5, 9, 5)));
        // 24-hour time by default; with TWENTYFOUR_HOURS off it is 12-hour with a zero-padded hour
        // and AM or PM.
        assertEquals("21:05", TimeHelper.getTime(at(2019, 2, 5, 21, 5), app));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(SettingsActivity.TWENTYFOUR_HOURS, false).commit();
        assertEquals("09:05 PM", TimeHelper.getTime(at(2019, 2, 5, 21, 5), app));
        Spannable spanned = TimeHelper.getTimeSpanned(at(2019, 2, 5, 21, 5), app);
        // The size span starts at index 5, right after "09:05", so it covers only the AM/PM part.
        assertEquals(5, spanned.getSpanStart(spanned.getSpans(0, spanned.length(), RelativeSizeSpan.class)[0]));

        long minute = 60000, hour = 60 * minute, day = 24 * hour;
        // Three days plus an hour reads as whole days only; the extra 30 s on the next cases keeps
        // the minute count from dropping while the test runs.
        assertEquals("3 days", TimeHelper.getLongRelativeTime(fromNow(3 * day + hour)).toString());
        assertEquals("2 h 15 min", TimeHelper.getLongRelativeTime(fromNow(2 * hour + 15 * minute + 30000)).toString());
        assertEquals("45 min", TimeHelper.getLongRelativeTime(fromNow(45 * minute + 30000)).toString());
        Spannable left = TimeHelper.getLongRelativeTime(fromNow(45 * minute + 30000));
        // The span starts at index 2, after "45", so it covers the unit.
        assertEquals(2, left.getSpanStart(left.getSpans(0, left.length(), RelativeSizeSpan.class)[0]));

        // progress: the share of the period (set when sent) still left
        Push half = alarmPush(fromNow(30 * minute));
        half.setProgressPeriod(hour);
        // 30 minutes left of a one-hour period is 50 percent.
        assertEquals(50, TimeHelper.calculateProgress(half, Calendar.getInstance()), 1);
        Push sent = alarmPush(fromNow(hour));
        // The no-argument form takes the period from now to the alarm, so progress right after
        // sending is 100.
        sent.setProgressPeriod();
        assertEquals(100, TimeHelper.calculateProgress(sent, Calendar.getInstance()), 1);

        // the row's and card's time views
        TextView eta = new TextView(app), etaTime = new TextView(app);
        PieImageView pie = new PieImageView(app);
        Calendar ahead = fromNow(3 * day + hour);
        half.setAlarmDate(ahead.getTimeInMillis());
        // 3 days 1 hour left of a 4-day period is 73 / 96 hours, about 76 percent, the pie value
        // checked below.
        half.setProgressPeriod(4 * day);
        TimeHelper.setupTimeViews(half, eta, etaTime, pie);
        assertEquals(TimeHelper.getDate(ahead), eta.getText().toString());
        assertEquals("3 days", etaTime.getText().toString());
        assertEquals(76, pie.getProgress(), 1);

        // Week days 3 and 1 show as "Mon, Wed", and repeatUntil adds the end date on its own line;
        // the time view then shows the spanned time of day instead of a relative time.
        Push weekly = alarmPush(ahead, 3, 1);
        weekly.setRepeatUntil(true);
        TimeHelper.setupTimeViews(weekly, eta, etaTime, pie);
        assertEquals("Mon, Wed\nuntil " + TimeHelper.getDate(ahead), eta.getText().toString());
        assertEquals(TimeHelper.getTimeSpanned(ahead, app).toString(), etaTime.getText().toString());
        weekly = alarmPush(ahead, 1, 2, 3, 4, 5, 6, 7);
        TimeHelper.setupTimeViews(weekly, eta, etaTime, pie);
        assertEquals("Every day", eta.getText().toString());

        Calendar passed = fromNow(-day);
        Push old = alarmPush(passed);
        // For a past alarm the date stays, the relative time is hidden and the pie is empty.
        old.setHasAlarm(true);
        old.setProgressPeriod(day);
        TimeHelper.setupTimeViews(old, eta, etaTime, pie);
        assertEquals(TimeHelper.getDate(passed), eta.getText().toString());
        assertEquals(View.GONE, etaTime.getVisibility());
        assertEquals(0, pie.getProgress());
    }

    /** The next listed week day after the stored time; past the last one, the earliest one in the next week. */
    @Test
    public void nearestDateIsTheNextListedWeekDay() {
        Calendar wednesday = at(2024, Calendar.MAY, 15, 9, 30);
        // The date is a Wednesday; with days 5 and 1 the next one is Friday the 17th.
        assertEquals(at(2024, Calendar.MAY, 17, 9, 30).getTime(), alarmPush(wednesday, 5, 1).getNearestDateCalendar().getTime());
        // Day 3 is that same Wednesday, which does not count because it is not after the stored
        // time, so the next one is Monday the 20th.
        assertEquals(at(2024, Calendar.MAY, 20, 9, 30).getTime(), alarmPush(wednesday, 3, 1).getNearestDateCalendar().getTime());
    }

    @Test
    public void pushJsonKeepsQuotesBackslashesAndLineBreaks() throws Exception {
        Push push = alarmPush(fromNow(60000), 3, 1);
        // Quotes, backslashes and a line break must survive the JSON round trip.
        push.setText("Say \"hi\" to C:\\temp\nthen \\\"go\\\"");
        push.setUrl("example.com/?q=\"a\"");
        push.setIconResName("google_1f4dd");
        push.setColor(-11751600);
        String json = PushHandler.createJsonFromPushObject(push, PushReceiver.CREATE_ALARM);
        PushHandler.PushGsonObject parsed = new Gson().fromJson(json, PushHandler.PushGsonObject.class);
        assertEquals(push.getText(), parsed.text);
        assertEquals(push.getUrl(), parsed.url);
        assertEquals(PushReceiver.CREATE_ALARM, parsed.action);
        assertEquals(push.getAlarmDate().longValue(), parsed.alarmTime);
        // Week days given as 3, 1 come out sorted.
        assertArrayEquals(new int[] {1, 3}, parsed.weekDaysAlarm);
        assertEquals(-11751600, parsed.color);
        assertEquals("google_1f4dd", parsed.icon);
        assertEquals(push.hashCode(), parsed.hashCode);
        // A second, independent parser reads the same text.
        assertEquals(push.getText(), new org.json.JSONObject(json).getString("text"));
    }

    /** With week days picked, a date after today means "until" it, any other "forever". */
    @Test
    public void repeatUntilRule() throws Exception {
        PushActivityCreate list = openList(unique("t12r"));
        list.findViewById(R.id.fab).performClick();
        View card = list.findViewById(R.id.editLayout);
        // Opens the time options; with week days picked the date field starts at "Forever".
        actionButton(card, 0).performClick();
        ((ViewGroup) card.findViewById(R.id.timeLayout)).getChildAt(0).performClick();
        TextView date = (TextView) card.findViewById(R.id.datePicker);
        assertEquals("Forever", date.getText().toString());

        Calendar nextYearEarlierDay = Calendar.getInstance();
        nextYearEarlierDay.add(Calendar.DAY_OF_YEAR, -1);
        nextYearEarlierDay.add(Calendar.YEAR, 1);
        Calendar lastYearLaterDay = Calendar.getInstance();
        lastYearLaterDay.add(Calendar.DAY_OF_YEAR, 1);
        lastYearLaterDay.add(Calendar.YEAR, -1);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // Cases around the rule: tomorrow and a day next year that is earlier in the year are
        // after today, so they read "until"; a later day last year and today itself read
        // "Forever".
        Object[][] cases = {{tomorrow, true}, {nextYearEarlierDay, true}, {lastYearLaterDay, false}, {Calendar.getInstance(), false}};
        for (Object[] c : cases) {
            Calendar day = (Calendar) c[0];
            pick(date, R.id.custom);
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            tapDialogOk(picker);
            // The failure message names the date under test.
            assertEquals(day.getTime().toString(), (Boolean) c[1] ? TimeHelper.getDate(day) : "Forever", date.getText().toString());
        }
    }
}
