/*
 * Carries one saved Push object, set through the constructor.
 */
package com.binaryfork.pushtime.bus;

import com.binaryfork.pushtime.network.Push;

public class TimestampSavedEvent {

    public Push push;
    public TimestampSavedEvent(Push push) {
        this.push = push;
    }


}
