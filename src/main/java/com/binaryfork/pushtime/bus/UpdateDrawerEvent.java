/*
 * DialogAddFriend posts it with the newly added username; the no-argument form leaves friendName
 * null.
 */
package com.binaryfork.pushtime.bus;

public class UpdateDrawerEvent {

    public String friendName;

    public UpdateDrawerEvent() {

    }

    public UpdateDrawerEvent(String friendName) {
        this.friendName = friendName;
    }
}
