// Stand-in for Google Play services' Plus (not served here): the signed-in person and account are
// the device account a stand-in GoogleApiClient connected with.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {

    public static final Api API = new Api();
    public static final Scope SCOPE_PLUS_LOGIN = new Scope();
    public static final People PeopleApi = new People();
    public static final Account AccountApi = new Account();

    private Plus() {
    }

    public static final class People {

        private People() {
        }

        /**
         * Null while the client is not connected.
         */
        public Person getCurrentPerson(GoogleApiClient client) {
            String accountName = client.getAccountName();
            return accountName == null ? null : new Person(accountName);
        }
    }

    public static final class Account {

        private Account() {
        }

        public String getAccountName(GoogleApiClient client) {
            return client.getAccountName();
        }

        /**
         * Nothing to clear: the device's first Google account is always the one that signs in.
         */
        public void clearDefaultAccount(GoogleApiClient client) {
        }
    }
}
