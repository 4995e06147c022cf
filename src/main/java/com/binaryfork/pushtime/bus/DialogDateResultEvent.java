/*
 * Carries one Calendar value, set once through the constructor.
 */
package com.binaryfork.pushtime.bus;

import java.util.Calendar;

public class DialogDateResultEvent {

    public Calendar calendar;

    public DialogDateResultEvent(Calendar calendar) {
        this.calendar = calendar;
    }

}
