/*
 * Base activity for Google Plus and Facebook sign-in that passes each result to hook methods
 * subclasses override. For Google, connectGooglePlusClient builds the shared client when needed
 * and connects with shouldResolve set. onConnectionFailed may start a resolution with code 9001
 * that onActivityResult follows with a reconnect, and onConnected calls handleGooglePlusResult and
 * then clears the account and disconnects. For Facebook, loginWithFacebook asks for location,
 * birthday and email, fetches the user's profile on success, passes it to handleFacebookProfile
 * and logs out. Failures go to showLoginError, which does nothing here.
 */
package com.elvetra.libs.account;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.elvetra.libs.R;
import com.elvetra.libs.common.DialogUtils;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Registers itself as both the connection listener and the failure listener of each client it
 * builds.
 */
public class SocialServiceActivity extends Activity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{
    protected GoogleApiClient googleApiClientBackup = null;
    protected GoogleApiClient googleApiClient = null;
    /**
     * Null until loginWithFacebook runs; onActivityResult forwards results only once it exists,
     * and each attempt creates a new one.
     */
    private CallbackManager callbackManager = null;
    /**
     * Set by connectGooglePlusClient so the first failure may launch a resolution; cleared on
     * connect or when a resolution returns without RESULT_OK.
     */
    private boolean shouldResolve = false;
    /**
     * True while a resolution activity is open; any failure reported meanwhile goes straight to
     * showLoginError(0).
     */
    private boolean isResolving = false;

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects the same client; if that succeeds, onConnected runs handleGooglePlusResult
        // again.
        if(googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Cleared so a failure on a later reconnect reports an error instead of launching another
        // resolution.
        shouldResolve = false;
        handleGooglePlusResult(googleApiClient);

        // Runs right after the profile is read, clearing the default account so the next Google
        // attempt does not start with it.
        disconnectGoogleClient();
    }





    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (!isResolving) {
            if (shouldResolve && connectionResult.hasResolution()) {
                try {
                    // Code 9001 is matched in onActivityResult, which reconnects when the
                    // resolution returns.
                    connectionResult.startResolutionForResult(SocialServiceActivity.this, 9001);
                    isResolving = true;
                } catch (IntentSender.SendIntentException e) {
                    // If the resolution cannot be launched, it connects again; shouldResolve is
                    // still true, so the next failure may try resolution once more.
                    isResolving = false;
                    googleApiClient.connect();
                }
            } else {
                // Without a resolution to run, SIGN_IN_REQUIRED ends the attempt with code 0.
                if (connectionResult.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED) {

                    showLoginError(0);

                } else {
                    if (connectionResult.getErrorCode() == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                        // If Play services itself is unavailable, its own error dialog appears,
                        // otherwise a local message does; both branches then end the attempt with
                        // code 0.
                        int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(SocialServiceActivity.this);
                        if (statusCode != ConnectionResult.SUCCESS) {
                            GooglePlayServicesUtil.getErrorDialog(statusCode, SocialServiceActivity.this, 1).show();
                        } else {
                            DialogUtils.showMessage(R.string.service_version_update_required, SocialServiceActivity.this);
                        }
                        showLoginError(0);
                    } else {

                        showLoginError(0);
                    }
                }
            }
        } else {
            showLoginError(0);
        }
    }

    /**
     * Empty hook; onConnected passes the connected client here just before clearing the account
     * and disconnecting.
     */
    protected void handleGooglePlusResult(GoogleApiClient googleApiClient){

    }

    /**
     * Empty hook; receives the profile object and the Graph response, including its error state.
     */
    protected void handleFacebookProfile(JSONObject object,GraphResponse response){

    }

    /**
     * Empty hook for failure codes, so in this class every failure path ends without a message.
     */
    protected void showLoginError(int error){

    }

    /**
     * Builds a client only when none exists, so the connected check below has an object; a newly
     * built client is not connected, so nothing more happens.
     */
    public void disconnectGoogleClient(){
        if(googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(SocialServiceActivity.this).
                    addConnectionCallbacks(this).
                    addOnConnectionFailedListener(this).
                    addApi(Plus.API).
                    addScope(Plus.SCOPE_PLUS_LOGIN).
                    build();
        }

        if (googleApiClient.isConnected()) {
            // clearDefaultAccount has to run before disconnect because it works only on a
            // connected client.
            Plus.AccountApi.clearDefaultAccount(googleApiClient);
            googleApiClient.disconnect();
        }
    }

    /**
     * This and disconnectGoogleClient create the shared client only when it is null. Whichever runs first
     * fixes the API list, so the extra API added here is missing if disconnectGoogleClient ran
     * earlier.
     */
    protected void connectGooglePlusClient(){
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(SocialServiceActivity.this).
                    addConnectionCallbacks(this).
                    addOnConnectionFailedListener(this).
                    addApi(Plus.API).
                    addScope(Plus.SCOPE_PLUS_LOGIN).
                    addScope(Plus.SCOPE_PLUS_PROFILE).
                    build();
        }

        // Skipped while connected or connecting, so a second tap during a pending connect adds no
        // request.
        if (!googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
            shouldResolve = true;
            googleApiClient.connect();
        }
    }


    protected void logOutFacebook(){
        LoginManager.getInstance().logOut();
    }

    protected void loginWithFacebook(){
        // The manager created here is the one onActivityResult forwards the Facebook result to.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onCancel() {

                // Cancel and error both report code 0, which SignUpActivity turns into closing the
                // progress dialog only.
                showLoginError(0);

            }

            @Override
            public void onError(FacebookException e) {

                showLoginError(0);

            }

            @Override
            public void onSuccess(LoginResult loginResult) {
                // The request fetches the logged-in user's profile with the token from the login
                // result.
                GraphRequest graphRequest = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {

                        handleFacebookProfile(object,response);

                        // Logging out once the profile is handed over makes the next attempt go
                        // through the Facebook login again.
                        logOutFacebook();
                    }

                });
                graphRequest.executeAsync();
            }
        });
        // Requests read access to location, birthday and email, the fields handleFacebookProfile
        // reads.
        LoginManager.getInstance().logInWithReadPermissions(SocialServiceActivity.this,
                Arrays.asList("user_location", "user_birthday", "email"));
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both providers come back here: Facebook through callbackManager and Google through code
        // 9001; exceptions from the Facebook forwarding are ignored, so the Google check still
        // runs.
        if (callbackManager != null) {
            try {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
            }
        }


        // google plus
        if (requestCode == 9001) {
            // A canceled resolution clears shouldResolve, so a failure on the reconnect below
            // reports an error instead of reopening the resolution.
            if (resultCode != RESULT_OK) {
                shouldResolve = false;
            }
            isResolving = false;
            try {
                if (googleApiClient != null) {
                    if (!googleApiClient.isConnected()) {
                        googleApiClient.connect();
                    }
                }
            } catch (Exception e) {
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }


    /**
     * Disconnects when the screen stops but keeps the client object for a later connect.
     */
    @Override
    protected void onStop(){
        super.onStop();
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                googleApiClient.disconnect();
            }
        }
    }

}
