/*
 * Drives the hot list of public pushes as a second user under Robolectric. User A saves seven
 * pushes that differ in category, alarm, place and share count, then user B signs up, opens the
 * hot list and checks three things: which pushes each spinner entry shows, that sharing one saves
 * a private copy and raises the original's share count, and that the map draws markers only for
 * public places and opens the share card on a tap. startOnHotList must run first in each test that
 * reads activity, list or the places. listed and spinner count only pushes carrying this run's
 * tag.
 */
package com.binaryfork.pushtime;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.binaryfork.pushtime.map.MapActivity;
import com.binaryfork.pushtime.network.Push;
import com.binaryfork.pushtime.receiver.PushHandler;
import com.binaryfork.pushtime.utils.Categories;
import com.binaryfork.pushtime.utils.EmojiconHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseSession;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.*;

/** Hot pushes of another user, sharing one, the map of their places. */
public class HotAndMapTest extends AppTestBase {
    /**
     * Every push text starts with this prefix so this run's pushes can be told from others on the
     * shared server; listed and cardText strip it again.
     */
    private final String tag = unique("hot");
    private final Random random = new Random();
    private PushActivityCreate activity;
    private PushListView list;
    /**
     * Set by startOnHotList and read later to find the markers on the map.
     */
    private LatLng musicPlace, oldPlace, privatePlace;

    /** A push of user A, built and sent the way PushActivityCreate.sendPush does; no alarm when alarmFromNow is 0. */
    private Push make(String text, int category, long alarmFromNow, List<Integer> days, LatLng place, String icon, int shares) {
        // A negative alarmFromNow puts the alarm in the past, which the expired entry and the hot
        // list's filtering rely on.
        Push push = make(app, tag + text, alarmFromNow);
        push.setIconResName(icon);
        push.setWeekDaysAlarm(days);
        // Without this the push would keep the alarm date that make derives from now, even though
        // hasAlarm is false.
        if (alarmFromNow == 0) push.setAlarmDate(0);
        push.setHasAlarm(alarmFromNow != 0);
        push.setProgressPeriod();
        push.setCategory(category);
        // Category 0 keeps a push private, so "private" stays off the hot list and off the map;
        // any other category makes it public.
        push.setPublic(category != 0);
        if (place != null) {
            push.setLocation(place);
            push.setLocationInfo("near " + text);
        }
        // Each call adds one share: "music" ends with 1 and "movie" with 3, and the hot list's
        // order rests on these counts.
        for (int i = 0; i < shares; i++) push.addSubscriber();
        PushHandler.sendStamp(push, app);
        // Kept in made so the save wait in startOnHotList and the tests can reach A's pushes by
        // index, with "music" at index 0.
        made.add(push);
        return push;
    }

    /** A random place in the 30° by 60° field whose south-west corner is given, far from other tests' places. */
    private LatLng somewhere(int south, int west) {
        // For example, somewhere(-60, -170) gives a latitude in [-60, -30) and a longitude in
        // [-170, -110), since nextInt(30) is 0..29 and nextDouble adds less than 1.
        return new LatLng(south + random.nextInt(30) + random.nextDouble(), west + random.nextInt(60) + random.nextDouble());
    }

    /** User A makes public pushes; user B starts the app and opens the hot list. */
    private void startOnHotList() throws Exception {
        signUpUser(unique("a"));
        // The hot entries load 30 pushes at most: public leftovers of earlier tests would crowd out these.
        ParseObject.deleteAll(ParseQuery.getQuery(Push.class).whereEqualTo(Push.PUBLIC, true)
                .whereLessThan("createdAt", new Date(System.currentTimeMillis() - 120000)).setLimit(1000).find());
        // The three fields do not overlap: longitudes -170..-110 against 110..170, and latitudes
        // -60..-30 against 20..50, so no two markers can share a place.
        musicPlace = somewhere(-60, -170);
        oldPlace = somewhere(20, 110);
        privatePlace = somewhere(-60, 110);
        List<Integer> none = new ArrayList<>();
        // Each push tests one rule: "weekly" fired an hour ago but repeats on all seven days,
        // "old" fired an hour ago once, "noalarm" has no time but 9 shares, and "private" is the
        // only one without a category.
        make("music", Categories.MUSIC, HOUR, none, musicPlace, "google_1f3b8", 1);
        make("movie", Categories.MOVIES, 2 * HOUR, none, null, "google_1f4fc", 3);
        make("weekly", Categories.MOVIES, -HOUR, new ArrayList<>(Arrays.asList(1, 2, 3, 4, 5, 6, 7)), null, "google_1f4fc", 2);
        make("match", Categories.SPORTS, HOUR, none, null, "google_26bd", 0);
        make("old", Categories.SPORTS, -HOUR, none, oldPlace, "google_26bd", 5);
        make("noalarm", Categories.OTHER, 0, none, null, "google_1f4a3", 9);
        make("private", 0, HOUR, none, privatePlace, "google_1f4dd", 9);
        // B reads the hot list from the server, so every push of A needs an object id and no
        // unsaved changes before B starts.
        waitFor("A's pushes saved", () -> {
            for (Push p : made) if (p.getObjectId() == null || p.isDirty()) return false;
            return true;
        });
        // B must be a different user so the hot list shows someone else's pushes, and so a share
        // makes a new push under B's name.
        ParseUser.logOut();
        signUpUser(unique("b"));
        activity = (PushActivityCreate) launch(new Intent(app, MainActivity.class));
        list = (PushListView) activity.findViewById(R.id.pushListView);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_hot));
        // "music" has the lowest share count of the public pushes shown, so its presence marks the
        // load as done.
        waitFor("hot list", () -> listed().contains("music"));
    }

    /** This run's pushes on the list, in list order. */
    private List<String> listed() {
        List<String> texts = new ArrayList<>();
        // list.pushes may also hold other runs' public pushes and the spinner sentinel, whose text
        // can be null; both are skipped.
        for (Push p : list.pushes) {
            if (p.getText() != null && p.getText().startsWith(tag)) texts.add(p.getText().substring(tag.length()));
        }
        return texts;
    }

    /** Picks a spinner entry and waits for its load (which replaces the list, sentinel included). */
    private List<String> spinner(int position) throws Exception {
        // The load replaces the whole list, so the blank sentinel disappears only when the new
        // entry has loaded. This also holds when the new rows look just like the old ones or are
        // empty.
        final Push sentinel = new Push();
        list.pushes.add(sentinel);
        // Robolectric's spinner shadow would call the listener at once and again after layout, as no device does.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        activity.getSupportActionBar().setSelectedNavigationItem(position);
        // Cleared at once so the default spinner behaviour comes back for anything else that runs
        // afterwards.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        waitFor("entry " + position, () -> !list.pushes.contains(sentinel));
        return listed();
    }

    private String cardText() {
        // The share card's edit field holds the full text with the tag, so the first tag.length()
        // characters are cut off.
        return ((EditText) activity.findViewById(R.id.edit)).getText().toString().substring(tag.length());
    }

    @Test
    public void hotListSharesAPush() throws Exception {
        startOnHotList();
        // Ordered by share count: movie 3, weekly 2, music 1, match 0. "old" (past and not
        // repeating), "noalarm" (no time, despite 9 shares) and "private" (no category) are left
        // out.
        assertEquals(Arrays.asList("movie", "weekly", "music", "match"), listed());
        int pos = list.pushes.indexOf(made.get(0));
        // Scrolls the row into the laid-out range; getChildAt counts visible children only, hence
        // pos minus the first visible position.
        list.setSelection(pos);
        settle(300);
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, 0);
        settle(500);
        assertEquals("Share push", activity.getSupportActionBar().getTitle());
        assertEquals("music", cardText());
        activity.onOptionsItemSelected(activity.menu.findItem(R.id.action_send));
        final ParseQuery<Push> mine = ParseQuery.getQuery(Push.class).whereEqualTo(Push.USERNAME, ParseUser.getCurrentUser().getUsername());
        // Both conditions must hold: B owns exactly one push, and the original's share count has
        // gone from 1 to 2.
        waitFor("copy saved, share counted", () -> mine.count() == 1
                && ParseQuery.getQuery(Push.class).get(made.get(0).getObjectId()).getSubscribersCount() == 2);
        Push copy = mine.getFirst();
        assertEquals(tag + "music", copy.getText());
        assertTrue(copy.getCopied());
        // The copy keeps the category but is private, and it gets its own notify id instead of the
        // original's.
        assertFalse(copy.getPublic());
        assertEquals(Categories.MUSIC, copy.getCategory());
        assertNotEquals(made.get(0).getNotifyId(), copy.getNotifyId());

        // Back from the share card lands on B's own list, not the hot list: its title is
        // "Pushtime", its navigation mode is standard with no spinner, and it shows only the copy.
        activity.onBackPressed();
        waitFor("the user's list", () -> "Pushtime".equals(String.valueOf(activity.getSupportActionBar().getTitle()))
                && listed().equals(Collections.singletonList("music")));
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, activity.getSupportActionBar().getNavigationMode());
    }

    @Test
    public void failedHotLoadShowsItsErrorAndEndsTheProgress() throws Exception {
        activity = openList(unique("hf"));
        // With the server session gone, the hot load's request fails; the test then expects a
        // toast and a hidden progress bar.
        ParseQuery.getQuery(ParseSession.class).getFirst().delete(); // the session ends on the server
        // Clears earlier toasts so that only one raised by this failed load can satisfy the check.
        ShadowToast.reset();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_hot));
        View progress = activity.findViewById(R.id.progressBar);
        run("the error", () -> ShadowToast.getTextOfLatestToast() != null && progress.getVisibility() == View.GONE);
    }

    @Test
    public void spinnerEntriesFollowCategoryAndExpiredRules() throws Exception {
        startOnHotList();
        // Popular (0), then Categories.iconTitleItems: movies, music, tv, sports, games, events, other; expired last.
        String[] expected = {"movie weekly", "music", "", "match", "", "", "", "old", "movie weekly music match"};
        // i % 9 runs through entries 1..8 and then 0, so Popular is picked last, after another
        // entry, rather than first while its rows are already on the list.
        for (int i = 1; i <= expected.length; i++) {
            assertEquals("entry " + i % 9, expected[i - 1], String.join(" ", spinner(i % 9)));
        }
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField finds only fields declared by the object's own class, not by its
        // superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Where each marker is drawn, with its icon's resource. */
    private List<String> markers(GoogleMap map) throws Exception {
        List<String> found = new ArrayList<>();
        // Each marker becomes "lat,lng:resourceId", so a place and icon can be compared with
        // marker() by plain string equality.
        for (Object o : (List<?>) field(map, "markers")) {
            Marker m = (Marker) o;
            int icon = (Integer) field(field(field(m, "options"), "icon"), "resourceId");
            found.add(m.getPosition().latitude + "," + m.getPosition().longitude + ":" + icon);
        }
        return found;
    }

    private String marker(LatLng place, String icon) {
        // Builds the same "lat,lng:resourceId" form, looking up the icon's resource id by its
        // name.
        return place.latitude + "," + place.longitude + ":" + EmojiconHelper.getResIdByName(icon, app);
    }

    @Test
    public void mapShowsPlacesAndSharesTappedOne() throws Exception {
        startOnHotList();
        activity.onOptionsItemSelected(activity.menu.findItem(R.id.action_map));
        final View mapView = activity.findViewById(R.id.map);
        final GoogleMap map = ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
        waitFor("markers", () -> markers(map).contains(marker(musicPlace, "google_1f3b8")));
        List<String> shown = markers(map);
        // "old" is off the hot list because its time has passed, yet its place still shows on the
        // map; the private push's place does not.
        assertTrue(shown.contains(marker(oldPlace, "google_26bd")));
        assertFalse(shown.contains(marker(privatePlace, "google_1f4dd")));
        assertEquals("Push Map", activity.getSupportActionBar().getTitle());

        // The music place is turned into a screen point, and a touch-up at that point stands for
        // the tap on its marker.
        android.graphics.Point at = map.getProjection().toScreenLocation(musicPlace);
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.x, at.y, 0));
        settle(500);
        assertEquals("Share push", activity.getSupportActionBar().getTitle());
        assertEquals("music", cardText());
        activity.onBackPressed();
        // The longer wait gives the map time to show again before it is checked.
        settle(1500);
        assertEquals("Push Map", activity.getSupportActionBar().getTitle());
        assertTrue(mapView.isShown());

        // A second back leaves the map for the hot list: the map is hidden, the spinner's list
        // navigation is back, and the map menu item is still there.
        activity.onBackPressed();
        settle(500);
        assertFalse(mapView.isShown());
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, activity.getSupportActionBar().getNavigationMode());
        assertNotNull(activity.menu.findItem(R.id.action_map));
        assertTrue(listed().contains("music"));

        // MapActivity run on its own must show the same places, expired "old" included.
        MapActivity own = Robolectric.buildActivity(MapActivity.class).setup().get();
        final GoogleMap ownMap = ((MapFragment) own.getFragmentManager().findFragmentById(R.id.map)).getMap();
        waitFor("MapActivity's markers", () -> markers(ownMap).contains(marker(musicPlace, "google_1f3b8")));
        assertTrue(markers(ownMap).contains(marker(oldPlace, "google_26bd")));
    }
}
