package com.binaryfork.pushtime;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.binaryfork.pushtime.bus.ParseQueryFinishedEvent;
import com.binaryfork.pushtime.network.ParseCalls;
import com.binaryfork.pushtime.network.Push;
import com.binaryfork.pushtime.receiver.PushHandler;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPopupMenu;
import java.time.Duration;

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
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What every app test shares: the host installs the app afresh before each test, as the
 * launcher does; the backend (scripts/backend-start.sh) is running.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void installFresh() {
        app = RuntimeEnvironment.getApplication();
        installedDaysAgo(0);
    }

    /** The host's part: the install time of the app. */
    protected void installedDaysAgo(int days) {
        // The 24L makes the product long; 3 days back is 259,200,000 ms.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - days * 24L * 3600 * 1000;
    }

    @After
    public void resetParse() throws Exception {
        // Runs before Parse is torn down, since deleting the test's pushes still needs the client.
        deleteAll();
        // Parse's private static destroy and disableLocalDatastore are called through reflection,
        // so no client or datastore state carries into the next test.
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
        Method disable = Parse.class.getDeclaredMethod("disableLocalDatastore");
        disable.setAccessible(true);
        disable.invoke(null);
    }

    /** Idles the main looper until the condition holds, or fails after the timeout. */
    protected static void waitFor(String what, Callable<Boolean> condition) {
        // Gives up after 15 s. An exception from the condition becomes an AssertionError named by
        // what.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                // A null result counts as not yet.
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
        // The prefix plus 8 characters of a random UUID, so names from different tests do not
        // clash on the shared backend.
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
        // Stops when no further activity was started, or when the started intent names no
        // component.
        while (intent != null && intent.getComponent() != null) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            final Activity current = activity;
            // Waits up to 50 rounds of about 20 ms for the activity to start its next one.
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
        // A missing file reads as no lines.
        return f.exists() ? Files.readAllLines(f.toPath()) : new ArrayList<String>();
    }

    /** The last outbox record (one JSON object a line) that matches, or null. */
    protected static JSONObject lastRecord(String file, Predicate<JSONObject> match) throws Exception {
        JSONObject found = null;
        for (String line : outbox(file)) {
            JSONObject record = new JSONObject(line);
            // Later matches replace earlier ones, so the last match wins.
            if (match.test(record)) found = record;
        }
        return found;
    }

    /** The app never leaves its static event bus: drop the finished test's activities and views from it. */
    @After
    public void unregisterSubscribers() throws Exception {
        // EventBus keeps its subscribers in a private map. The keys are copied first because
        // unregister changes that map.
        java.lang.reflect.Field f = de.greenrobot.event.EventBus.class.getDeclaredField("typesBySubscriber");
        f.setAccessible(true);
        for (Object s : new ArrayList<>(((java.util.Map<?, ?>) f.get(BaseApplication.getEventBus())).keySet())) {
            BaseApplication.getEventBus().unregister(s);
        }
    }

    /** The installer grants what the manifest asks (targetSdk 22). */
    static void grantPermissions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** The user (signed up unless current) starts the app: the list, loaded. */
    static PushActivityCreate openList(String name) throws Exception {
        grantPermissions();
        // Signs up only when nobody is signed in or a different user is.
        if (ParseUser.getCurrentUser() == null || !name.equals(ParseUser.getCurrentUser().getUsername())) signUpUser(name);
        return launchAndLoad(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** Counts the list's loads (ParseQueryFinishedEvent) and keeps the last one's pushes. */
    public static class Loads {
        public int count;
        public List<Push> last;
        public void onEvent(ParseQueryFinishedEvent event) { count++; last = event.pushes; }
    }

    static PushActivityCreate launchAndLoad(Intent intent) throws Exception {
        Loads seen = new Loads();
        BaseApplication.getEventBus().register(seen);
        PushActivityCreate list = (PushActivityCreate) launch(intent);
        // Registered before launch so the first load's event is not missed; unregistered once
        // seen.
        waitFor("list loaded", () -> seen.count > 0);
        BaseApplication.getEventBus().unregister(seen);
        return list;
    }

    /** Public pushes would stay on everyone's hot list: the test's pushes go. */
    static void removePushes(String username) throws Exception {
        if (username != null) ParseObject.deleteAll(saved(username));
    }

    /** Lets animations run their course. */
    static void run(long millis) {
        // idleFor advances the looper clock, so timed animations finish; idle alone runs only what
        // is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void pick(View anchor, int itemId) {
        anchor.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tapDialogOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user's pushes on the backend. */
    static List<Push> saved(String username) throws Exception {
        return ParseQuery.getQuery(Push.class).whereEqualTo(Push.USERNAME, username).find();
    }

    static Push savedOne(String username) throws Exception {
        List<Push> found = saved(username);
        // null unless exactly one push is found.
        return found.size() == 1 ? found.get(0) : null;
    }

    static List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void type(View parent, int id, String text) {
        ((TextView) parent.findViewById(id)).setText(text);
    }

    static View actionButton(View card, int index) {
        return ((ViewGroup) card.findViewById(R.id.actionLayout)).getChildAt(index);
    }

    static final long HOUR = 3600 * 1000L;

    /** The pushes a test made; deleted after it, so public ones do not crowd other tests' hot lists. */
    static final List<Push> made = new ArrayList<>();

    static void deleteAll() {
        for (Push p : made) {
            try {
                // A ParseException here is swallowed, since the test may have deleted the push
                // itself.
                p.delete();
            } catch (ParseException e) {
                // already deleted by the test
            }
        }
        made.clear();
    }

    /** A push set up the way the card's send sets it (red, one-time, no week days). */
    static Push make(Context ctx, String text, long alarmIn) {
        Push p = new Push();
        p.setCreatedTime();
        p.setEdited(false);
        p.setRepeatUntil(false);
        p.setWeekDaysAlarm(new ArrayList<Integer>());
        p.setAlarmDate(System.currentTimeMillis() + alarmIn);
        // An alarm is set only for a positive alarmIn.
        p.setHasAlarm(alarmIn > 0);
        p.setProgressPeriod();
        p.setNotifyId();
        p.setIconResName("google_1f4dd");
        p.setText(text);
        p.setUserId(ParseUser.getCurrentUser().getObjectId());
        p.setUsername(ParseUser.getCurrentUser().getUsername());
        p.setColor(ctx.getResources().getColor(R.color.fallback_red));
        return p;
    }

    /** A push as the card saves it, made on the backend by the user signed in now. */
    static Push savePush(String text, String receiver, Calendar alarm) throws Exception {
        ParseUser user = ParseUser.getCurrentUser();
        Push push = new Push();
        push.setCreatedTime();
        push.setText(text);
        push.setIconResName("google_1f4dd");
        push.setColor(0xFF2196F3);
        push.setUserId(user.getObjectId());
        push.setUsername(user.getUsername());
        push.setUserReceiver(receiver);
        push.setAlarmDate(alarm.getTimeInMillis());
        push.setHasAlarm(true);
        push.setProgressPeriod();
        push.setWeekDaysAlarm(new ArrayList<Integer>());
        push.setNotifyId();
        return push;
    }

    /** Now, this many days on. */
    static Calendar inDays(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days);
        return c;
    }

    /** Sends it as the card does (PushHandler.sendStamp), or only saves it (as from another device). */
    static Push send(Context ctx, Push p, boolean stamp) throws Exception {
        if (stamp) {
            PushHandler.sendStamp(p, ctx);
        } else {
            ParseCalls.saveInBackground(p);
        }
        // Waits until the backend has given the push an id, then records it for deleteAll and lets
        // follow-up work settle.
        waitFor("push saved", () -> p.getObjectId() != null);
        made.add(p);
        settle(300);
        return p;
    }

    static List<String> shown(PushListView list) {
        List<String> texts = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            texts.add(((Push) a.getItem(i)).getText());
        }
        return texts;
    }

    static PushListView listOf(Activity a) {
        return (PushListView) a.findViewById(R.id.pushListView);
    }

    /** Idles the main looper with its clock running (animations, layout) until the condition holds. */
    static void run(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            // Unlike waitFor, each round advances the looper clock by 100 ms.
            while (!Boolean.TRUE.equals(condition.call())) {
                if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    /** The row on screen showing this text. */
    static View row(PushListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.title);
            // Only a visible title counts, so hidden or recycled rows are skipped.
            if (t != null && t.isShown() && text.equals(t.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    /** Request codes (the pushes' hash codes) of the alarms set. */
    static List<Integer> alarms(Context ctx) {
        List<Integer> codes = new ArrayList<>();
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm s : shadowOf(am).getScheduledAlarms()) {
            codes.add(shadowOf(s.operation).getRequestCode());
        }
        return codes;
    }

    static void tap(ListView drawer, int position) {
        // Passing a null convertView builds a fresh row view for the click.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, drawer.getAdapter().getItemId(position));
    }

    static Push push(Context ctx, String text, long alarmIn, String receiver) throws Exception {
        Push p = make(ctx, text, alarmIn);
        if (receiver != null) p.setUserReceiver(receiver);
        return send(ctx, p, true);
    }

    static Intent next(Activity a, Class<?> type) {
        waitFor(type.getSimpleName(), () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static View button(Activity a, int text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // Takes the first view with that text; if there is none, get(0) throws.
        return found.get(0);
    }

    static void fill(Activity a, String name, String email, String password) {
        ((EditText) a.findViewById(R.id.loginUsername)).setText(name);
        ((EditText) a.findViewById(R.id.loginEmail)).setText(email);
        ((EditText) a.findViewById(R.id.loginPassword)).setText(password);
    }

    /** Logs the user in on the login screen; the list it starts. */
    static Intent logIn(Activity login, String name) {
        // The login is done with an empty email.
        fill(login, name, "", "secret");
        login.findViewById(R.id.loginButton).performClick();
        return next(login, PushActivityCreate.class);
    }
}
