/*
 * Event with no data; its type alone is the message.
 */
package com.binaryfork.pushtime.bus;

public class UpdateAdapterEvent {

    public UpdateAdapterEvent() {

    }

}
