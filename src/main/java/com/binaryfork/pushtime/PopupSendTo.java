/*
 * Declares a static show method whose body is empty, so calls have no effect.
 */
package com.binaryfork.pushtime;

public class PopupSendTo {
    public static void show() {
    }
}
