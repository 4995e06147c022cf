/*
 * Tests the contacts screen reached from the drawer's Add a friend item. openContacts signs up the
 * given users and then a new user, registers Contacts as the contacts provider, taps the drawer
 * item and builds the ContactsActivity it started. Picked contacts whose email belongs to a user
 * become friends, picked strangers get an invitation mail, and unpicked ones get nothing. The
 * username dialog rejects empty and unknown names before adding. Results are checked in the
 * drawer, on the backend and in the mail log.
 */
package com.binaryfork.pushtime;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Adding friends from the contacts and by username. */
public class FriendsTest extends AppTestBase {

    /** The device's contacts with an email: rows of {name, email}. */
    public static class Contacts extends ContentProvider {
        /**
         * Static, so a test sets its contacts before the screen opens and the provider reads them
         * at query time.
         */
        static String[][] rows = {};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Any URI other than the email data URI gets an empty cursor with the requested
            // columns.
            if (!uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) return cursor;
            for (int i = 0; i < rows.length; i++) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    String col = projection[c];
                    // Columns are filled by name: display name and email come from the row, the
                    // lookup key is key plus the row index, and any other column gets the 1-based
                    // row number, so row 0 gives key0 and 1.
                    row[c] = col.equals(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY) ? rows[i][0]
                            : col.equals(ContactsContract.CommonDataKinds.Email.ADDRESS) ? rows[i][1]
                            : col.equals(ContactsContract.Contacts.LOOKUP_KEY) ? "key" + i : (Object) (i + 1);
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * Only query serves data; the other overrides return null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private PushActivityCreate list;

    /** Signs the given users up, then a new user who starts the app and opens "Add a friend". */
    private ContactsActivity openContacts(String... others) throws Exception {
        for (String other : others) {
            signUpUser(other);
            ParseUser.logOut();
        }
        // Signs up last, so this new user is the current user who adds friends.
        signUpUser(unique("me"));
        list = (PushActivityCreate) launch(new Intent(app, MainActivity.class));
        // Registered after launch but before the contacts screen is built.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
        ListView drawer = (ListView) list.findViewById(R.id.left_drawer_list);
        // Add a friend is the tenth item after the headers; the assertion catches a reordered
        // drawer.
        int position = drawer.getHeaderViewsCount() + 9;
        assertEquals("Add a friend", ((IconTitleItem) drawer.getItemAtPosition(position)).getTitle());
        // Selecting scrolls the item into view so it has a child, whose index is its position
        // minus the first visible position.
        drawer.setSelection(position);
        settle(200);
        drawer.performItemClick(drawer.getChildAt(position - drawer.getFirstVisiblePosition()), position, 0);
        // Robolectric records the started intent without starting it, so the screen is built from
        // that intent here.
        return Robolectric.buildActivity(ContactsActivity.class, next(list, ContactsActivity.class)).setup().get();
    }

    /**
     * Scans every drawer item, skipping entries that aren't IconTitleItems, since friend rows sit
     * among the others.
     */
    private boolean drawerLists(String name) {
        ListAdapter items = ((ListView) list.findViewById(R.id.left_drawer_list)).getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            Object item = items.getItem(i);
            if (item instanceof IconTitleItem && name.equals(((IconTitleItem) item).getTitle())) return true;
        }
        return false;
    }

    private static boolean mailedTo(String email) throws Exception {
        // Finds the last mail.jsonl record whose to field equals the email.
        return lastRecord("mail.jsonl", m -> email.equals(m.optString("to"))) != null;
    }

    private static List<?> friendsOnBackend() throws Exception {
        // Re-fetches the current user from the backend instead of using the cached object.
        return ParseUser.getQuery().get(ParseUser.getCurrentUser().getObjectId()).getList("friends");
    }

    @Test
    public void pickedContactsBecomeFriendsOrGetInvited() throws Exception {
        final String friend = unique("f");
        String stranger = unique("s") + "@example.com";
        String undecided = unique("u") + "@example.com";
        // Ann's email belongs to the friend's account; Bob's and Cid's belong to no user.
        Contacts.rows = new String[][]{{"Ann", friend + "@example.com"}, {"Bob", stranger}, {"Cid", undecided}};
        ContactsActivity contacts = openContacts(friend);
        ListView rows = (ListView) contacts.findViewById(R.id.contactsList);
        assertEquals(3, rows.getCount());
        // Positions 0 and 1 are tapped once and 2 twice, which toggles Cid back off, so only Ann
        // and Bob end up chosen.
        for (int pos : new int[]{0, 1, 2, 2}) {
            rows.performItemClick(rows.getChildAt(pos), pos, rows.getItemIdAtPosition(pos));
        }
        shadowOf(contacts).clickMenuItem(R.id.action_done);
        waitFor("contacts screen closes", contacts::isFinishing);
        waitFor("friend in the drawer", () -> drawerLists(friend));
        waitFor("invitation mailed", () -> mailedTo(stranger));
        assertTrue(friendsOnBackend().contains(friend));
        // Exactly one friend results: Bob has no account and is invited, Cid wasn't picked, and
        // Ann, being a user, gets no mail.
        assertEquals(1, friendsOnBackend().size());
        assertFalse(mailedTo(undecided));
        assertFalse(mailedTo(friend + "@example.com"));
    }

    @Test
    public void addByUsername() throws Exception {
        final String friend = unique("g");
        ContactsActivity contacts = openContacts(friend);
        shadowOf(contacts).clickMenuItem(R.id.action_add_by_username);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        final EditText name = (EditText) dialog.findViewById(R.id.usernameEditText);

        dialog.findViewById(R.id.add).performClick();
        // The empty-name error is checked right after the click, with no wait.
        assertEquals("Enter a username", String.valueOf(name.getError()));

        name.setText(unique("nobody"));
        // Clears the error so the wait below sees only the one from the lookup.
        name.setError(null);
        dialog.findViewById(R.id.add).performClick();
        waitFor("not found", () -> name.getError() != null);
        assertEquals("No user with this username", name.getError().toString());
        assertTrue(dialog.isShowing());

        // Invite opens a chooser that wraps a plain-text send intent.
        dialog.findViewById(R.id.invite).performClick();
        Intent chooser = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent invite = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertEquals("text/plain", invite.getType());

        name.setText(friend.substring(0, 3) + " " + friend.substring(3));
        // The field drops the typed space, so the name added is the friend's exact username.
        assertEquals(friend, name.getText().toString());
        dialog.findViewById(R.id.add).performClick();
        waitFor("dialog closes", () -> !dialog.isShowing());
        waitFor("friend in the drawer", () -> drawerLists(friend));
        assertTrue(friendsOnBackend().contains(friend));
    }
}
