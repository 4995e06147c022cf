/*
 * Holds one IconTitleItem in a public field, which the constructor leaves null.
 */
package com.binaryfork.pushtime.bus;

import com.binaryfork.pushtime.IconTitleItem;

public class DeleteFriendListener {
    public IconTitleItem iconTitleItem;

    public DeleteFriendListener() {

    }
}
