/*
 * Builds and immediately shows a dialog where the user types a username to add as a friend, or
 * sends an invite through Intents.inviteFriend. Adding looks the name up with
 * ParseCallsUser.followUser. If a user with that name is found, the name is added to the current
 * user's "friends" list and saved; then an UpdateDrawerEvent carrying the name is posted and the
 * dialog closes. While the lookup and save run, the add button is disabled and the progress bar is
 * shown, and hideProgress restores both on every finishing path.
 */
package com.binaryfork.pushtime.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.binaryfork.pushtime.BaseApplication;
import com.binaryfork.pushtime.Intents;
import com.binaryfork.pushtime.R;
import com.binaryfork.pushtime.bus.UpdateDrawerEvent;
import com.binaryfork.pushtime.network.ParseCallsUser;
import com.binaryfork.pushtime.utils.Dr;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;

public class DialogAddFriend {

    private AlertDialog alertDialog;
    private EditText usernameEditText;
    private final View progressBar;
    private final View addButton;

    /**
     * Creates a dialog to add friends and invite to PushTime
     */
    public DialogAddFriend( final Activity activity ) {

        alertDialog = new AlertDialog.Builder( activity ).create();
        Window alertDialogWindow = alertDialog.getWindow();

        // Showing first lets AlertDialog install its own layout; setContentView then replaces it.
        // In the other order, the custom layout would be overwritten when the dialog is shown.
        show();
        alertDialogWindow.setContentView( R.layout.dialog_add_friend );
        // AlertDialog windows keep the soft keyboard from opening by default; clearing these flags
        // lets it open for the username field.
        alertDialogWindow.clearFlags( WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM );

        progressBar = alertDialogWindow.findViewById( R.id.progressBar );
        progressBar.setVisibility( View.GONE );

        usernameEditText = ( EditText ) alertDialogWindow.findViewById( R.id.usernameEditText );
        usernameEditText.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged( Editable s ) {
                // Strips spaces as they are typed: "a b" becomes "ab" and the cursor moves to the
                // end. setText fires this watcher again, but nothing then differs, so it stops.
                String result = s.toString().replaceAll( " ", "" );
                if ( !s.toString().equals( result ) ) {
                    usernameEditText.setText( result );
                    usernameEditText.setSelection( result.length() );
                }
            }
        } );

        alertDialogWindow.findViewById( R.id.invite ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {

            }
        } );

        addButton = alertDialogWindow.findViewById( R.id.add );
        addButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {

                final String username = usernameEditText.getText().toString().trim();

                // An empty or all-space name is rejected before any network call.
                if ( TextUtils.isEmpty( username ) ) {
                    usernameEditText.setError( activity.getString( R.string.edit_text_error_empty ) );

                    hideProgress();
                    return;
                }

                // Disabling add keeps a second lookup from starting while this one runs.
                addButton.setEnabled( false );
                progressBar.setVisibility( View.VISIBLE );

                FindCallback<ParseUser> findCallback = new FindCallback<ParseUser>() {
                    public void done( List<ParseUser> userList,
                                       ParseException e ) {
                        // e is checked first, so userList is read only when the lookup succeeded;
                        // an empty list means no user has that name.
                        if ( e == null && userList.size() != 0 ) {
                            ParseUser user = ParseUser.getCurrentUser();
                            // addUnique leaves the list unchanged if the name is already there, so
                            // adding a friend twice stores it only once.
                            user.addUnique( "friends", username );
                            user.saveInBackground( new SaveCallback() {
                                @Override
                                public void done( ParseException e ) {
                                    // Runs before the error check, so the button comes back
                                    // whether the save fails or succeeds.
                                    hideProgress();

                                    if ( e != null ) {
                                        Dr.e( e.getMessage() );
                                        usernameEditText.setError( e.getMessage() );
                                        return;
                                    }

                                    // Posted only after a successful save; on failure the dialog
                                    // stays open and the error is shown on the field.
                                    BaseApplication.getEventBus().post(new UpdateDrawerEvent(username));
                                    dismiss();

                                }
                            } );
                        } else {
                            usernameEditText.setError
                                    ( activity.getString(R.string.edit_text_error_username_not_found) );

                            hideProgress();
                        }
                    }
                };

                ParseCallsUser.followUser(username, findCallback);
            }
        } );

        alertDialogWindow.findViewById( R.id.invite ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intents.inviteFriend( activity );
            }
        } );
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
        addButton.setEnabled( true );
    }

    public void show() {
        alertDialog.show();
    }

    public void dismiss() {
        alertDialog.dismiss();
    }
}
