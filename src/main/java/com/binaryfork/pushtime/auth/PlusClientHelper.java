/*
 * Signs the device out of its default Google account. signOut builds a fresh Plus client, and once
 * that client connects, the callback from getSignoutCallback clears the default account and
 * disconnects. Both callbacks act on whatever client the googleApiClient field holds at the moment
 * they run.
 */
package com.binaryfork.pushtime.auth;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

public class PlusClientHelper {
    private GoogleApiClient googleApiClient;

    public void signOut( Context context ) {
        // A new client is built on every call and replaces the field that the callbacks read.
        googleApiClient = new GoogleApiClient.Builder( context )
                .addConnectionCallbacks( getSignoutCallback() )
                .addApi( Plus.API )
                .addScope( Plus.SCOPE_PLUS_LOGIN )
                .build();
        if ( googleApiClient.isConnected() ) {
            Plus.AccountApi.clearDefaultAccount( googleApiClient );
            googleApiClient.disconnect();
        } else {
            // Clearing waits for onConnected, because the account API needs a connected client.
            googleApiClient.connect();
        }
    }

    public GoogleApiClient.ConnectionCallbacks getSignoutCallback() {
        return new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnectionSuspended( int cause ) {
            }

            @Override
            public void onConnected( Bundle bundle ) {
                Plus.AccountApi.clearDefaultAccount( googleApiClient );
                googleApiClient.disconnect();
            }
        };
    }

    public GoogleApiClient.ConnectionCallbacks saveDisplaynameCallback() {
        return new GoogleApiClient.ConnectionCallbacks() {

            @Override
            public void onConnectionSuspended( int i ) {
            }

            @Override
            public void onConnected( Bundle bundle ) {
                Plus.AccountApi.clearDefaultAccount( googleApiClient );
                googleApiClient.disconnect();
            }
        };
    }

}
