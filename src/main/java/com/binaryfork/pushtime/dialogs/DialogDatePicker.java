package com.binaryfork.pushtime.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import com.binaryfork.pushtime.BaseApplication;
import com.binaryfork.pushtime.bus.DialogDateResultEvent;

import java.util.Calendar;

/**
 * The framework date picker at calendar's date; a set date is written into calendar (the time of
 * day is kept) and posted as DialogDateResultEvent.
 */
public class DialogDatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    /**
     * Must be set before the dialog is shown; onCreateDialog reads it.
     */
    public Calendar calendar;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Calendar and the picker both count months from 0, so the month is passed unchanged.
        return new DatePickerDialog(getActivity(), this,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Only year, month and day change; the hour and minute stay as they were.
        calendar.set(year, month, day);
        // The event carries the caller's own Calendar, already changed.
        BaseApplication.getEventBus().post(new DialogDateResultEvent(calendar));
    }
}
