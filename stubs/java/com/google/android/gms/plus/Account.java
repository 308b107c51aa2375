// Stand-in for Google Plus' Account API (Plus.AccountApi).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

public class Account {

    /** The signed-in account's e-mail; null when the client is not connected. */
    public String getAccountName(GoogleApiClient client) {
        JSONObject account = client.isConnected() ? Plus.account() : null;
        return account == null ? null : account.optString("accountName");
    }

    public void clearDefaultAccount(GoogleApiClient client) {
    }
}
