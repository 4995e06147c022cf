/*
 * Shows the Google profile passed in the launching intent and builds a new ParseUser from it in
 * onCreate, with its email, a random password and the profile fields. When sign-up is pressed,
 * validate stores the trimmed username in a field, which is then copied onto that same user before
 * signUpInBackground runs. On success control goes to Intents.onLogin. Cancel returns to
 * MainActivity instead.
 */
package com.binaryfork.pushtime.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.binaryfork.pushtime.Intents;
import com.binaryfork.pushtime.MainActivity;
import com.binaryfork.pushtime.R;
import com.binaryfork.pushtime.utils.Dr;
import com.binaryfork.pushtime.utils.Toasts;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;
import com.squareup.picasso.Picasso;

import java.math.BigInteger;
import java.security.SecureRandom;

public class GoogleAuthActivity extends Activity {

    private EditText loginUsername;
    /**
     * Built once in onCreate and given its username only when sign-up is pressed, so a retry after
     * a failed sign-up reuses the same password and profile fields.
     */
    private ParseUser user;

    private String username;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_signup_google );
        loginUsername = ( EditText ) findViewById( R.id.loginUsername );

        // The "username" extra is only the display name, shown on screen and saved as "gplusname";
        // the account username comes from the edit text.
        String name = getIntent().getStringExtra( "username" );
        String email = getIntent().getStringExtra( "email" );
        String picture = getIntent().getStringExtra( "picture" );
        String cover = getIntent().getStringExtra( "cover" );

        TextView tv = ( TextView ) findViewById( R.id.name );
        tv.setText( name );

        tv = ( TextView ) findViewById( R.id.email );
        tv.setText( email );

        if ( !TextUtils.isEmpty( picture ) ) {
            Picasso.with( getApplicationContext() )
                    .load( picture )
                    .into( ( ImageView ) findViewById( R.id.icon ) );
        }

        user = new ParseUser();

        // 130 random bits written in base 32 give at most 26 characters (5 bits per digit); the
        // user never sees or types this password.
        String password = new BigInteger( 130, new SecureRandom() ).toString(32);
        user.setPassword( password );
        user.setEmail(email);

        if( picture != null ) {
            user.put( "picture", picture );
        }
        if( cover != null ) {
            user.put( "cover", cover );
        }

        user.put("gplusname", name);
        user.put("hasgplus", true);

    }

    private boolean validate(){
        boolean valid = true;

        // Writes the field that onClickSignUp reads, so validate must run first. For input "  ab "
        // the trimmed "ab" has length 2 and is rejected.
        username = loginUsername.getText().toString().trim();
        if (username == null || username.length() < 3){
            loginUsername.setError( "Username must be at least 3 characters" );
            valid = false;
        }

        return valid;
    }

    public void onClickSignUp(View v){

        if(!validate()) return;

        user.setUsername( username );

        final Activity activity = this;

        user.signUpInBackground( new SignUpCallback() {
            @Override public void done(ParseException e) {
        if (e != null) {
            Toasts.show( activity, e.getMessage() );
            Dr.i( e.getMessage() );
        } else {
            Intents.onLogin( activity, true );
        }
            }
        } );

    }

    public void onClickCancel(View v){
        finish();
        Intent intent = new Intent( this, MainActivity.class );
        startActivity( intent );
    }

}
