/*
 * Shows every email row of the contacts provider, sorted by display name, through ContactsAdapter,
 * and lets the user pick rows by tapping. Each tap records the row's email and name in names and
 * passes the email to adapter.updateSelected. The done action copies adapter.selectedEmails and
 * queries users by those emails. Matched users are added as friends and UpdateDrawerEvent is
 * posted; every other picked email gets an invitation carrying the name recorded at tap time, and
 * then the screen closes. The adapter owns the cursor from onCreate until onDestroy hands it null.
 */
package com.binaryfork.pushtime;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.binaryfork.pushtime.adapters.ContactsAdapter;
import com.binaryfork.pushtime.bus.UpdateDrawerEvent;
import com.binaryfork.pushtime.dialogs.DialogAddFriend;
import com.binaryfork.pushtime.network.ParseCallsUser;
import com.binaryfork.pushtime.network.ParseCloudCalls;
import com.binaryfork.pushtime.network.ParseQueries;
import com.binaryfork.pushtime.utils.Toasts;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Lists the phone's contacts that have an email. Picked contacts who are users become friends, the
 * others get an email invitation.
 */
public class ContactsActivity extends ActionBarActivity {

    // ContactsAdapter reads columns 0..3 by index; the CursorAdapter needs _id, so it comes last.
    private static final String[] PROJECTION = {
            ContactsContract.CommonDataKinds.Email.CONTACT_ID,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
            ContactsContract.CommonDataKinds.Email.ADDRESS,
            ContactsContract.CommonDataKinds.Email._ID
    };

    /**
     * Holds the cursor and the selection (selectedEmails) that addPicked copies.
     */
    private ContactsAdapter adapter;
    // Picked email -> contact name, for the invitations.
    private final HashMap<String, String> names = new HashMap<>();

    /**
     * An invitation's receiver, serialised with Gson for the sendEmailToUser cloud function.
     */
    public static class ReceiverGson {
        /**
         * Under Gson's default naming these field names become the JSON keys, so renaming them
         * changes what the cloud function receives.
         */
        public String email;
        public String name;

        public ReceiverGson(String email, String name) {
            this.email = email;
            this.name = name;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        adapter = new ContactsAdapter(this);
        // The query runs synchronously on the UI thread. Email.CONTENT_URI has one row per
        // address, so a contact with two emails appears twice, once for each.
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                PROJECTION, null, null, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY + " ASC");
        adapter.changeCursor(cursor);

        ListView listView = (ListView) findViewById(R.id.contactsList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A CursorAdapter's getItem is the adapter's own cursor moved to that position, so
                // it is read here before anything else moves it.
                Cursor row = (Cursor) adapter.getItem(position);
                // By PROJECTION's order, index 3 is ADDRESS and index 2 is DISPLAY_NAME_PRIMARY.
                String email = row.getString(3);
                // The name is stored on every tap, including one that may unpick the row; leftover
                // entries do no harm because only emails still in the selection are read later.
                names.put(email, row.getString(2));
                adapter.updateSelected(email);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closes the cursor.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contacts, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_done:
                addPicked(item);
                return true;
            case R.id.action_add_by_username:
                // The dialog shows itself.
                new DialogAddFriend(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Picked emails of users make them friends; the rest are invited. The item is disabled while
     * the lookup runs so a second tap cannot add the friends twice.
     */
    private void addPicked(final MenuItem item) {
        // The copy fixes the set being looked up, so taps made while the query runs cannot change
        // the list the callback walks.
        final ArrayList<String> emails = new ArrayList<>(adapter.selectedEmails);
        // With nothing picked, done just closes the screen.
        if (emails.isEmpty()) {
            finish();
            return;
        }
        item.setEnabled(false);
        ParseQueries.usersByEmailQuery(emails).findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> users, ParseException e) {
                // On a failed lookup nothing is added or sent, and the item is enabled again so
                // the user can retry.
                if (e != null) {
                    Toasts.showError(getApplicationContext(), e);
                    item.setEnabled(true);
                    return;
                }
                // Emails that matched a user; any picked email missing from this set counts as a
                // non-user and is invited below.
                HashSet<String> userEmails = new HashSet<>();
                for (ParseUser user : users) {
                    userEmails.add(user.getEmail());
                }
                // Friends are added and the drawer refreshed only when at least one user matched.
                if (!users.isEmpty()) {
                    ParseCallsUser.addFriends(users);
                    BaseApplication.getEventBus().post(new UpdateDrawerEvent());
                }

                List<ReceiverGson> receivers = new ArrayList<>();
                for (String email : emails) {
                    if (!userEmails.contains(email)) {
                        receivers.add(new ReceiverGson(email, names.get(email)));
                    }
                }
                if (!receivers.isEmpty()) {
                    ParseCloudCalls.sendEmailInvites(receivers);
                }
                // The screen closes after any successful lookup, so the disabled item is never
                // enabled again.
                finish();
            }
        });
    }
}
