// Stand-in for Parse's Facebook utils: this device has no Facebook account, so every login ends as a cancelled one.
package com.parse;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ParseFacebookUtils {

    /**
     * Activity is ignored here, while Parse starts the Facebook login from it.
     */
    public static void logIn(Activity activity, final LogInCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.done(null, null);
            }
        });
    }
}
