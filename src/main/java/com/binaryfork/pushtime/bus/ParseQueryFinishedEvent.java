/*
 * Carries a list of Push results, held as the same list that was passed in.
 */
package com.binaryfork.pushtime.bus;

import com.binaryfork.pushtime.network.Push;

import java.util.List;

public class ParseQueryFinishedEvent {

    public List<Push> pushes;

    public ParseQueryFinishedEvent(List<Push> pushes) {
        this.pushes = pushes;
    }

}
