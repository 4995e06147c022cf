/*
 * Static helpers drive PushListView with real touch events and flings and poll until the list or
 * the backend catches up. The tests sign up two users, so one user's pushes come from the other,
 * then open MainActivity. They check which pushes are listed online and offline, and that a swipe
 * leaves an undo row that a drag down commits. They also check how each kind of push is removed
 * and that tapping a row's icon posts a notification.
 */
package com.binaryfork.pushtime;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.binaryfork.pushtime.network.ParseCalls;
import com.binaryfork.pushtime.network.ParseCallsUser;
import com.binaryfork.pushtime.network.ParseQueries;
import com.binaryfork.pushtime.network.Push;
import com.binaryfork.pushtime.utils.Categories;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The list, delete with undo, notify now; the helpers are shared with the drawer tests. */
public class PushListTest extends AppTestBase {

    /** The user drags the list down, which commits the pending dismissal. */
    static void scroll(PushListView view) {
        // One down, move and up gesture, 50 ms apart, dragging 200 px downward from halfway down
        // the first row; it needs at least one row laid out, since getChildAt(0) is read.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getChildAt(0).getBottom() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y + 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + 200, 0));
    }

    static void swipe(PushListView view, String text) {
        // Flings the row at the text's position in the list, then waits until no row shows that
        // text, meaning the undo row has replaced it.
        view.fling(shown(view).indexOf(text));
        run("undo bar", () -> row(view, text) == null);
    }

    static Push fromBackend(Push p) throws ParseException {
        // Re-reads the push from the server by objectId; a deleted one makes get throw a
        // ParseException, which the delete check accepts.
        return ParseQuery.getQuery(Push.class).get(p.getObjectId());
    }

    @Test
    public void listShowsOwnReceivedAndSubscribedPushes() throws Exception {
        String a = unique("la");
        signUpUser(unique("lb"));
        // The second user sends one push to the first, one public music push and one private push;
        // the first user then subscribes to the public one and adds an expired push and one of
        // their own.
        push(app, "to a", HOUR, a);
        Push shared = make(app, "shared", 2 * HOUR);
        shared.setCategory(Categories.MUSIC);
        shared.setPublic(true);
        send(app, shared, true);
        push(app, "b only", HOUR, null);
        ParseUser.logOut();
        signUpUser(a);
        ParseCallsUser.addSubscriptionByNotifyId(shared.getNotifyId());
        push(app, "expired", -HOUR, null);
        push(app, "own", 3 * HOUR, null);
        // Waits until the user object holding the new subscription has been saved, so the list
        // query sees it.
        waitFor("subscription saved", () -> !ParseUser.getCurrentUser().isDirty());

        Activity list = launch(new Intent(app, MainActivity.class));
        // Launching MainActivity yields a PushActivityCreate.
        assertTrue(list instanceof PushActivityCreate);
        PushListView view = listOf(list);
        waitFor("list loaded", () -> shown(view).size() == 3);
        // The expired push and the other user's private push are left out.
        assertEquals(List.of("own", "shared", "to a"), shown(view));

        // offline: the list comes from the local datastore, which lacks a push saved since
        send(app, make(app, "later", 4 * HOUR), false);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        settle(500);
        PushListView offline = listOf(launch(new Intent(app, MainActivity.class)));
        waitFor("offline list", () -> shown(offline).size() == 3);
        // The offline list matches the online one and lacks "later".
        assertEquals(List.of("own", "shared", "to a"), shown(offline));
    }

    /** The local-then-remote load: online, the server's answer follows the local one. */
    @Test
    public void localThenRemoteLoadsFromServerWhenOnline() throws Exception {
        signUpUser(unique("lr"));
        send(app, make(app, "on the server", HOUR), false);
        // Loads counts the load events posted on the event bus and keeps the last result.
        Loads loads = new Loads();
        BaseApplication.getEventBus().register(loads);
        ParseCalls.queryLocalThenRemote(app, ParseQueries.userPushesQuery(), false);
        // Two loads, local then remote; the second holds the push that is only on the server.
        waitFor("server load", () -> loads.count == 2);
        assertEquals("on the server", loads.last.get(0).getText());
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
        ParseCallsUser.addSubscriptionByNotifyId(shared.getNotifyId());
        waitFor("subscription saved", () -> !me.isDirty());
        Push mine = push(app, "mine", HOUR, null);
        // alarms(app) yields the hash codes of pushes with a scheduled alarm.
        assertTrue(alarms(app).contains(mine.hashCode()));
        PushListView view = listOf(launch(new Intent(app, MainActivity.class)));
        run("rows", () -> shown(view).size() == 3 && row(view, "mine") != null);

        swipe(view, "mine");
        // Finds the visible undo button among the rows; if there is none, undo stays null and the
        // click throws.
        View undo = null;
        for (int i = 0; i < view.getChildCount(); i++) {
            View u = view.getChildAt(i).findViewById(R.id.undo_row_undobutton);
            if (u != null && u.isShown()) undo = u;
        }
        undo.performClick();
        run("undone", () -> row(view, "mine") != null);
        // Undo puts the row back in its place, and the backend still has the push.
        assertEquals(List.of("mine", "shared", "from b"), shown(view));
        assertEquals("mine", fromBackend(mine).getText());

        swipe(view, "mine");
        // The drag down commits the dismissal: the own push loses its alarm and is deleted on the
        // server, where a null result or OBJECT_NOT_FOUND both count as gone.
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
        // Only the subscribed push still has an alarm, and the received push stays on the server
        // with an empty receiver.
        assertEquals(List.of(shared.hashCode()), alarms(app));
        run("receiver cleared", () -> "".equals(fromBackend(received).getUserReceiver()));

        // a subscribed one is unsubscribed
        swipe(view, "shared");
        scroll(view);
        run("subscribed dismissed", () -> shown(view).isEmpty());
        assertEquals(List.of(), alarms(app));
        // The subscribed push leaves the user's subscription list but still exists on the server.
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
        // Tapping the row's icon posts the notification at once, with the push text.
        row(view, "ring me").findViewById(R.id.icon).performClick();
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("ring me", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
