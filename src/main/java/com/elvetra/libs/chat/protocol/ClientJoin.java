/*
 * Holds a type 110 client message carrying a condition, a profile and an app id, and rebuilds it
 * from an envelope's message object.
 */
package com.elvetra.libs.chat.protocol;

import com.elvetra.libs.chat.entry.Condition;
import com.elvetra.libs.chat.entry.Profile;
import com.elvetra.libs.common.Logger;

import org.json.JSONObject;

public class ClientJoin {
    public Condition condition = null;
    public Profile profile = null;
    public String appId = "";

    public ClientJoin(Condition condition, Profile profile, String appId) {
        this.condition = condition;
        this.profile = profile;
        this.appId = appId;
    }

    /**
     * condition and profile are read as strings and handed to the Condition and Profile
     * constructors. A missing key, or a null object, lands in the catch, is logged and yields
     * null.
     */
    public static ClientJoin fromJson(JSONObject jsonObject) {
        ClientJoin clientJoin = null;

        try {

            clientJoin = new ClientJoin(
                    new Condition(jsonObject.getString("condition")),
                    new Profile(jsonObject.getString("profile")),
                    jsonObject.getString("app_id")
            );
        } catch (Exception e) {
            Logger.log("Error", e.toString());
            clientJoin = null;
        }

        return clientJoin;
    }
}
