/*
 * Checks the rules behind the signed-in user's own list: which pushes the main list hides, what
 * the drawer's filters show, the sort preferences and their order among equal keys, and each row's
 * label and link. Each test saves pushes through send before start launches MainActivity. start
 * then waits until the list shows the given number of rows. filter expects the three-row list
 * again after going back, so it fits only expiredAndColourFilters.
 */
package com.binaryfork.pushtime;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.binaryfork.pushtime.network.ParseCallsUser;
import com.binaryfork.pushtime.network.Push;
import com.binaryfork.pushtime.utils.Categories;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules the list and the drawer rest on: expired and colour filters, sort orders, row labels and URL. */
public class ListRulesTest extends AppTestBase {
    private PushListView list;

    private ListView drawer;

    /**
     * Sets list and drawer for the helpers below; rows is the row count that marks the first load
     * as done.
     */
    private Activity start(int rows) throws Exception {
        Activity activity = launch(new Intent(app, MainActivity.class));
        list = listOf(activity);
        drawer = activity.findViewById(R.id.left_drawer_list);
        run("list loaded", () -> shown(list).size() == rows);
        return activity;
    }

    /**
     * The colour comes from a resource so the drawer's colour filters can match it.
     */
    private Push make(String text, long alarmIn, int colorRes) {
        Push p = make(app, text, alarmIn);
        p.setColor(app.getResources().getColor(colorRes));
        return p;
    }

    /**
     * Taps a drawer entry, waits for exactly the expected rows in that order, then goes back and
     * waits for the main list's three rows.
     */
    private void filter(Activity activity, int position, List<String> expected) {
        tap(drawer, position);
        run("filter " + position, () -> shown(list).equals(expected));
        activity.onBackPressed();
        run("back", () -> shown(list).size() == 3);
    }

    @Test
    public void expiredAndColourFilters() throws Exception {
        signUpUser(unique("ra"));
        // Four pushes: "past once" (red, an hour ago), "past weekly" (red, an hour ago but
        // repeating on days 1, 3 and 5), "no alarm" (purple, no date or progress period) and
        // "soon" (blue, an hour ahead).
        send(app, make("past once", -HOUR, R.color.fallback_red), true);
        Push weekly = make("past weekly", -HOUR, R.color.fallback_red);
        weekly.setWeekDaysAlarm(new ArrayList<>(List.of(1, 3, 5)));
        send(app, weekly, true);
        Push none = make("no alarm", 0, R.color.fallback_purple);
        none.setAlarmDate(0);
        none.setProgressPeriod(0);
        send(app, none, true);
        send(app, make("soon", HOUR, R.color.fallback_blue), true);
        Activity activity = start(3);
        // Only "past once" is hidden: it is the one past push that does not repeat.
        assertEquals(List.of("soon", "no alarm", "past weekly"), shown(list));
        settle(500);
        // All four are pinned locally, the hidden one included, which the drawer filters need.
        run("pinned", () -> ParseQuery.getQuery(Push.class).fromLocalDatastore().count() == 4);

        // By the expected rows: position 1 shows the expired push, 3 the red ones, 8 the purple, 7
        // the blue, and 6 a colour no push has.
        filter(activity, 1, List.of("past once"));
        filter(activity, 3, List.of("past weekly", "past once"));
        filter(activity, 8, List.of("no alarm"));
        filter(activity, 7, List.of("soon"));
        filter(activity, 6, List.of());
    }

    @Test
    public void eachSortOrder() throws Exception {
        signUpUser(unique("rs"));
        // x is 3 hours ahead, y 1 hour and z 2 hours, and each has its own colour; only x and z
        // get a category.
        Push x = make("x", 3 * HOUR, R.color.fallback_red);
        x.setCategory(Categories.OTHER);
        send(app, x, true);
        Push y = make("y", HOUR, R.color.fallback_purple);
        send(app, y, true);
        Push z = make("z", 2 * HOUR, R.color.fallback_blue);
        z.setCategory(Categories.MUSIC);
        send(app, z, true);
        start(3);
        assertEquals(List.of("z", "y", "x"), shown(list));
        // Each row holds a sorting value and its expected order. "1" gives y, z, x, ascending by
        // alarm time (1, 2, 3 hours). "0" comes last to check that the default order comes back.
        String[][] orders = {{"1", "y", "z", "x"}, {"2", "x", "z", "y"}, {"3", "x", "y", "z"}, {"0", "z", "y", "x"}};
        for (String[] order : orders) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(SettingsActivity.PREF_SORTING, order[0]).commit();
            // updateAdapter sorts the pushes already loaded again under the new preference, with
            // no new load.
            list.updateAdapter();
            assertEquals("sorting " + order[0], List.of(order[1], order[2], order[3]), shown(list));
        }
    }

    @Test
    public void manyPushesWithEqualKeysSort() throws Exception {
        list = listOf(openList(unique("rt")));
        List<Push> alternating = new ArrayList<>();
        List<String> expected = new ArrayList<>(), rest = new ArrayList<>();
        // The even pushes (p0, p2 … p30) get the music category and one share, and the odd ones
        // get neither, so each key splits the 32 into two groups of 16.
        for (int i = 0; i < 32; i++) {
            Push p = make(app, "p" + i, HOUR);
            if (i % 2 == 0) {
                p.setCategory(Categories.MUSIC);
                p.addSubscriber();
            }
            alternating.add(p);
            (i % 2 == 0 ? expected : rest).add("p" + i);
        }
        // Expected: the 16 even pushes in their original order, then the 16 odd ones, so pushes
        // with equal keys keep their list order.
        expected.addAll(rest);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(SettingsActivity.PREF_SORTING, "2").commit();
        // The same order is expected with sortByPopularity off and on, since the even pushes lead
        // by both category and share count.
        for (boolean popularity : new boolean[]{false, true}) {
            list.pushes.clear();
            list.pushes.addAll(alternating);
            list.adapter.sortByPopularity = popularity;
            list.updateAdapter();
            assertEquals(expected, shown(list));
        }
    }

    @Test
    public void rowLabelsShareCountsAndUrl() throws Exception {
        String me = unique("rl");
        // The other user signs up first and sends two pushes: a public one with 3 shares, and one
        // addressed to "me", who signs up only after logging out.
        String other = signUpUser(unique("ro")).getUsername();
        Push popular = make("popular", HOUR, R.color.fallback_red);
        popular.setCategory(Categories.MUSIC);
        popular.setPublic(true);
        for (int i = 0; i < 3; i++) popular.addSubscriber();
        send(app, popular, true);
        Push fromOther = make("from other", HOUR, R.color.fallback_red);
        fromOther.setUserReceiver(me);
        send(app, fromOther, true);
        ParseUser.logOut();
        signUpUser(me);
        // Subscribing by notify id puts the other user's popular push on me's list: six rows in
        // all.
        ParseCallsUser.addSubscriptionByNotifyId(popular.getNotifyId());
        Push once = make("once", HOUR, R.color.fallback_red);
        once.setCategory(Categories.SPORTS);
        once.setPublic(true);
        once.addSubscriber();
        send(app, once, true);
        Push copied = make("copied", HOUR, R.color.fallback_red);
        copied.setCategory(Categories.MOVIES);
        copied.setCopied(true);
        send(app, copied, true);
        Push toOther = make("to other", HOUR, R.color.fallback_red);
        toOther.setUserReceiver(other);
        send(app, toOther, true);
        Push plain = make("plain", HOUR, R.color.fallback_red);
        plain.setUrl("example.com/x");
        send(app, plain, true);
        waitFor("subscription saved", () -> !ParseUser.getCurrentUser().isDirty());
        Activity activity = start(6);

        // A public push shows its category and its share count, in the singular for 1. A copied
        // push shows its category only. A push between users shows "from" or "to" and the other
        // name, and a plain push shows no label.
        assertEquals("Music, 3 shares", label("popular"));
        assertEquals("Sports, 1 share", label("once"));
        assertEquals("Movies", label("copied"));
        assertEquals("from " + other, label("from other"));
        assertEquals("to " + other, label("to other"));
        assertNull(label("plain"));

        // the row's URL opens in the browser
        TextView url = row("plain").findViewById(R.id.url);
        assertEquals("example.com/x", url.getText().toString());
        url.performClick();
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://example.com/x", browse.getDataString());
    }

    private View row(String text) {
        ListAdapter a = list.getAdapter();
        // Builds a fresh row view from the adapter at the push's position in the shown list.
        return a.getView(shown(list).indexOf(text), null, list);
    }

    /** The category/sender/receiver label of the row showing this push, null when hidden. */
    private String label(String text) {
        TextView t = row(text).findViewById(R.id.category);
        return t.getVisibility() == TextView.VISIBLE ? t.getText().toString() : null;
    }
}
