/*
 * Tests Google sign-in from MainActivity with a device account set through
 * GoogleApiClient.setDeviceAccount and cleared after each test. A known email signs the existing
 * user in and opens the list. An unknown email hands off to GoogleAuthActivity to choose a
 * username. No account gives a failure toast and re-enables the buttons. The list header's Connect
 * Google+ item links the signed-in user, and assertGoogleProfile reads that user back from the
 * backend to check the stored name, picture and cover.
 */
package com.binaryfork.pushtime;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.binaryfork.pushtime.auth.GoogleAuthActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Google sign-in through the sign-in stand-in's device account. */
public class GoogleSignInTest extends AppTestBase {
    /**
     * Image addresses given to the device account and compared with what is stored on the user.
     */
    private static final String PICTURE = "http://localhost:1338/picture.png";
    private static final String COVER = "http://localhost:1338/cover.png";

    @After
    public void removeAccount() {
        // Clears the account so that a test which sets none sees no account.
        GoogleApiClient.clearDeviceAccount();
    }

    private Activity clickGoogle() throws Exception {
        Activity a = launch(new Intent(app, MainActivity.class));
        a.findViewById(R.id.googleLogin).performClick();
        return a;
    }

    private static void assertGoogleProfile(String name, String picture, String cover) throws Exception {
        // Loads the user from the backend, not the cached current user, so the check covers what
        // was saved.
        ParseUser stored = ParseUser.getQuery().get(ParseUser.getCurrentUser().getObjectId());
        assertTrue(stored.getBoolean("hasgplus"));
        // The tests set the account's display name to G plus the username, and that is what must
        // be stored.
        assertEquals("G " + name, stored.getString("gplusname"));
        assertEquals(picture, stored.getString("picture"));
        assertEquals(cover, stored.getString("cover"));
    }

    @Test
    public void knownAccountSignsItsUserIn() throws Exception {
        String name = unique("gk");
        signUpUser(name);
        ParseUser.logOut();
        GoogleApiClient.setDeviceAccount(name + "@example.com", "G " + name, PICTURE, COVER);
        Activity a = clickGoogle();
        // newAccount defaults to true here, so a missing extra fails the check.
        assertFalse(next(a, PushActivityCreate.class).getBooleanExtra("newAccount", true));
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
        assertGoogleProfile(name, PICTURE, COVER);
    }

    @Test
    public void unknownAccountSignsUpOnTheGoogleScreen() throws Exception {
        String name = unique("gu");
        GoogleApiClient.setDeviceAccount(name + "@example.com", "G " + name, null, COVER);
        Activity a = clickGoogle();
        Intent signUp = next(a, GoogleAuthActivity.class);
        // An unknown account isn't signed in; MainActivity finishes and passes to
        // GoogleAuthActivity.
        assertTrue(a.isFinishing());
        assertNull(ParseUser.getCurrentUser());

        Activity g = Robolectric.buildActivity(GoogleAuthActivity.class, signUp).setup().get();
        assertEquals("G " + name, ((TextView) g.findViewById(R.id.name)).getText().toString());
        assertEquals(name + "@example.com", ((TextView) g.findViewById(R.id.email)).getText().toString());
        EditText field = (EditText) g.findViewById(R.id.loginUsername);
        field.setText("ab");
        button(g, R.string.sign_up).performClick();
        // Two characters fall short of the three-character minimum.
        assertEquals("Username must be at least 3 characters", String.valueOf(field.getError()));
        button(g, R.string.cancel).performClick();
        assertTrue(g.isFinishing());
        // Cancel finishes the screen and returns to MainActivity's sign-in form.
        Activity login = launch(next(g, MainActivity.class));
        assertNotNull(login.findViewById(R.id.loginUsername));

        // A fresh GoogleAuthActivity is built from the same intent for the successful attempt.
        g = Robolectric.buildActivity(GoogleAuthActivity.class, signUp).setup().get();
        ((EditText) g.findViewById(R.id.loginUsername)).setText(name);
        button(g, R.string.sign_up).performClick();
        // newAccount defaults to false here, the opposite of the known-account case, so the extra
        // must be present and true.
        assertTrue(next(g, PushActivityCreate.class).getBooleanExtra("newAccount", false));
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
        assertEquals(name + "@example.com", ParseUser.getCurrentUser().getEmail());
        // The null picture given to the account is stored as null.
        assertGoogleProfile(name, null, COVER);
    }

    @Test
    public void noAccountGivesTheButtonsBack() throws Exception {
        Activity a = clickGoogle();
        assertFalse(a.findViewById(R.id.loginButton).isEnabled());
        // The buttons are disabled while sign-in runs and come back once it fails.
        waitFor("buttons back", () -> a.findViewById(R.id.loginButton).isEnabled());
        assertTrue(a.findViewById(R.id.googleLogin).isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());
        assertEquals("Google sign-in failed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).peekNextStartedActivity());
    }

    /** The list header's popup item "Connect Google+": the screen it opens. */
    private static Activity connectFromListHeader(Activity list) {
        ListView drawer = (ListView) list.findViewById(R.id.left_drawer_list);
        // Opens the header popup at position 0 and picks Connect Google+, which starts
        // MainActivity with the gplus extra.
        pick(drawer.getAdapter().getView(0, null, drawer), R.id.action_gplus);
        Intent gplus = next(list, MainActivity.class);
        assertTrue(gplus.getBooleanExtra("gplus", false));
        return Robolectric.buildActivity(MainActivity.class, gplus).setup().get();
    }

    @Test
    public void listHeaderConnectsTheUserToGplus() throws Exception {
        String name = unique("gc");
        signUpUser(name);
        GoogleApiClient.setDeviceAccount(name + "@example.com", "G " + name, PICTURE, null);
        Activity main = connectFromListHeader(launch(new Intent(app, MainActivity.class)));
        // Connecting ends at the list with the same user still signed in.
        next(main, PushActivityCreate.class);
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
        assertGoogleProfile(name, PICTURE, null);
    }

    @Test
    public void listHeaderWithoutAccountGoesBackToTheList() throws Exception {
        signUpUser(unique("gn"));
        Activity list = launch(new Intent(app, MainActivity.class));
        Activity main = connectFromListHeader(list);
        waitFor("failed", () -> "Google sign-in failed".equals(ShadowToast.getTextOfLatestToast()));
        // The failure finishes only the connect screen; the list stays open and hasgplus stays
        // false on the backend.
        assertTrue(main.isFinishing());
        assertFalse(list.isFinishing());
        assertFalse(ParseUser.getQuery().get(ParseUser.getCurrentUser().getObjectId()).getBoolean("hasgplus"));
    }
}
