/*
 * Checks editing through the push list of PushActivityCreate. Each test signs up a user, saves
 * pushes through savePush, opens the list with openList and taps rows taken from row. Tapping your
 * own push fills the edit card, and sending updates that same backend object and reschedules its
 * alarm with the new text. Tapping a push owned by someone else only shows a toast and starts an
 * animation on the row. cleanUp removes the pushes of the users held in name and other after each
 * test.
 */
package com.binaryfork.pushtime;

import android.view.View;
import android.view.ViewGroup;

import com.binaryfork.pushtime.network.Push;
import com.binaryfork.pushtime.receiver.PushHandler;
import com.binaryfork.pushtime.utils.TimeHelper;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.joda.time.DateTime;

import org.junit.After;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A tap on a row of the list opens one's own push in the card; someone else's can't be edited. */
public class EditPushTest extends AppTestBase {
    /**
     * Each test assigns name, and other only where a second user exists; JUnit makes a new
     * instance per test, so other is otherwise null.
     */
    PushActivityCreate list;
    String name, other;

    @After
    public void cleanUp() throws Exception {
        removePushes(name);
        removePushes(other);
    }

    /**
     * Child index equals adapter position only while the list is scrolled to the top, which holds
     * for these one- or two-row lists.
     */
    View row(int position) {
        ViewGroup rows = list.pushListView;
        assertTrue(rows.getChildCount() > position);
        return rows.getChildAt(position);
    }

    @Test
    public void ownRowOpensFilledCardAndSendingUpdatesThatPush() throws Exception {
        name = unique("t12e");
        signUpUser(name);
        Calendar alarm = Calendar.getInstance();
        alarm.add(Calendar.DAY_OF_YEAR, 3);
        alarm.set(Calendar.HOUR_OF_DAY, 18);
        alarm.set(Calendar.MINUTE, 15);
        // The alarm is three days ahead at 18:15.
        Push push = savePush("Water plants", null, alarm);
        push.setUrl("example.com/plants");
        // 4 and 2 stand for Thursday and Tuesday, as the card's Tue, Thu shows, and are given out
        // of order to check the sorting.
        push.setWeekDaysAlarm(new ArrayList<>(Arrays.asList(4, 2)));
        push.setRepeatUntil(true);
        // Category 3 shows on the card as Push to Sports.
        push.setCategory(3);
        push.setPublic(true);
        push.setLocation(new LatLng(40.6892, -74.0445));
        push.setLocationInfo("Statue of Liberty, New York, NY, USA");
        push.save();
        // Kept to prove that the update reuses this notify id.
        String notifyId = push.getNotifyId();

        list = openList(name);
        assertEquals(1, list.pushListView.adapter.getCount());
        list.pushListView.performItemClick(row(0), 0, 0);

        View card = list.findViewById(R.id.editLayout);
        assertTrue(card.isShown());
        assertEquals(list.getString(R.string.push_create_edit), list.getSupportActionBar().getTitle());
        assertEquals("Water plants", text(card, R.id.edit));
        assertEquals("example.com/plants", text(card, R.id.addUrl));
        assertTrue(card.findViewById(R.id.addUrlLayout).isShown());
        assertEquals("Statue of Liberty, New York, NY, USA", text(card, R.id.location));
        assertEquals("Push to Sports", text(card, R.id.pushTo));
        // With repeat-until set, the eta line lists the weekdays and then the alarm's date as the
        // end.
        assertEquals("Tue, Thu\nuntil " + TimeHelper.getDate(alarm),
                text(card, R.id.eta));

        // The first action button opens the time and date pickers.
        actionButton(card, 0).performClick();
        assertEquals("18:15", text(card, R.id.timePicker));
        assertEquals(TimeHelper.getDate(alarm), text(card, R.id.datePicker));
        ViewGroup days = (ViewGroup) card.findViewById(R.id.timeLayout);
        // Day views follow the numbering, index i for day i+1, so only indices 1 and 3 (days 2 and
        // 4) are selected.
        for (int i = 0; i < 7; i++) assertEquals("day " + (i + 1), i == 1 || i == 3, days.getChildAt(i).isSelected());

        type(card, R.id.edit, "Water all plants");
        // Clicking day 4 turns it off and leaves only day 2, which the saved list checks as [2].
        days.getChildAt(3).performClick();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));

        // Sending saves in the background, so the test polls the backend until the new text
        // appears.
        waitFor("updated", () -> "Water all plants".equals(savedOne(name).getText()));
        Push updated = savedOne(name);
        // The same object id and a single list entry show that sending updated the push instead of
        // adding one.
        assertEquals(push.getObjectId(), updated.getObjectId());
        assertEquals(Arrays.asList(2), updated.getWeekDaysAlarm());
        assertTrue(updated.getEdited());
        assertEquals(notifyId, updated.getNotifyId());
        assertEquals("example.com/plants", updated.getUrl());
        assertEquals(3, updated.getCategory());
        assertEquals("Statue of Liberty, New York, NY, USA", updated.getLocationInfo());
        assertEquals(1, list.pushListView.adapter.getCount());
    }

    @Test
    public void editedPushRingsWithItsNewText() throws Exception {
        name = unique("t12t");
        signUpUser(name);
        // The alarm is set for tomorrow at 17; picking the thirteen item moves it to 13, which the
        // scheduled alarm's hour confirms.
        Calendar alarm = inDays(1);
        alarm.set(Calendar.HOUR_OF_DAY, 17);
        savePush("Call the dentist", null, alarm).save();
        list = openList(name);
        list.pushListView.performItemClick(row(0), 0, 0);
        View card = list.findViewById(R.id.editLayout);
        type(card, R.id.edit, "Call the dentist at 9");
        actionButton(card, 0).performClick();
        pick(card.findViewById(R.id.timePicker), R.id.thierteen);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));

        waitFor("alarm moved", () -> alarms().size() == 1 && new DateTime(alarms().get(0).getTriggerAtMs()).getHourOfDay() == 13);
        // The pending intent carries the push as JSON under com.parse.Data; decoding it shows the
        // edited text.
        String json = shadowOf(alarms().get(0).operation).getSavedIntent().getStringExtra("com.parse.Data");
        assertEquals("Call the dentist at 9", new Gson().fromJson(json, PushHandler.PushGsonObject.class).text);
    }

    @Test
    public void openedPushKeepsNoAlarmOfTheLastCardAndShowsItsPhoto() throws Exception {
        name = unique("t12p");
        signUpUser(name);
        savePush("Later", null, inDays(3)).save();
        // Plain has no alarm and a photo, while Later has one, so opening Later first fills the
        // card with an alarm before Plain is opened.
        Push plain = savePush("Plain", null, inDays(0));
        plain.setAlarmDate(0);
        plain.setHasAlarm(false);
        ParseFile photo = new ParseFile("photo.png", new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        photo.save();
        plain.setPhoto(photo);
        plain.save();

        list = openList(name);
        // The test doesn't assume the order: plainAt is 0 if Plain comes first, else 1, and 1 -
        // plainAt is Later's position.
        int plainAt = "Plain".equals(((Push) list.pushListView.adapter.getItem(0)).getText()) ? 0 : 1;
        list.pushListView.performItemClick(row(1 - plainAt), 1 - plainAt, 0);
        list.onBackPressed();
        // Lets the back step finish before the second row is opened.
        run(1000);
        list.pushListView.performItemClick(row(plainAt), plainAt, 0);
        assertTrue(list.findViewById(R.id.editLayout).findViewById(R.id.photo).isShown());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));

        // getEdited turning true marks that the send has reached the backend.
        waitFor("sent", () -> ParseQuery.getQuery(Push.class).get(plain.getObjectId()).getEdited());
        Push sent = ParseQuery.getQuery(Push.class).get(plain.getObjectId());
        // Sending Plain after Later's card keeps no alarm.
        assertFalse(sent.getHasAlarm());
    }

    @Test
    public void someoneElsesRowCannotBeEdited() throws Exception {
        name = unique("t12e");
        signUpUser(name);
        // Other signs up last and saves a push addressed to name, so the push belongs to other;
        // logging in again as name makes it someone else's push.
        other = unique("t12o");
        signUpUser(other);
        Calendar alarm = Calendar.getInstance();
        alarm.add(Calendar.DAY_OF_YEAR, 1);
        savePush("From a friend", name, alarm).save();
        ParseUser.logIn(name, "secret");

        list = openList(name);
        assertEquals(1, list.pushListView.adapter.getCount());
        View row = row(0);
        list.pushListView.performItemClick(row, 0, 0);
        assertEquals(list.getString(R.string.alert_toast_cant_edit_public_push), ShadowToast.getTextOfLatestToast());
        // The edit card is never inflated, so findViewById returns null rather than a hidden view.
        assertNotNull(row.getAnimation());
        assertNull(list.findViewById(R.id.editLayout));
    }
}
