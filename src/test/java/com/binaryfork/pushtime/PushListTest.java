package com.binaryfork.pushtime;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.binaryfork.pushtime.network.ParseCalls;
import com.binaryfork.pushtime.network.ParseCallsUser;
import com.binaryfork.pushtime.network.Push;
import com.binaryfork.pushtime.receiver.PushHandler;
import com.binaryfork.pushtime.utils.Categories;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 (the list), 9 (delete with undo), 10 (notify now); the helpers are shared with the drawer tests. */
public class PushListTest extends JobBase {
    static final long HOUR = 3600 * 1000L;
    /** The pushes a test made; deleted after it, so public ones do not crowd other tests' hot lists. */
    static final List<Push> made = new ArrayList<>();

    @After
    public void deleteMade() {
        deleteAll();
    }

    static void deleteAll() {
        for (Push p : made) {
            try {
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

    /** Sends it as the card does (PushHandler.sendStamp), or only saves it (as from another device). */
    static Push send(Context ctx, Push p, boolean stamp) throws Exception {
        if (stamp) {
            PushHandler.sendStamp(p, ctx);
        } else {
            ParseCalls.saveInBackground(p);
        }
        waitFor("push saved", () -> p.getObjectId() != null);
        made.add(p);
        settle(300);
        return p;
    }

    static Push push(Context ctx, String text, long alarmIn, String receiver) throws Exception {
        Push p = make(ctx, text, alarmIn);
        if (receiver != null) p.setUserReceiver(receiver);
        return send(ctx, p, true);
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

    /** The user drags the list down, which commits the pending dismissal. */
    static void scroll(PushListView view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getChildAt(0).getBottom() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y + 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + 200, 0));
    }

    static void swipe(PushListView view, String text) {
        view.fling(shown(view).indexOf(text));
        run("undo bar", () -> row(view, text) == null);
    }

    static Push fromBackend(Push p) throws ParseException {
        return ParseQuery.getQuery(Push.class).get(p.getObjectId());
    }

    @Test
    public void listShowsOwnReceivedAndSubscribedPushes() throws Exception {
        String a = unique("la");
        signUpUser(unique("lb"));
        push(app, "to a", HOUR, a);
        Push shared = make(app, "shared", 2 * HOUR);
        shared.setCategory(Categories.MUSIC);
        shared.setPublic(true);
        send(app, shared, true);
        push(app, "b only", HOUR, null);
        ParseUser.logOut();
        signUpUser(a);
        ParseCallsUser.addSubsctibtionByNotifyId(shared.getNotifyId());
        push(app, "expired", -HOUR, null);
        push(app, "own", 3 * HOUR, null);
        waitFor("subscription saved", () -> !ParseUser.getCurrentUser().isDirty());

        Activity list = launch(new Intent(app, MainActivity.class));
        assertTrue(list instanceof PushActivityCreate);
        PushListView view = listOf(list);
        waitFor("list loaded", () -> shown(view).size() == 3);
        assertEquals(List.of("own", "shared", "to a"), shown(view));

        // offline: the list comes from the local datastore, which lacks a push saved since
        send(app, make(app, "later", 4 * HOUR), false);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        settle(500);
        PushListView offline = listOf(launch(new Intent(app, MainActivity.class)));
        waitFor("offline list", () -> shown(offline).size() == 3);
        assertEquals(List.of("own", "shared", "to a"), shown(offline));
    }

    @Test
    public void swipeShowsUndoThenDeletes() throws Exception {
        String a = unique("da");
        signUpUser(unique("db"));
        Push received = push(app, "from b", HOUR, a);
        Push shared = make(app, "shared", 2 * HOUR);
        shared.setCategory(Categories.MUSIC);
        shared.setPublic(true);
        send(app, shared, true);
        ParseUser.logOut();
        ParseUser me = signUpUser(a);
        ParseCallsUser.addSubsctibtionByNotifyId(shared.getNotifyId());
        waitFor("subscription saved", () -> !me.isDirty());
        Push mine = push(app, "mine", HOUR, null);
        assertTrue(alarms(app).contains(mine.hashCode()));
        PushListView view = listOf(launch(new Intent(app, MainActivity.class)));
        run("rows", () -> shown(view).size() == 3 && row(view, "mine") != null);

        swipe(view, "mine");
        View undo = null;
        for (int i = 0; i < view.getChildCount(); i++) {
            View u = view.getChildAt(i).findViewById(R.id.undo_row_undobutton);
            if (u != null && u.isShown()) undo = u;
        }
        undo.performClick();
        run("undone", () -> row(view, "mine") != null);
        assertEquals(List.of("mine", "shared", "from b"), shown(view));
        assertEquals("mine", fromBackend(mine).getText());

        swipe(view, "mine");
        scroll(view);
        run("dismissed", () -> !shown(view).contains("mine"));
        assertFalse(alarms(app).contains(mine.hashCode()));
        run("deleted on backend", () -> {
            try {
                return fromBackend(mine) == null;
            } catch (ParseException e) {
                return e.getCode() == ParseException.OBJECT_NOT_FOUND;
            }
        });

        // a received push only loses its receiver
        swipe(view, "from b");
        scroll(view);
        run("received dismissed", () -> shown(view).equals(List.of("shared")));
        assertEquals(List.of(shared.hashCode()), alarms(app));
        run("receiver cleared", () -> "".equals(fromBackend(received).getUserReceiver()));

        // a subscribed one is unsubscribed
        swipe(view, "shared");
        scroll(view);
        run("subscribed dismissed", () -> shown(view).isEmpty());
        assertEquals(List.of(), alarms(app));
        run("unsubscribed", () -> !ParseUser.getQuery().get(me.getObjectId()).getList(ParseCallsUser.PUSHES).contains(shared.getNotifyId()));
        assertEquals("shared", fromBackend(shared).getText());
    }

    @Test
    public void pieTapShowsNotification() throws Exception {
        signUpUser(unique("na"));
        push(app, "ring me", HOUR, null);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        PushListView view = listOf(launch(new Intent(app, MainActivity.class)));
        run("row", () -> row(view, "ring me") != null);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        row(view, "ring me").findViewById(R.id.icon).performClick();
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("ring me", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
