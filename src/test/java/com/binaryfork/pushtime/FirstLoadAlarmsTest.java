/*
 * Signs a user up with three pushes, signs out, then signs in through MainActivity as on a new
 * install. The first list load must schedule exactly one alarm, for the only push that is ahead
 * with its alarm on. The alarm's time and the text in its intent are compared with that push. The
 * first-login flag must end cleared, and a second launch must add no alarm.
 */
package com.binaryfork.pushtime;

import android.app.Activity;
import android.content.Intent;

import com.binaryfork.pushtime.network.Push;
import com.binaryfork.pushtime.receiver.PushHandler;
import com.google.gson.Gson;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The first load after signing in on a new install sets the alarms of the pushes ahead. */
public class FirstLoadAlarmsTest extends AppTestBase {
    String name;

    @After
    public void cleanUp() throws Exception {
        removePushes(name);
    }

    @Test
    public void firstLoadSetsAlarmsAheadAndALaterLoadDoesNotAgain() throws Exception {
        grantPermissions();
        name = unique("t12a");
        signUpUser(name);
        Push ahead = savePush("Ahead", null, inDays(2));
        ahead.save();
        // Passed is two days back and No alarm has its alarm off, so only Ahead qualifies.
        savePush("Passed", null, inDays(-2)).save();
        Push off = savePush("No alarm", null, inDays(3));
        off.setHasAlarm(false);
        off.save();
        ParseUser.logOut();

        Activity login = launch(new Intent(app, MainActivity.class));
        launchAndLoad(logIn(login, name));

        waitFor("alarm", () -> alarms().size() == 1);
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(ahead.getAlarmDate().longValue(), alarm.getTriggerAtMs());
        String json = shadowOf(alarm.operation).getSavedIntent().getStringExtra("com.parse.Data");
        assertEquals("Ahead", new Gson().fromJson(json, PushHandler.PushGsonObject.class).text);
        assertFalse(Prefs.isFirstLogin(app));

        launchAndLoad(new Intent(app, MainActivity.class));
        settle(500);
        assertEquals(1, alarms().size());
    }
}
