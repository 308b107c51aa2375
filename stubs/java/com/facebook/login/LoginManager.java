// Stand-in for the Facebook SDK's LoginManager. No Facebook login screen exists here: a login
// signs in the account of stubs/data/accounts/facebook.json at once and answers the registered
// callback on the main thread (onError when the data file cannot be read).
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {
    private static LoginManager instance;
    private Callbacks callbacks;
    private AccessToken currentToken;

    /** The CallbackManager of the stand-in: the callback a login answers. */
    public static class Callbacks implements CallbackManager {
        FacebookCallback<LoginResult> callback;

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            return false;
        }
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null)
            instance = new LoginManager();
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks = (Callbacks) callbackManager;
        callbacks.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final Callbacks target = callbacks;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target == null || target.callback == null)
                    return;
                JSONObject account = FacebookSdk.standInAccount();
                if (account == null) {
                    target.callback.onError(new FacebookException("No Facebook account on this machine"));
                    return;
                }
                currentToken = new AccessToken(account.optString("id"));
                target.callback.onSuccess(new LoginResult(currentToken));
            }
        });
    }

    public void logOut() {
        currentToken = null;
    }
}
