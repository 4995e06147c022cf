package com.binaryfork.pushtime.bus;

import com.binaryfork.pushtime.network.Push;

import java.util.List;

/**
 * Bus event delivering the Push list a query returned.
 */
public class ParseQueryFinishedEvent {

    public List<Push> pushs;

    public ParseQueryFinishedEvent(List<Push> pushs) {
        this.pushs = pushs;
    }

}
