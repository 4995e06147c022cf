/*
 * Event with a homeButton flag; the no-argument constructor leaves it false.
 */
package com.binaryfork.pushtime.bus;

public class OnBackPressedEvent {

    public OnBackPressedEvent() {

    }

    public boolean homeButton;

    public OnBackPressedEvent(boolean isHomeButtonPressed) {
        this.homeButton = isHomeButtonPressed;
    }
}
