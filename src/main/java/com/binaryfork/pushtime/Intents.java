package com.binaryfork.pushtime;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.binaryfork.pushtime.auth.PlusClientHelper;
import com.binaryfork.pushtime.network.ParseCalls;
import com.binaryfork.pushtime.receiver.PushHandler;
import com.parse.ParseUser;

/**
 * Screen changes shared by several activities; each one that leaves a screen finishes it.
 */
public class Intents {

    /**
     * Needs a logged-in user. Text shared to the app (ACTION_SEND) is handed on as "share_text".
     */
    public static void onLogin(Activity activity, boolean newAccount) {
        // The installation is saved before the screen is left.
        ParseCalls.saveInstallation();
        Intent intent = new Intent(activity, PushActivityCreate.class);
        intent.putExtra("onLogin", true);
        intent.putExtra("newAccount", newAccount);
        String shareText = activity.getIntent().getStringExtra(Intent.EXTRA_TEXT);
        // The extra is added only when text was shared, so the receiver can test for its presence.
        if (shareText != null) intent.putExtra("share_text", shareText);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void backToPushList(Activity activity) {
        Intent intent = new Intent(activity, PushActivityCreate.class);
        // CLEAR_TOP returns to the PushActivityCreate already in the stack and drops the screens
        // above it, instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void onSignout(Activity activity) {
        // The user is logged out first, then this device's alarms are removed.
        ParseUser.logOut();
        PushHandler.removeAlarms(activity);
        Prefs.setIsFirstLogin(activity, true); // the next sign-in's first load sets its alarms again
        new PlusClientHelper().signOut(activity);
        Intent intent = new Intent(activity, MainActivity.class);
        // NEW_TASK with CLEAR_TASK empties the whole back stack, so Back cannot return to a
        // signed-in screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void connectToGplus(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("gplus", true);
        // The caller is not finished and stays under MainActivity.
        activity.startActivity(intent);
    }

    public static void openUrl(Activity activity, String url) {
        // A URL typed without a scheme is opened as http, like the notification does.
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null) uri = Uri.parse("http://" + url);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public static void inviteFriend(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "Send me reminders on " + activity.getString(R.string.app_name) + "!");
        // The chooser is shown every time, even when the user has set a default app.
        activity.startActivity(Intent.createChooser(intent, "Invite a friend"));
    }
}
