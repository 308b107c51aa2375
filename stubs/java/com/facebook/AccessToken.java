// Stand-in for the Facebook SDK's AccessToken: the token of the signed-in account of
// stubs/data/accounts/facebook.json.
package com.facebook;

public final class AccessToken {
    private final String userId;

    public AccessToken(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
