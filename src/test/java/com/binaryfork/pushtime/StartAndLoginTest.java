/*
 * Runs the app's entry screen under Robolectric against the Parse backend. MainActivity shows the
 * login form, or hands a signed-in user to PushActivityCreate; an install 30 days old gets only
 * the trial-expired dialog. Sign-up and login tests fill the form and press a button. They then
 * either follow the intent to the list, where newAccount is true after sign-up and false
 * otherwise, or use refused to check that nothing started and the controls came back. Facebook and
 * Twitter tests check that a failed social login leaves the user on the login screen.
 */
package com.binaryfork.pushtime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The start, the trial, sign-up, login, Facebook and Twitter. */
public class StartAndLoginTest extends AppTestBase {

    /**
     * Requires the login form; loginUsername is absent when the trial dialog takes the screen
     * instead, as expiredTrialShowsOnlyItsDialog shows.
     */
    private Activity login() throws Exception {
        Activity activity = launch(new Intent(app, MainActivity.class));
        assertTrue(activity instanceof MainActivity);
        assertNotNull(activity.findViewById(R.id.loginUsername));
        return activity;
    }

    /**
     * Also checks that the login screen finished itself, so back from the list does not return to
     * it.
     */
    private static Intent listOpened(Activity a) {
        Intent next = next(a, PushActivityCreate.class);
        assertTrue(a.isFinishing());
        return next;
    }

    /** Nothing started, the message shown, the buttons usable again. */
    private static void refused(Activity a, String message) throws Exception {
        settle(100);
        // peek leaves the started-activity queue untouched, unlike getNextStartedActivity.
        assertNull(shadowOf(a).peekNextStartedActivity());
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertTrue(a.findViewById(R.id.loginButton).isEnabled());
        assertTrue(a.findViewById(R.id.signinButton).isEnabled());
        assertTrue(a.findViewById(R.id.googleLogin).isEnabled());
        // GONE, not INVISIBLE: the spinner must be fully taken down after a refusal.
        assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void startShowsLoginOrTheSignedInUsersList() throws Exception {
        login();
        String name = unique("st");
        signUpUser(name);
        Activity list = launch(new Intent(app, MainActivity.class));
        assertTrue(list instanceof PushActivityCreate);
        // The default of true makes this fail when the extra is missing, not only when it is true.
        assertFalse(list.getIntent().getBooleanExtra("newAccount", true));
    }

    @Test
    public void expiredTrialShowsOnlyItsDialog() throws Exception {
        signUpUser(unique("tr"));
        // Thirty days is past the trial; trialEndsOnTheThirtiethDay checks that 29 is not.
        installedDaysAgo(30);
        Activity main = launch(new Intent(app, MainActivity.class));
        assertTrue(main instanceof MainActivity);
        assertNull(main.findViewById(R.id.loginUsername));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Trial Expired", ((android.widget.TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());

        // OK opens the app's store page but keeps MainActivity open; only back, below, closes it,
        // and it starts nothing.
        dialog.findViewById(R.id.dialog_ok).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.binaryfork.pushtime", store.getDataString());
        assertFalse(main.isFinishing());

        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void trialEndsOnTheThirtiethDay() throws Exception {
        installedDaysAgo(29);
        login();
        // Null means no alert dialog was shown in this test, so a 29-day-old install still gets
        // the login form.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // the thirtieth day: expiredTrialShowsOnlyItsDialog
    }

    @Test
    public void signUpMakesTheUserAndOpensTheListAsNewAccount() throws Exception {
        Activity a = login();
        String name = unique("su");
        fill(a, name, name + "@example.com", "secret");
        a.findViewById(R.id.signinButton).performClick();
        Intent next = listOpened(a);
        // Default false: passes only when sign-up put newAccount=true on the intent.
        assertTrue(next.getBooleanExtra("newAccount", false));
        ParseUser stored = ParseUser.getQuery().whereEqualTo("username", name).getFirst();
        assertEquals(name + "@example.com", stored.getEmail());
        Activity list = launch(next);
        // The wait allows for the help text appearing some time after launch.
        waitFor("help text", () -> list.findViewById(R.id.help_text).getVisibility() == View.VISIBLE);
    }

    @Test
    public void signUpRefusesShortNamesShortPasswordsAndBadEmails() throws Exception {
        Activity a = login();
        String name = unique("sv");
        // Each case spoils one field: a two-letter name, then an address without a dot in its
        // domain, then a password of two letters and a space, which must still count as too short.
        fill(a, "ab", name + "@example.com", "secret");
        a.findViewById(R.id.signinButton).performClick();
        refused(a, "Username must be at least 3 characters");
        fill(a, name, name + "@example", "secret");
        a.findViewById(R.id.signinButton).performClick();
        refused(a, "Email is not valid");
        fill(a, name, name + "@example.com", "ab ");
        a.findViewById(R.id.signinButton).performClick();
        refused(a, "Password must be at least 3 characters");
        // No refused attempt may have signed anyone in.
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void loginOpensTheList() throws Exception {
        String name = unique("li");
        signUpUser(name);
        ParseUser.logOut();
        Activity a = login();
        Intent next = logIn(a, name);
        assertTrue(a.isFinishing());
        assertFalse(next.getBooleanExtra("newAccount", true));
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
    }

    @Test
    public void loginRefusesBadInputAndAWrongPassword() throws Exception {
        String name = unique("lw");
        signUpUser(name);
        ParseUser.logOut();
        Activity a = login();
        // The first two inputs are refused with only a short settle; the third is well-formed, so
        // only the backend can turn it down.
        fill(a, "ab", "", "secret");
        a.findViewById(R.id.loginButton).performClick();
        refused(a, "Enter valid username or email");
        fill(a, name, "", "ab");
        a.findViewById(R.id.loginButton).performClick();
        refused(a, "Password must be at least 3 characters");
        fill(a, name, "", "wrong");
        a.findViewById(R.id.loginButton).performClick();
        // The button is enabled again only once the backend has answered, and its own message must
        // then be the toast.
        waitFor("backend answers", () -> a.findViewById(R.id.loginButton).isEnabled());
        refused(a, "Invalid username/password.");
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void cancelledFacebookLoginLeavesTheLoginScreen() throws Exception {
        // The host's part: an installed app is signed.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3})};
        Activity a = login();
        // The typed username must survive the cancelled attempt, as checked below.
        fill(a, "abc", "", "");
        ShadowToast.reset();
        button(a, R.string.login_facebook).performClick();
        settle(300);
        assertNull(shadowOf(a).peekNextStartedActivity());
        assertNull(ParseUser.getCurrentUser());
        assertFalse(a.isFinishing());
        assertEquals("abc", ((EditText) a.findViewById(R.id.loginUsername)).getText().toString());
        assertTrue(a.findViewById(R.id.loginButton).isEnabled());
    }

    @Test
    public void twitterLoginThatCannotReachTwitterShowsItsError() throws Exception {
        Activity a = login();
        // Clearing old toasts keeps an earlier message from ending the wait before Twitter's error
        // shows.
        ShadowToast.reset();
        button(a, R.string.login_twitter).performClick();
        waitFor("the error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertNull(ParseUser.getCurrentUser());
        assertFalse(a.isFinishing());
    }
}
