package com.binaryfork.pushtime;

import android.app.Application;

import com.binaryfork.pushtime.network.Push;
import com.parse.Parse;
import com.parse.ParseObject;
import com.parse.ParseTwitterUtils;

import de.greenrobot.event.EventBus;

/**
 * Sets up Parse (from the settings file, local datastore on) and Twitter login, and holds the one
 * event bus of the app.
 */
public class BaseApplication extends Application {
    /**
     * getDefault is the process-wide bus, so code that calls EventBus.getDefault() directly posts
     * to this same bus.
     */
    private static final EventBus eventBus = EventBus.getDefault();

    public static EventBus getEventBus() {
        return eventBus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Parse requires subclasses to be registered before initialize, so queries return Push
        // objects.
        ParseObject.registerSubclass(Push.class);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build());
        // Twitter login is set up after Parse.initialize, which it depends on.
        ParseTwitterUtils.initialize(getString(R.string.twitter_consumer_key), getString(R.string.twitter_consumer_secret));
    }
}
