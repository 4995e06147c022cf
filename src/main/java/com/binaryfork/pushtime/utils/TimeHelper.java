/*
 * Formats alarm and creation times as relative spans, clock times and short dates, and fills a
 * push's time views and pie progress. setupTimeViews picks a layout for each push and calls
 * getDate, getTimeSpanned and getLongRelativeTime. getShortRelativeTime feeds two wrappers, which
 * add " ago" or fall back to a date. Each call compares against the current device clock, so
 * results shift as time passes.
 */
package com.binaryfork.pushtime.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import com.binaryfork.pushtime.SettingsActivity;
import com.binaryfork.pushtime.network.Push;
import com.binaryfork.pushtime.view.PieImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatterBuilder;

public class TimeHelper {

    /**
     * convert the time left to String
     * @return < 23 hours format 1 hour ago, >= 23 hours format date
     */
    public static String getRelativeTimeForLessThanDay(final Calendar cal){
        DateTime now = new DateTime();
        DateTime expire = new DateTime(cal);

        String label;
        // The hour count is absolute, so past and future times both get " ago" below 23 hours. A
        // time 5 hours off in either direction yields "5 hours ago".
        int hours = Math.abs(Hours.hoursBetween(now, expire).getHours());

        if (hours < 23) {
            label = getShortRelativeTime(cal)+ " ago";
        } else {
            label = getDate(cal);
        }
        return label;
    }

    /**
     * Relative time
     * @return abbreviated relative time span string
     */
    public static Spanned getRelativeTime(Calendar cal) {
        // Gets an abbreviated string from DateUtils at second granularity, then passes it through
        // Html.fromHtml to return a Spanned.
        String pushTime = String.valueOf(DateUtils.getRelativeTimeSpanString(cal.getTimeInMillis(),
                Calendar.getInstance().getTimeInMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
        return Html.fromHtml(pushTime);
    }
    /**
     * The pattern follows the 24-hour setting. SimpleDateFormat uses the default locale, so the
     * am/pm marker is localized.
     */
    public static String getTime(Calendar cal, Context context){
        SimpleDateFormat sdf;
        if(SettingsActivity.is24hours(context)){
            sdf = new SimpleDateFormat("HH:mm");
        } else {
            sdf = new SimpleDateFormat("hh:mm a");
        }
        return sdf.format(cal.getTimeInMillis());

    }

    public static Spannable getTimeSpanned(Calendar cal, Context context) {
        SimpleDateFormat sdf;
        if (SettingsActivity.is24hours(context)) {
            sdf = new SimpleDateFormat("HH:mm");
        } else {
            sdf = new SimpleDateFormat("hh:mm a");
        }
        String timeString = sdf.format(cal.getTimeInMillis());
        SpannableStringBuilder pushTimeSpannable = new SpannableStringBuilder(timeString);
        if (!SettingsActivity.is24hours(context)) {
            // "hh:mm a" puts the marker after index 5, so in "07:30 PM" the span shrinks " PM" to
            // 66% size. In 24-hour mode there is no marker and no span.
            pushTimeSpannable.setSpan(new RelativeSizeSpan(0.66f), 5, pushTimeSpannable.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return pushTimeSpannable;
    }

    public static String getDate(Calendar cal) {
        // The result is the day, the abbreviated month name, and the year only when it differs
        // from the current year.
        String year = " " + String.valueOf(cal.get(Calendar.YEAR));
        if (cal.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
            year = "";
        }
        return cal.get(Calendar.DAY_OF_MONTH) + " " + new SimpleDateFormat("MMM").format(cal.getTime()) + year;
    }
    /**
     * @param cal - the time for future notification
     * @return if is future, time format e.g. 1 week. Otherwise, date format
     */
    public static String getFutureShortRelativeTime(Calendar cal) {
        String pushTimeString = getShortRelativeTime(cal);
        // A time equal to now is not after it, so it also gets the date form.
        if (!cal.after(Calendar.getInstance())) {
            pushTimeString = getDate(cal);
        }
        return pushTimeString;
    }
    /**
     * Short relative time
     * @return - shorter time format, e.g. 1 year
     */
    public static String getShortRelativeTime(Calendar cal) {
        long now = System.currentTimeMillis();
        DateTime dtNow = new DateTime(Calendar.getInstance());
        DateTime dtCreation = new DateTime(cal);

        // Unit is picked from the absolute gap, but the period fields are signed, so a leading "-"
        // can appear and is stripped before the singular check.
        long difference = Math.abs(cal.getTimeInMillis() - now);

        Period period = new Period(dtCreation, dtNow);
        PeriodFormatterBuilder formatterBuilder = new PeriodFormatterBuilder();
        // Only one period field is printed: the first threshold the gap exceeds picks it. A 10-day
        // gap exceeds a week, so the weeks field prints "1 week" and the other 3 days are dropped.
        if (difference > DateUtils.YEAR_IN_MILLIS) {
            formatterBuilder.appendYears().appendSuffix(" year");
        } else if (difference > DateUtils.DAY_IN_MILLIS * 30) {
            formatterBuilder.appendMonths().appendSuffix(" month");
        } else if (difference > DateUtils.WEEK_IN_MILLIS) {
            formatterBuilder.appendWeeks().appendSuffix(" week");
        } else if (difference > DateUtils.DAY_IN_MILLIS) {
            formatterBuilder.appendDays().appendSuffix(" day");
        } else if (difference > DateUtils.HOUR_IN_MILLIS) {
            formatterBuilder.appendHours().appendSuffix(" hour");
        } else if (difference > DateUtils.MINUTE_IN_MILLIS) {
            // The minute and second suffixes have no leading space, which gives forms such as
            // "5mins" or "1min".
            formatterBuilder.appendMinutes().appendSuffix("min");
        } else if (difference > DateUtils.SECOND_IN_MILLIS) {
            formatterBuilder.appendSeconds().appendSuffix("sec");
        }

        String elapsed = formatterBuilder.toFormatter().print(period).replace("-", "");

        String suffix = "s";
        // Singular only for exactly 1, with or without a space before the unit ("1 week", "1min").
        if (elapsed.matches("1\\D.*")) {
            suffix = "";
        }
        return String.format("%s%s", elapsed, suffix);
    }
    public static Spannable getLongRelativeTime(Calendar cal) {
        DateTime dtEnd = new DateTime();
        DateTime dtStart = new DateTime(cal);

        Period period = new Period(dtStart, dtEnd);

        // Both counts run from now to cal, so they are positive for future times. Period runs the
        // other way, and its fields are made absolute below.
        int days = Days.daysBetween(dtEnd, dtStart).getDays();
        int hours = Hours.hoursBetween(dtEnd, dtStart).getHours();

        SpannableStringBuilder pushTimeSpannable = new SpannableStringBuilder();
        String replacementString = "";
        // More than one day shows whole days only: 3 days 5 hours ahead prints "3 days". Exactly
        // one day falls to the hours branch and prints, for example, "30 h ", skipping minutes.
        if (days > 1) {
            replacementString = String.valueOf(days);
            pushTimeSpannable.append(replacementString);
            pushTimeSpannable.append(" days");
        } else {
            if (hours >= 1) {
                replacementString = String.valueOf(hours);
                pushTimeSpannable.append(replacementString);
                pushTimeSpannable.append(" h ");
            }
            // Minutes come from the Period's minute field, the remainder after hours: 2 h 15 min
            // ahead gives "2 h 15 min". Seconds appear only when the time is under an hour away
            // and minutes are zero, for example "40 sec".
            if (hours < 24) {
                int minutes = Math.abs(period.getMinutes());
                if (minutes > 0) {
                    pushTimeSpannable.append(String.valueOf(minutes));
                    pushTimeSpannable.append(" min");
                    if (hours < 1) {
                        replacementString = String.valueOf(minutes);
                    }
                } else if (hours < 1) {
                    int seconds = Math.abs(period.getSeconds());
                    replacementString = String.valueOf(seconds);
                    pushTimeSpannable.append(replacementString);
                    pushTimeSpannable.append(" sec");
                }
            }
        }

        // Everything after the leading number is drawn at 66%. In "2 h 15 min", replacementString
        // is "2", so " h 15 min" is shrunk.
        pushTimeSpannable.setSpan(new RelativeSizeSpan(0.66f), replacementString.length(),// start
                pushTimeSpannable.length(), // end
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return pushTimeSpannable;
    }

    public static void setupTimeViews(Push push, TextView txtEta, TextView txtEtaTime, PieImageView pie) {
        Calendar currentTime = Calendar.getInstance();
        Calendar timeEta = push.getAlarmCalendar();
        int progressColor;

        // A colour of 0 selects the pink default. The pie and both text views share the chosen
        // colour.
        if (push.getColor() != 0) {
            progressColor = push.getColor();
        } else {
            progressColor = 0xFFFF4081;// Pink
        }
        pie.setPieColor(progressColor);
        txtEta.setTextColor(progressColor);
        txtEtaTime.setTextColor(progressColor);

        // There are three layouts: repeating weekdays, a one-off alarm still ahead, or anything
        // else (a past alarm or no alarm).
        if (push.getWeekDaysAlarm() != null && push.getWeekDaysAlarm().size() > 0) {
            txtEta.setVisibility(View.VISIBLE);
            txtEtaTime.setVisibility(View.VISIBLE);

            String repeatUntil;
            if (!push.hasRepeatUntil()){
                repeatUntil = "";
            } else {
                repeatUntil = "\nuntil "+ getDate(timeEta);
            }
            // All seven weekdays collapse to "Every day"; otherwise the push's weekday string is
            // shown. Either way, the until date follows when one is set.
            txtEta.setText(push.getWeekDaysAlarm().size() == 7 ? "Every day" + repeatUntil : push.getWeekDaysAlarmString() + repeatUntil);
            txtEtaTime.setText(getTimeSpanned(timeEta, txtEtaTime.getContext()));
        } else if (timeEta != null && timeEta.after(currentTime)) {
            txtEta.setVisibility(View.VISIBLE);
            txtEtaTime.setVisibility(View.VISIBLE);
            txtEtaTime.setText(getLongRelativeTime(timeEta));
            txtEta.setText(getDate(timeEta));

            // Progress is updated only when a period is set, which keeps calculateProgress from
            // dividing by zero. It is also skipped when the pie's progress is -1.
            if (push.getProgressPeriod() != 0 && pie.getProgress() != -1) {
                int progress = calculateProgress(push, currentTime);
                pie.setProgressInvalidate(progress);
            }
        } else {
            Calendar creationTime = Calendar.getInstance();
            creationTime.setTimeInMillis(push.getCreatedTime());
            // txtEta is hidden when the created time is 0, but its text is still set below.
            if (push.getCreatedTime() != 0) {
                txtEta.setVisibility(View.VISIBLE);
            } else {
                txtEta.setVisibility(View.GONE);
            }
            txtEtaTime.setVisibility(View.GONE);
            if (timeEta == null) {
                // With no alarm time, the creation time supplies the date shown.
                timeEta = creationTime;
            }
            txtEta.setText(getDate(timeEta));
            txtEta.setTextColor(Color.LTGRAY);
            // A pie whose progress is -1 is left unchanged. Otherwise, an alarm push with a
            // progress period shows 0, and every other push shows 100.
            if (pie.getProgress() != -1 && push.getHasAlarm()) {
                pie.setProgressInvalidate(push.getProgressPeriod() == 0 ? 100 : 0);
            } else if (pie.getProgress() != -1) {
                pie.setProgressInvalidate(100);
            }
        }
    }

    /**
     * Returns remaining time as a percentage of the progress period: 30 minutes left of a
     * 60-minute period gives 50. A time already past gives a negative value. More time left than
     * the period gives over 100.
     */
    public static int calculateProgress(Push push, Calendar currentTime) {
        //  set progress time based on progress period
        float dif = push.getAlarmDate() - currentTime.getTimeInMillis();
        return (int) (dif / push.getProgressPeriod() * 100);

    }
}
