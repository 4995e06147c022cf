/*
 * Turns an existing push into a new private copy owned by the current user, stores it through
 * ParseCalls.pinInBackground, then hands both the source and the copy to the activity along with
 * screen coordinates.
 */
package com.binaryfork.pushtime.network;

import android.view.View;

import com.binaryfork.pushtime.PushActivityBase;
import com.binaryfork.pushtime.utils.ViewMover;
import com.google.android.gms.maps.model.LatLng;

public class PushManager {

    public static void sharePush(Push push, PushActivityBase activity, View view) {
        // This overload passes x as 0 and uses the card center from ViewMover as y.
        int pushCardCenter = ViewMover.getPushCardCenter(view);
        sharePush(push, activity, 0, pushCardCenter);
    }

    // Creates a private copy of the push owned by the current user
    public static void sharePush(Push push, PushActivityBase activity, int x, int y) {
        final Push sharedPush = new Push();

        // copied is true and public false, so the copy stays out of places() and the public
        // queries; it gets its own notify id and carries the sharer's username rather than the
        // original author's.
        sharedPush.setCopied(true);
        sharedPush.setColor(push.getColor());
        sharedPush.setPublic(false);
        sharedPush.setNotifyId();
        sharedPush.setAlarmDate(push.getAlarmDate());
        sharedPush.setCategory(push.getCategory());
        sharedPush.setHasAlarm(push.getHasAlarm());

        if (push.getIconEmojiCode() != null) {
            sharedPush.setIconEmojiCode(push.getIconEmojiCode());
        }

        sharedPush.setIconResName(push.getIconResName());
        sharedPush.setText(push.getText());
        sharedPush.setPhoto(push.getPhoto());
        sharedPush.setUrl(push.getUrl());
        sharedPush.setUsername(ParseCallsUser.getUsername());

        if (push.getLocation() != null) {
            sharedPush.setLocation(new LatLng(push.getLocation().getLatitude(), push.getLocation().getLongitude()));
            sharedPush.setLocationInfo(push.getLocationInfo());
        }

        ParseCalls.pinInBackground(sharedPush);
        activity.sharePush(push, sharedPush, x, y);
    }
}
