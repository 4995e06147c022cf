/*
 * Tests the new-push card opened by the round button. The card is filled in (emoji, icon, colour,
 * link, time, place, photo, mail) and sent from the menu or by swiping the circle. Each test then
 * checks what is saved on the server, pinned locally, listed, scheduled as alarms, shown as a
 * notification, mailed or pushed to a friend. Each test sets name to a fresh user and opens that
 * user's list; cleanUp removes that user's pushes afterwards. openCard must run before
 * pickReceiver or any card lookup, since it sets card.
 */
package com.binaryfork.pushtime;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import com.binaryfork.pushtime.map.MapAutoCompleteAdapter;
import com.binaryfork.pushtime.map.PlaceObject;
import com.binaryfork.pushtime.network.Push;
import com.binaryfork.pushtime.receiver.PushHandler;
import com.binaryfork.pushtime.utils.TimeHelper;
import com.binaryfork.pushtime.view.CircleView;
import com.google.gson.Gson;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.rockerhieu.emojicon.emoji.Emojicon;

import org.json.JSONObject;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.io.*;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The round button's card, sent from the menu or by swiping. */
public class NewPushTest extends AppTestBase {
    PushActivityCreate list;
    String name;
    /**
     * Set by openCard; the helpers and the tests look up the card's fields through it.
     */
    View card;

    @After
    public void cleanUp() throws Exception {
        removePushes(name);
    }

    /**
     * Taps the round button, asserts that the card opened, and types the given text into its edit
     * field.
     */
    View openCard(String text) {
        list.findViewById(R.id.fab).performClick();
        card = list.findViewById(R.id.editLayout);
        assertTrue(card.isShown());
        type(card, R.id.edit, text);
        return card;
    }

    /** A row of the friend picker (friends, then categories). */
    void pickReceiver(int position) {
        // Position 0 is the first friend when the user has one
        // (friendReceiverGetsItThroughTheCloud); with no friends it is the first category,
        // "Movies" (categoryMakesItPublicWithWeekDaysUntilADate).
        card.findViewById(R.id.pushTo).performClick();
        ListView rows = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        rows.performItemClick(null, position, 0);
    }

    /**
     * Presses, moves halfway and lifts at the full dx over 200 ms. The tests send with dx 2000 and
     * discard with -2000; run(1000) leaves time for what follows the swipe.
     */
    static void swipeCircle(Activity activity, float dx) {
        View circle = activity.findViewById(R.id.whiteCircle);
        long t = SystemClock.uptimeMillis();
        circle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        circle.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100 + dx / 2, 100, 0));
        circle.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100 + dx, 100, 0));
        run(1000);
    }

    /** The device's media scanner, asked by a camera intent with a file uri. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Answers a call with a file uri for the path passed in arg, put under EXTRA_STREAM.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        /**
         * The remaining ContentProvider methods must be present but do nothing here.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void menuSendSavesPinsListsAndSetsAlarm() throws Exception {
        name = unique("t12n");
        list = openList(name);
        // The quotes and the backslash check that the text survives the JSON in the alarm's intent
        // and in the mail record below.
        openCard("Buy \"milk\" \\ ");
        EditText edit = (EditText) card.findViewById(R.id.edit);
        card.findViewById(R.id.add_emoji).performClick();
        // The emoji picked through add_emoji goes into the text, while the one picked through
        // edit_pie_icon becomes the icon and stays out of the text.
        list.onEmojiconClicked(Emojicon.fromCodePoint(0x1F600));
        card.findViewById(R.id.edit_pie_icon).performClick();
        list.onEmojiconClicked(Emojicon.fromCodePoint(0x1F355));
        String text = edit.getText().toString();
        // The first emoji follows a zero-width space after the typed text; the icon emoji does not
        // show up here.
        assertEquals("Buy \"milk\" \\ \u200b" + Emojicon.newString(0x1F600), text);

        ViewGroup rows = (ViewGroup) card; // the colours come right before the receiver
        // The colour circles sit in the row just before the receiver row; its fourth child, the
        // circle the test calls green, is compared with the saved colour later.
        CircleView green = (CircleView) ((ViewGroup) rows.getChildAt(rows.indexOfChild(card.findViewById(R.id.pushTo)) - 1)).getChildAt(3);
        green.performClick();

        card.findViewById(R.id.addUrlButton).performClick();
        type(card, R.id.addUrl, "example.com/list");

        // time: the in-a-week preset for the date, the picker for the time
        actionButton(card, 0).performClick();
        TextView time = (TextView) card.findViewById(R.id.timePicker);
        // The in-a-week preset sets the date, and the custom picker then sets the time to 10:30.
        pick(card.findViewById(R.id.datePicker), R.id.inweek);
        pick(time, R.id.custom);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(10, 30);
        tapDialogOk(picker);
        assertEquals("10:30", time.getText().toString());

        // place from the place search
        actionButton(card, 2).performClick();
        AutoCompleteTextView search = (AutoCompleteTextView) ShadowDialog.getLatestDialog().findViewById(R.id.autocomplete);
        search.setText("Bran");
        waitFor("suggestions", () -> search.getAdapter().getCount() > 0);
        // an expired place id: the details answer has no result, and the search stays open
        PlaceObject place = ((MapAutoCompleteAdapter) search.getAdapter()).getObject(0);
        String placeId = place.place_id;
        place.place_id = "expired";
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        View progress = ShadowDialog.getLatestDialog().findViewById(R.id.progressBar);
        waitFor("lookup done", () -> progress.getVisibility() == View.GONE);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        place.place_id = placeId;
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // The location row showing means the real place was taken.
        waitFor("place", card.findViewById(R.id.location)::isShown);

        // photo: the camera writes a small picture where it was asked to
        Robolectric.setupContentProvider(MediaScanner.class, "media");
        actionButton(card, 3).performClick();
        // The camera intent names its output file in EXTRA_OUTPUT. The test writes a 40×30 PNG
        // there and hands back RESULT_OK, as a camera would.
        Intent camera = shadowOf(list).getNextStartedActivityForResult().intent;
        File file = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(list).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(card.findViewById(R.id.photo).isShown());

        ((CompoundButton) card.findViewById(R.id.mailToSwitch)).setChecked(true);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));

        waitFor("saved", () -> savedOne(name) != null);
        Push push = savedOne(name);
        assertEquals(text, push.getText());
        assertEquals("emoji_1f355", push.getIconResName());
        assertEquals(Emojicon.newString(0x1F355), push.getIconEmojiCode());
        assertEquals(green.getCircleColor(), push.getColor());
        assertEquals("example.com/list", push.getUrl());
        // The latitude is allowed an error of 1e-6.
        assertEquals(52.5163, push.getLocation().getLatitude(), 1e-6);
        assertEquals("Brandenburg Gate, Berlin, Germany", push.getLocationInfo());
        // The expected time is now plus one week at 10:30. Both sides are divided by 60000 so that
        // seconds and milliseconds are ignored.
        Calendar expected = Calendar.getInstance(); // in a week, at 10:30
        expected.add(Calendar.WEEK_OF_YEAR, 1);
        expected.set(Calendar.HOUR_OF_DAY, 10);
        expected.set(Calendar.MINUTE, 30);
        assertEquals(expected.getTimeInMillis() / 60000, push.getAlarmDate() / 60000);
        // The photo URL is set only after the push itself is saved, hence its own wait.
        waitFor("photo", () -> savedOne(name).getPhotoUrl() != null);

        // pinned, on top of the list, its alarm set at its time with its JSON
        assertEquals(push.getObjectId(), ParseQuery.getQuery(Push.class).fromLocalDatastore().get(push.getObjectId()).getObjectId());
        assertEquals(push.getObjectId(), ((Push) list.pushListView.adapter.getItem(0)).getObjectId());
        waitFor("alarm", () -> alarms().size() == 1);
        assertEquals(push.getAlarmDate().longValue(), alarms().get(0).getTriggerAtMs());
        // The alarm's PendingIntent carries the push as JSON under "com.parse.Data"; parsing it
        // back must give the exact text, quotes and backslash included.
        String json = shadowOf(alarms().get(0).operation).getSavedIntent().getStringExtra("com.parse.Data");
        assertEquals(text, new Gson().fromJson(json, PushHandler.PushGsonObject.class).text);

        waitFor("mail", () -> lastRecord("mail.jsonl", m -> m.optString("to").equals(name + "@example.com") && m.optString("text").equals(text)) != null);
    }

    @Test
    public void friendReceiverGetsItThroughTheCloud() throws Exception {
        String friend = unique("t12f");
        ParseUser friendUser = signUpUser(friend);
        saveInstallation(friend, friendUser.getObjectId());
        name = unique("t12n");
        ParseUser user = signUpUser(name);
        // The friend is listed in the sender's "friends" field before the list opens, so the
        // drawer and the picker offer it.
        user.put("friends", Arrays.asList(friend));
        user.save();
        list = openList(name);
        // Waits for the friend to reach the drawer so that row 0 of the picker is the friend and
        // not a category.
        waitFor("friends in the drawer", () -> list.friendsItems.size() == 1);
        openCard("Call me\n\"back\"");
        pickReceiver(0);
        assertEquals("Push to " + friend, text(card, R.id.pushTo));
        swipeCircle(list, 2000);
        assertFalse(card.isShown());

        waitFor("saved", () -> savedOne(name) != null);
        Push push = savedOne(name);
        assertEquals(friend, push.getUserReceiver());
        assertFalse(push.getPublic());
        // The record must name the friend as its first installation's user and carry the text,
        // newline and quotes included, together with the saved push's object id.
        waitFor("push to the friend", () -> lastRecord("push.jsonl", r ->
                friend.equals(r.optJSONArray("installations").optJSONObject(0).optString("username"))
                        && "Call me\n\"back\"".equals(r.optJSONObject("data").optString("text"))
                        && push.getObjectId().equals(r.optJSONObject("data").optString("objectId"))) != null);
        // No time was set on the card, so no alarm is scheduled on this device.
        assertTrue(alarms().isEmpty());
    }

    /** The friend's phone: an installation with its user's name, as ParseCalls.saveInstallation saves it. */
    static void saveInstallation(String username, String userId) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Posts the installation straight to the server's REST endpoint with the app id and client
        // key headers; a random installationId keeps each one new.
        HttpURLConnection c = (HttpURLConnection) new URL(app.getString(R.string.parse_server_url) + "installations").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("X-Parse-Application-Id", app.getString(R.string.parse_application_id));
        c.setRequestProperty("X-Parse-Client-Key", app.getString(R.string.parse_client_key));
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(new JSONObject().put("installationId", UUID.randomUUID().toString()).put("deviceType", "android")
                    .put("userId", userId).put("username", username).toString().getBytes("UTF-8"));
        }
        // 201 is the HTTP status for a created object.
        assertEquals(201, c.getResponseCode());
    }

    @Test
    public void categoryMakesItPublicWithWeekDaysUntilADate() throws Exception {
        name = unique("t12n");
        list = openList(name);
        openCard("Movie night");
        pickReceiver(0);
        assertEquals("Push to Movies", text(card, R.id.pushTo));

        actionButton(card, 0).performClick();
        // The "eight" preset gives hour 20, going by the checks on the alarms below.
        pick(card.findViewById(R.id.timePicker), R.id.eight);
        ViewGroup days = (ViewGroup) card.findViewById(R.id.timeLayout);
        // Day toggles 0 and 2 are selected and saved as days 1 and 3, so toggle index i stands for
        // day i + 1.
        days.getChildAt(0).performClick();
        days.getChildAt(2).performClick();
        assertTrue(days.getChildAt(2).isSelected());
        Calendar until = Calendar.getInstance();
        until.add(Calendar.DAY_OF_YEAR, 20);
        // A custom date 20 days ahead becomes the date the repeats end, which shows the
        // untilDateText row.
        pick(card.findViewById(R.id.datePicker), R.id.custom);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(until.get(Calendar.YEAR), until.get(Calendar.MONTH), until.get(Calendar.DAY_OF_MONTH));
        tapDialogOk(picker);
        assertTrue(card.findViewById(R.id.untilDateText).isShown());
        assertEquals(TimeHelper.getDate(until), text(card, R.id.datePicker));
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));

        waitFor("saved", () -> savedOne(name) != null);
        Push push = savedOne(name);
        assertEquals(1, push.getCategory());
        assertTrue(push.getPublic());
        assertNull(push.getUserReceiver());
        assertEquals(Arrays.asList(1, 3), push.getWeekDaysAlarm());
        assertTrue(push.hasRepeatUntil());
        Calendar alarm = push.getAlarmCalendar();
        // The alarm date holds the end date's day at hour 20.
        assertEquals(until.get(Calendar.DAY_OF_YEAR), alarm.get(Calendar.DAY_OF_YEAR));
        assertEquals(20, alarm.get(Calendar.HOUR_OF_DAY));
        waitFor("weekly alarms", () -> !alarms().isEmpty());
        // Each weekly alarm repeats every 7 days, fires first within the coming week, and fires at
        // hour 20.
        for (ScheduledAlarm a : alarms()) {
            assertEquals(AlarmManager.INTERVAL_DAY * 7, a.getIntervalMs());
            assertTrue(a.getTriggerAtMs() < System.currentTimeMillis() + AlarmManager.INTERVAL_DAY * 7);
            assertEquals(20, new DateTime(a.getTriggerAtMs()).getHourOfDay());
        }
    }

    @Test
    public void todayAfterAnotherYearAndWeekDaysFromNowKeepTheAlarm() throws Exception {
        name = unique("t12d");
        list = openList(name);
        openCard("Stretch");
        actionButton(card, 0).performClick();
        pick(card.findViewById(R.id.datePicker), R.id.custom);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar today = Calendar.getInstance();
        // A date a year ahead is picked first, and then the today preset, which must bring the
        // date back to today.
        picker.updateDate(today.get(Calendar.YEAR) + 1, today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        tapDialogOk(picker);
        pick(card.findViewById(R.id.datePicker), R.id.today);
        assertEquals(TimeHelper.getDate(today), text(card, R.id.datePicker));

        ((ViewGroup) card.findViewById(R.id.timeLayout)).getChildAt(0).performClick();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        waitFor("saved", () -> savedOne(name) != null);
        assertTrue(savedOne(name).getHasAlarm());
    }

    @Test
    public void backAndSwipeLeftSaveNothingSwipeRightWithNoTimeAheadNotifies() throws Exception {
        name = unique("t12n");
        list = openList(name);
        openCard("Not this");
        // Back closes the card without saving; a left swipe below also discards it, so no push is
        // saved and the list stays empty.
        list.onBackPressed();
        run(1000);
        assertFalse(card.isShown());
        openCard("Nor this");
        swipeCircle(list, -2000);
        assertFalse(card.isShown());
        settle(1000);
        assertTrue(saved(name).isEmpty());
        assertEquals(0, list.pushListView.adapter.getCount());

        // no time ahead: its notification at once; a non-URL is not stored
        openCard("Right now");
        card.findViewById(R.id.addUrlButton).performClick();
        // Text that is not a link is dropped, so the saved URL is null.
        type(card, R.id.addUrl, "not a url");
        swipeCircle(list, 2000);
        waitFor("saved", () -> savedOne(name) != null);
        Push push = savedOne(name);
        assertEquals("Right now", push.getText());
        assertNull(push.getUrl());
        // With no time ahead the push gets no alarm; its notification shows at once with the
        // push's text.
        assertFalse(push.getHasAlarm());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
        assertEquals("Right now", shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(alarms().isEmpty());

        // the next one goes on top
        openCard("Second");
        // The second push is sent from the menu and must appear above the first at index 0.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        waitFor("both listed", () -> list.pushListView.adapter.getCount() == 2);
        assertEquals("Second", ((Push) list.pushListView.adapter.getItem(0)).getText());
    }

    @Test
    public void newLineAtTheLineLimitIsTakenBack() throws Exception {
        name = unique("t7l");
        list = openList(name);
        // Fifteen lines, the limit this test treats as full.
        String text = "1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12\n13\n14\n15";
        EditText edit = (EditText) openCard(text).findViewById(R.id.edit);
        run("laid out", () -> edit.getLineCount() == 15);
        edit.setSelection(3);
        // The inserted newline is taken back: the text is unchanged and the cursor stays at 3.
        edit.getText().insert(3, "\n");
        assertEquals(text, edit.getText().toString());
        assertEquals(3, edit.getSelectionStart());
    }
}
