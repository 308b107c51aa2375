// Stand-in for the Facebook SDK's GraphRequest. The "me" request answers, on the main thread, with
// the account of stubs/data/accounts/facebook.json when the access token is that account's.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = FacebookSdk.standInAccount();
                if (me == null || accessToken == null || !me.optString("id").equals(accessToken.getUserId())) {
                    callback.onCompleted(null, new GraphResponse(null,
                            new FacebookRequestError("Invalid OAuth access token.")));
                } else {
                    callback.onCompleted(me, new GraphResponse(me, null));
                }
            }
        });
    }
}
