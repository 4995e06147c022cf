// Stand-in for Google Play services' Plus API: the account and profile of the client's signed-in Google account.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final Api API = new Api();
    public static final Scope SCOPE_PLUS_LOGIN = new Scope();
    public static final Accounts AccountApi = new Accounts();
    public static final People PeopleApi = new People();

    public static final class Accounts {
        public String getAccountName(GoogleApiClient client) {
            return client.getAccountName();
        }

        // The device has one account and no account picker, so there is no choice to clear.
        public void clearDefaultAccount(GoogleApiClient client) {
        }
    }

    public static final class People {
        public Person getCurrentPerson(GoogleApiClient client) {
            return client.getAccountPerson();
        }
    }
}
