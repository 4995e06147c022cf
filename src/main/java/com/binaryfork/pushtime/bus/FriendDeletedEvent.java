/*
 * Carries the name of a friend, set through the constructor.
 */
package com.binaryfork.pushtime.bus;

public class FriendDeletedEvent {

    public String friendName;

    public FriendDeletedEvent(String friendName) {
        this.friendName = friendName;
    }

}
