/*
 * Keeps a Push's alarm settings in step with a push editor's alarm rows: a time text, a date text
 * and seven week-day toggles. init stores the activity, push and ETA views, then setupTimerLayout
 * finds the rows, attaches click handlers and inflates the week-day views, so init must run before
 * any other method. A time or date click creates alarmDate as the current moment if it is unset,
 * then opens a picker. Its callbacks (onTimeSet, onDateSet) change alarmDate and call
 * updateTimePickers, which writes the push and refreshes the texts. Week-day toggles edit
 * weekDaysAlarm and go through updateWeekDays instead.
 */
package com.binaryfork.pushtime;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.binaryfork.pushtime.animations.Animations;
import com.binaryfork.pushtime.dialogs.DialogDatePicker;
import com.binaryfork.pushtime.network.Push;
import com.binaryfork.pushtime.utils.TimeHelper;
import com.binaryfork.pushtime.view.PieImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

public class PushCreateAlarmsHelper implements TimePickerDialog.OnTimeSetListener,
        DatePickerDialog.OnDateSetListener {
    //StateHelper
    private Activity activity;
    private Push push;
    /**
     * Null until a picker is opened or a week day is toggled; null means no one-time alarm, and
     * updateTimePickers then writes 0 as the push's alarm date.
     */
    private Calendar alarmDate;
    /**
     * Selected days as Joda ISO numbers 1 (Monday) to 7 (Sunday); the child view at index i of
     * weekDaysLayout stands for day i + 1.
     */
    private List<Integer> weekDaysAlarm = new ArrayList<>();
    //Views
    private TextView eta;
    private TextView etaTime;
    private PieImageView messageIcon;
    private ViewGroup weekDaysLayout;
    private ViewGroup dateLayout;
    private View untilDateText;
    private TextView timeTextView;
    private TextView dateTextView;
    private ViewStub timerStub;


    /**
     * The activity must already show its layout, since setupTimerLayout looks up the alarm rows
     * with findViewById straight away.
     */
    public void init(Activity activity, Push push, TextView eta, TextView etaTime, PieImageView messageIcon) {
        this.activity = activity;
        this.push = push;
        this.eta = eta;
        this.etaTime = etaTime;
        this.messageIcon = messageIcon;
        setupTimerLayout();
    }

    protected void showOrHideAlarms() {
        // isShown is false while the row or any ancestor is hidden, so the rows expand from 0 to
        // the row-height dimension, else they collapse.
        if (!dateLayout.isShown()) {
            int end = activity.getResources().getDimensionPixelSize(R.dimen.edit_date_layout_row_height);
            Animations.animateHeight(weekDaysLayout, 0, end);
            Animations.animateHeight(dateLayout, 0, end);
            weekDaysLayout.setVisibility(View.VISIBLE);
            dateLayout.setVisibility(View.VISIBLE);
            // Greys out any day view not in weekDaysAlarm so the row matches the list when it
            // reopens.
            setWeekDays();
        } else {
            hideAlarms();
        }
    }

    /**
     * Collapses by height; Animations.animateHeight hides the rows once they reach zero.
     */
    protected void hideAlarms() {
        int start = activity.getResources().getDimensionPixelSize(R.dimen.edit_date_layout_row_height);
        Animations.animateHeight(weekDaysLayout, start, 0);
        Animations.animateHeight(dateLayout, start, 0);
    }

    private void setupTimerLayout() {
        weekDaysLayout = (ViewGroup) activity.findViewById(R.id.timeLayout);
        dateLayout = (ViewGroup) activity.findViewById(R.id.dateLayout);
        untilDateText = activity.findViewById(R.id.untilDateText);
        timeTextView = (TextView) activity.findViewById(R.id.timePicker);
        dateTextView = (TextView) activity.findViewById(R.id.datePicker);
        timeTextView.setText("Now");
        dateTextView.setText("Today");
        // Inside the anonymous listeners this is the listener, so the helper is captured to be
        // passed as the picker callback.
        final PushCreateAlarmsHelper helper = this;
        timeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // alarmDate must exist before its hour and minute seed the picker; the final true
                // opens the picker in 24-hour mode.
                setupAlarmDate();
                final TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                        helper, alarmDate.get(Calendar.HOUR_OF_DAY), alarmDate.get(Calendar.MINUTE), true);
                timePickerDialog.show(activity.getFragmentManager(), "timePicker");
            }
        });
        dateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupAlarmDate();
                // Below Lollipop the library dialog reports back to onDateSet here; otherwise
                // DialogDatePicker is given the alarmDate Calendar object itself and no listener
                // from this helper.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    final DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                            helper, alarmDate.get(Calendar.YEAR), alarmDate.get(Calendar.MONTH), alarmDate.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.show(activity.getFragmentManager(), "datePicker");
                } else {
                    final DialogDatePicker newFragment = new DialogDatePicker();
                    newFragment.calendar = alarmDate;
                    newFragment.show(activity.getFragmentManager(), "datePicker");
                }
            }
        });
        // Runs once per init; each call appends seven more day views to weekDaysLayout.
        setupWeekDays();
    }

    /**
     * Lazy creation only: a date the user already set is kept until clearAlarm nulls it.
     */
    private void setupAlarmDate() {
        if (alarmDate == null) {
            alarmDate = Calendar.getInstance();
            alarmDate.setTimeInMillis(System.currentTimeMillis());
        }
    }

    /**
     * Only days missing from the list are reset. Example: with [1, 3], children 0 and 2 are left
     * alone and the other five are deselected and turned grey.
     */
    private void setWeekDays() {
        int grayColor = activity.getResources().getColor(android.R.color.darker_gray);

        for (int i = 0; i < 7; i++) {
            if (!weekDaysAlarm.contains(i + 1)) {
                TextView viewWeekDay = (TextView) weekDaysLayout.getChildAt(i);
                viewWeekDay.setSelected(false);
                viewWeekDay.setTextColor(grayColor);
            }
        }
    }

    private void setupWeekDays() {
        weekDaysLayout.setVisibility(View.VISIBLE);
        final int whiteColor = activity.getResources().getColor(android.R.color.white);
        final int grayColor = activity.getResources().getColor(android.R.color.darker_gray);
        // One view per ISO day; withDayOfWeek moves today's date within its week, and pattern EE
        // prints the short day name, e.g. Mon for 1 in an English locale.
        for (int i = 1; i < 8; i++) {
            final TextView viewWeekDay = (TextView) activity.getLayoutInflater().inflate(R.layout.view_week_day, null);
            LocalDate dateTime = new LocalDate();
            dateTime = dateTime.withDayOfWeek(i);
            viewWeekDay.setText(DateTimeFormat.forPattern("EE").print(dateTime));
            // Boxed so that weekDaysAlarm.remove removes this value; remove(int) would drop the
            // element at that index instead.
            final Integer weekDayNumber = i;
            viewWeekDay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selection state, text color and list membership change together, so a day is
                    // added when it turns selected and removed when it turns off.
                    viewWeekDay.setSelected(!viewWeekDay.isSelected());
                    viewWeekDay.setTextColor(viewWeekDay.isSelected() ? whiteColor : grayColor);
                    if (viewWeekDay.isSelected()) {
                        weekDaysAlarm.add(weekDayNumber);
                    } else {
                        weekDaysAlarm.remove(weekDayNumber);
                    }
                    updateWeekDays();
                }
            });
            weekDaysLayout.addView(viewWeekDay);
        }
    }

    /**
     * With days chosen, an alarmDate after today becomes the end date of the repetition
     * (repeatUntil true); today or earlier shows Forever. alarmDate must be set here, which
     * updateWeekDays ensures.
     */
    private void updateTimePickersWithWeekDays() {
        if (weekDaysAlarm.size() > 0) {
            if (LocalDate.fromCalendarFields(alarmDate).isAfter(LocalDate.now())) {
                push.setRepeatUntil(true);
                dateTextView.setText(TimeHelper.getDate(alarmDate));
            } else {
                push.setRepeatUntil(false);
                dateTextView.setText("Forever");
            }
            untilDateText.setVisibility(View.VISIBLE);
        } else if (untilDateText != null) {
            untilDateText.setVisibility(View.GONE);
        }
    }

    /**
     * Resets both the date and the days, then updateTimePickers writes 0 and a false has-alarm
     * flag.
     */
    private void clearAlarm() {
        alarmDate = null;
        weekDaysAlarm.clear();
        push.setWeekDaysAlarm(weekDaysAlarm);
        updateTimePickers();
    }

    private void updateWeekDays() {
        // Ensures the push gets a nonzero alarm date even when only week days were chosen; the
        // time and date texts are not rewritten here.
        setupAlarmDate();
        push.setAlarmDate(alarmDate.getTimeInMillis());
        push.setWeekDaysAlarm(weekDaysAlarm);
        setupTimeViews();
    }

    protected void updateTimePickers() {
        push.setAlarmDate(alarmDate == null ? 0 : alarmDate.getTimeInMillis());
        // && binds tighter than ||, so the push has an alarm with either a date or at least one
        // week day.
        push.setHasAlarm(alarmDate != null || weekDaysAlarm != null && weekDaysAlarm.size() > 0);
        timeTextView.setText(TimeHelper.getTime(alarmDate, activity.getApplicationContext()));
        dateTextView.setText(TimeHelper.getDate(alarmDate));
        setupTimeViews();
    }

    /**
     * Week-day texts are updated first, then the ETA views are built from the push.
     */
    protected void setupTimeViews() {
        updateTimePickersWithWeekDays();
        TimeHelper.setupTimeViews(push, eta, etaTime, messageIcon);
    }

    @Override
    public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minute) {
        // alarmDate is set by the click handler before the picker opens; seconds and milliseconds
        // stay those of the moment it was created.
        alarmDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
        alarmDate.set(Calendar.MINUTE, minute);
        updateTimePickers();
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        // The month is zero-based, as Calendar.MONTH was when it seeded the picker.
        alarmDate.set(Calendar.YEAR, year);
        alarmDate.set(Calendar.MONTH, month);
        alarmDate.set(Calendar.DAY_OF_MONTH, day);
        updateTimePickers();
    }
}
