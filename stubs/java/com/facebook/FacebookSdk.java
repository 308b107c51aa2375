// Stand-in for the Facebook SDK's entry point, which no registry here serves. The sign-in
// stand-ins (LoginManager, GraphRequest) sign in the account written in
// stubs/data/accounts/facebook.json (the folder is the -Dstandin.data setting).
package com.facebook;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class FacebookSdk {
    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /** The stand-in's own: the Facebook account of this machine ("me"), or null when its data file cannot be read. */
    public static JSONObject standInAccount() {
        try {
            File file = new File(System.getProperty("standin.data", "stubs/data"), "accounts/facebook.json");
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }
}
