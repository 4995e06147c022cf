/*
 * Drives the main screen's navigation drawer against the backend. Each test signs up a fresh user
 * and saves pushes. It then launches MainActivity through start, which caches the activity, its
 * push list and the drawer in fields that the helpers share. The tests tap drawer positions to
 * filter the list to expired pushes or to one colour, and back returns the full list. They also
 * open and delete a friend row, change sorting and time format in the settings fragment, and sign
 * out from the header popup. Drawer positions are fixed numbers, with the header at 0.
 */
package com.binaryfork.pushtime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.binaryfork.pushtime.network.ParseCallsUser;
import com.binaryfork.pushtime.network.Push;
import com.binaryfork.pushtime.utils.Categories;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Drawer filters, friend rows, settings, sign out. */
public class DrawerTest extends AppTestBase {
    /**
     * Set by start and read by every helper below, so start must run before drawerRow or any list
     * assertion.
     */
    private Activity activity;
    private PushListView list;

    private ListView drawer;

    /**
     * Launches MainActivity and waits until the list shows exactly rows entries; a list that
     * briefly shows fewer keeps the wait going rather than failing it.
     */
    private void start(int rows) throws Exception {
        activity = launch(new Intent(app, MainActivity.class));
        list = listOf(activity);
        drawer = activity.findViewById(R.id.left_drawer_list);
        run("list loaded", () -> shown(list).size() == rows);
    }

    /** The drawer row at this list position (the header is position 0). */
    private View drawerRow(int position) {
        // Builds a fresh view from the adapter instead of reading a laid-out child of the
        // ListView, so a row works whether or not it is on screen.
        return drawer.getAdapter().getView(position, null, drawer);
    }

    private static String etaTime(PushListView list, String text) {
        View row = row(list, text);
        // Gives null when no row has this text, so a caller polling with equals keeps waiting
        // instead of failing.
        return row == null ? null : ((TextView) row.findViewById(R.id.etaTime)).getText().toString();
    }

    @Test
    public void drawerFiltersExpiredAndColourThenBack() throws Exception {
        signUpUser(unique("fa"));
        // Red is due in an hour and blue in two hours; gone is an hour past, so only the first two
        // make up the starting list.
        push(app, "red soon", HOUR, null);
        Push blue = make(app, "blue soon", 2 * HOUR);
        blue.setColor(app.getResources().getColor(R.color.fallback_blue));
        send(app, blue, true);
        push(app, "gone", -HOUR, null);
        start(2);
        assertEquals(List.of("blue soon", "red soon"), shown(list));
        settle(500);
        // Waits until all three pushes, the expired one included, are in the local datastore
        // before any filter is tapped.
        run("pinned", () -> ParseQuery.getQuery(Push.class).fromLocalDatastore().count() == 3);

        // Position 1 is the expired filter; the title check confirms which drawer item was hit.
        tap(drawer, 1);
        run("expired", () -> shown(list).equals(List.of("gone")));
        assertEquals(activity.getString(R.string.pushes_expired), ((PushActivityBase) activity).getSupportActionBar().getTitle());
        activity.onBackPressed();
        run("back", () -> shown(list).equals(List.of("blue soon", "red soon")));

        // Position 3 is the red filter; the push saved without a colour counts as red, so the
        // expired one is listed next to red soon.
        tap(drawer, 3);
        run("red", () -> shown(list).equals(List.of("gone", "red soon")));
        assertEquals("Red", ((PushActivityBase) activity).getSupportActionBar().getTitle());
        activity.onBackPressed();
        run("back", () -> shown(list).equals(List.of("blue soon", "red soon")));
    }

    @Test
    public void friendRowOpensCardAndXRemovesFriend() throws Exception {
        // The friend signs up first and logs out, so the second sign-up is the current user who
        // adds the friend.
        String friend = signUpUser(unique("ff")).getUsername();
        ParseUser.logOut();
        ParseUser me = signUpUser(unique("fm"));
        ParseCallsUser.addFriend(friend);
        // Waits until the user is no longer dirty, so the friends list is saved before the drawer
        // loads it.
        waitFor("friend saved", () -> !me.isDirty());
        settle(300);
        start(0);
        // The friend makes the drawer's 12th adapter entry, position 11 with the header at 0; the
        // delete below expects 11 again.
        run("friend row", () -> drawer.getAdapter().getCount() == 12);
        assertEquals(friend, ((TextView) drawerRow(11).findViewById(R.id.title)).getText().toString());

        // Tapping a friend row opens the create card addressed to that friend.
        tap(drawer, 11);
        run("card", () -> activity.findViewById(R.id.editLayout).isShown());
        assertEquals("Push to " + friend, ((TextView) activity.findViewById(R.id.pushTo)).getText().toString());
        activity.onBackPressed();

        // The delete icon has its own click handler, separate from the row click that opened the
        // card above.
        drawerRow(11).findViewById(R.id.deleteIcon).performClick();
        run("row removed", () -> drawer.getAdapter().getCount() == 11);
        // Re-fetches the user from the backend rather than reading the cached me, so the check
        // sees the saved friends list.
        run("removed on backend", () -> !ParseUser.getQuery().get(me.getObjectId()).getList("friends").contains(friend));
    }

    @Test
    public void settingsResortAndChangeTimeFormat() throws Exception {
        signUpUser(unique("sa"));
        Push music = make(app, "music", 2 * HOUR);
        music.setCategory(Categories.MUSIC);
        music.setPublic(true);
        send(app, music, true);
        Push weekly = make(app, "weekly", HOUR);
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 15);
        at.set(Calendar.MINUTE, 30);
        // Weekly's alarm moves to 15:30 today and repeats on all seven days, so its row shows that
        // fixed clock time whenever the test runs.
        weekly.setAlarmDate(at.getTimeInMillis());
        weekly.setWeekDaysAlarm(new ArrayList<>(List.of(1, 2, 3, 4, 5, 6, 7)));
        weekly.setHasAlarm(true);
        send(app, weekly, true);
        start(2);
        assertEquals(List.of("weekly", "music"), shown(list));
        run("24-hour time", () -> "15:30".equals(etaTime(list, "weekly")));

        activity.findViewById(R.id.settings_item).performClick();
        run("settings", () -> activity.getFragmentManager().findFragmentById(R.id.content) != null);
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content);
        ListView prefs = settings.getView().findViewById(android.R.id.list);
        // Six preference rows: index 4 opens the sorting dialog and index 5 switches the time
        // format, so reordering the preferences breaks these indices.
        run("preferences shown", () -> prefs.getAdapter() != null && prefs.getAdapter().getCount() == 6);
        prefs.performItemClick(null, 4, 4);
        AlertDialog sorting = ShadowAlertDialog.getLatestAlertDialog();
        run("sorting dialog", () -> sorting.getWindow().getDecorView().isAttachedToWindow());
        // The constant PREF_SORTING_CATEGORY also serves as the dialog item's position.
        shadowOf(sorting).clickOnItem(SettingsActivity.PREF_SORTING_CATEGORY);
        run("sorting chosen", () -> !sorting.isShowing());
        prefs.performItemClick(null, 5, 5);

        // Going back removes the settings fragment, the list re-sorts by category with music
        // first, and the time reads in 12-hour form.
        activity.onBackPressed();
        assertEquals(List.of("music", "weekly"), shown(list));
        run("12-hour time", () -> "03:30 PM".equals(etaTime(list, "weekly")));
        assertNull(activity.getFragmentManager().findFragmentById(R.id.content));
    }

    @Test
    public void headerPopupSignsOut() throws Exception {
        String name = unique("oa");
        signUpUser(name);
        push(app, "alarm", HOUR, null);
        start(1);
        // The push an hour ahead has scheduled an alarm, so the empty alarm list after sign-out
        // shows that sign-out cancelled it.
        assertFalse(alarms(app).isEmpty());

        // Opens the header's popup at position 0 and picks the sign-out item.
        pick(drawerRow(0), R.id.action_signout);

        assertNull(ParseUser.getCurrentUser());
        assertEquals(List.of(), alarms(app));
        assertTrue(activity.isFinishing());
        // Launches the activity that sign-out started, to check that it is the sign-in screen.
        Activity login = launch(shadowOf(activity).getNextStartedActivity());
        assertTrue(login instanceof MainActivity);
        assertNotNull(login.findViewById(R.id.signinButton));

        // Logging back in as the same user sets the alarm again from that user's pushes.
        launchAndLoad(logIn(login, name));
        waitFor("alarm set again", () -> !alarms(app).isEmpty());
    }
}
