package com.binaryfork.pushtime;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.parse.Parse;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What every job test shares: the host installs the app afresh before each test, as the
 * launcher does; the backend (scripts/backend-start.sh) is running.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobBase {
    protected Application app;

    @Before
    public void installFresh() {
        app = RuntimeEnvironment.getApplication();
        installedDaysAgo(0);
    }

    /** The host's part: the install time of the app. */
    protected void installedDaysAgo(int days) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - days * 24L * 3600 * 1000;
    }

    @After
    public void resetParse() throws Exception {
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
        Method disable = Parse.class.getDeclaredMethod("disableLocalDatastore");
        disable.setAccessible(true);
        disable.invoke(null);
    }

    /** Idles the main looper until the condition holds, or fails after the timeout. */
    protected static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    /** Idles the main looper for a while, for things that should not happen. */
    protected static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Signs a new user up on the backend, the way the login screen does, and keeps it signed in. */
    protected static ParseUser signUpUser(String name) throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername(name);
        user.setPassword("secret");
        user.setEmail(name + "@example.com");
        user.signUp();
        return user;
    }

    /** Starts the launcher activity and follows the activities it starts, returning the last one. */
    protected static Activity launch(Intent intent) throws Exception {
        Activity activity = null;
        while (intent != null && intent.getComponent() != null) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            final Activity current = activity;
            for (int i = 0; i < 50 && shadowOf(current).peekNextStartedActivity() == null; i++) {
                settle(20);
            }
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    /** The lines the backend's mail and push stand-ins recorded (target/outbox). */
    protected static List<String> outbox(String file) throws Exception {
        File f = new File("target/outbox/" + file);
        return f.exists() ? Files.readAllLines(f.toPath()) : new ArrayList<String>();
    }

    /** The app never leaves its static event bus: drop the finished test's activities and views from it. */
    @After
    public void unregisterSubscribers() throws Exception {
        java.lang.reflect.Field f = de.greenrobot.event.EventBus.class.getDeclaredField("typesBySubscriber");
        f.setAccessible(true);
        for (Object s : new ArrayList<>(((java.util.Map<?, ?>) f.get(BaseApplication.getEventBus())).keySet())) {
            BaseApplication.getEventBus().unregister(s);
        }
    }
}
