/*
 * Holds a type 140 message with a partner session id and profile, built from the op_session and
 * op_profile keys.
 */
package com.elvetra.libs.chat.protocol;

import com.elvetra.libs.chat.entry.Profile;
import com.elvetra.libs.common.Logger;

import org.json.JSONObject;

public class ServerStart {
    public String opSession = "";
    public Profile opProfile =null;

    public ServerStart(String opSession, Profile opProfile) {
        this.opSession = opSession;
        this.opProfile = opProfile;
    }

    /**
     * op_profile is read as a string and passed to the Profile constructor; a missing key is
     * logged and gives null.
     */
    public static ServerStart fromJson(JSONObject jsonObject) {
        ServerStart serverStart = null;
        try {

            serverStart = new ServerStart(
                    jsonObject.getString("op_session"),
                    new Profile(jsonObject.getString("op_profile")));
            return serverStart;
        } catch (Exception e) {
            Logger.log("ServerStart", e.toString());
            serverStart = null;
        }

        return serverStart;
    }
}
