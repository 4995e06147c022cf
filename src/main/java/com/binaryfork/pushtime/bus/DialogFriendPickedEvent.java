/*
 * Carries either a friend name or a category id; the field not set keeps its default of null or 0.
 */
package com.binaryfork.pushtime.bus;

public class DialogFriendPickedEvent {

    public String friendName;
    public int categoryId;

    public DialogFriendPickedEvent(String friendName) {
        this.friendName = friendName;
    }

    public DialogFriendPickedEvent(int categoryId) {
        this.categoryId = categoryId;
    }
}
