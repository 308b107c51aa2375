// Stand-in for Google Plus' People API (Plus.PeopleApi).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

import org.json.JSONObject;

public class People {

    /** The signed-in person; null when the client is not connected. */
    public Person getCurrentPerson(GoogleApiClient client) {
        JSONObject account = client.isConnected() ? Plus.account() : null;
        return account == null ? null : new Person(account);
    }
}
