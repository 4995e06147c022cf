/*
 * Carries one user name string, set through the constructor.
 */
package com.binaryfork.pushtime.bus;

public class DrawerFriendSelectedEvent {

    public String userName;

    public DrawerFriendSelectedEvent(String userName) {
        this.userName = userName;
    }

}
