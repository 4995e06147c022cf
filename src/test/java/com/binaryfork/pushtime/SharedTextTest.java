/*
 * Runs the share flow under Robolectric: share builds an ACTION_SEND text/plain intent for
 * whichever activity of this package takes it. Shared text must open a filled edit card and be
 * stored as a Push of the signed-in user when sent. A recreated list must not reopen the card or
 * keep the old instance on the event bus. A share made while logged out must reach the list
 * through login, in share_text.
 */
package com.binaryfork.pushtime;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.EditText;

import com.binaryfork.pushtime.network.Push;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Text another app shares opens a new push card; sending it closes the app. */
public class SharedTextTest extends AppTestBase {

    private Intent share(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_TEXT, text);
        // setPackage keeps other apps' activities out, so this resolves to the activity this app
        // registers for plain-text shares; if none does, target is null and the test fails here.
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        return intent.setClassName(app, target.activityInfo.name);
    }

    @Test
    public void sharedTextIsSentAsAPushAndTheAppCloses() throws Exception {
        String name = unique("sh");
        signUpUser(name);
        String text = "Buy milk " + name;
        Activity list = launch(share(text));
        assertTrue(list instanceof PushActivityCreate);
        assertTrue(list.findViewById(R.id.editLayout).isShown());
        assertEquals(text, ((EditText) list.findViewById(R.id.edit)).getText().toString());
        assertNotNull(((PushActivityCreate) list).menu.findItem(R.id.action_send));

        shadowOf(list).clickMenuItem(R.id.action_send);
        assertTrue(list.isFinishing());
        ParseQuery<Push> query = ParseQuery.getQuery(Push.class).whereEqualTo("text", text);
        // Saving need not be done by the time the activity finishes, so the test polls; the unique
        // name in the text keeps other runs' pushes out of the count.
        waitFor("push saved", () -> query.count() == 1);
        assertEquals(name, query.getFirst().getUsername());
    }

    @Test
    public void recreatedListOpensNoSharedCardAgainAndLeavesTheBus() throws Exception {
        signUpUser(unique("sr"));
        ActivityController<PushActivityCreate> controller = Robolectric.buildActivity(PushActivityCreate.class,
                new Intent(app, PushActivityCreate.class).putExtra("share_text", "Pay rent")).setup();
        PushActivityCreate first = controller.get();
        assertTrue(first.findViewById(R.id.editLayout).isShown());
        first.onBackPressed();
        run(1000);
        // The new instance is built for the same intent, still holding share_text, yet it must not
        // show the card again, and the destroyed one must have left the bus.
        controller.recreate();
        assertFalse(BaseApplication.getEventBus().isRegistered(first));
        assertFalse(BaseApplication.getEventBus().isRegistered(first.pushListView));
        View card = controller.get().findViewById(R.id.editLayout);
        assertTrue(card == null || !card.isShown());
    }

    @Test
    public void sharedTextWaitsForTheLogin() throws Exception {
        String name = unique("sl");
        signUpUser(name);
        ParseUser.logOut();
        Activity login = launch(share("Call " + name));
        assertEquals("Call " + name, logIn(login, name).getStringExtra("share_text"));
    }
}
