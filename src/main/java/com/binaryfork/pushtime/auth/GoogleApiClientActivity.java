/*
 * Base activity that, when a subclass asks, builds a new GoogleApiClient with the Plus API and
 * login scope and connects it. On connection it stores the signed-in Plus person. On failure it
 * logs the error code, shows a toast and calls the onAuthFail hook, which is empty here. The
 * client is disconnected in onStop. Subclasses extend onConnected and onAuthFail to act on the
 * result.
 */
package com.binaryfork.pushtime.auth;

import android.app.Activity;
import android.os.Bundle;

import com.binaryfork.pushtime.utils.Dr;
import com.binaryfork.pushtime.utils.Toasts;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

/**
 * Base of the login screen: connects a Plus client on demand and hands the outcome to
 * onConnected or onAuthFail.
 */
public class GoogleApiClientActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Null until the first connect request; each request replaces it with a new client.
     */
    protected GoogleApiClient mGoogleApiClient;
    /**
     * Null until onConnected has run for the current client.
     */
    protected Person currentPerson;

    protected void onClickGooglePlusSignIn()
    {
        connectPlusClient();
    }

    protected void connectGmailAccount()
    {
        connectPlusClient();
    }

    private void connectPlusClient()
    {
        // The previous client is disconnected before it is replaced.
        if (mGoogleApiClient != null)
        {
            mGoogleApiClient.disconnect();
        }
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        // Reconnects the same client after a suspension, with no new builder.
        if (mGoogleApiClient != null)
        {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        Dr.e("Google sign-in failed: " + result.getErrorCode());
        Toasts.show(getApplicationContext(), "Google sign-in failed");
        onAuthFail();
    }

    /**
     * Empty hook, called after a failed connection.
     */
    protected void onAuthFail()
    {
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Nothing here reconnects in onStart, so another connect request is needed after the
        // activity returns.
        if (mGoogleApiClient != null)
        {
            mGoogleApiClient.disconnect();
        }
    }
}
