/*
 * Holds the new session id from the new_session key of a type 145 message.
 */
package com.elvetra.libs.chat.protocol;

import com.elvetra.libs.common.Logger;

import org.json.JSONObject;

public class ServerReconnect{
    public String newSession = "";

    public ServerReconnect(String newSession) {
        this.newSession = newSession;
    }

    /**
     * A missing key or a null object is logged and returns null.
     */
    public static ServerReconnect fromJson(JSONObject jsonObject) {
        ServerReconnect serverReconnect = null;
        try {

            serverReconnect = new ServerReconnect(
                    jsonObject.getString("new_session"));
            return serverReconnect;
        } catch (Exception e) {
            Logger.log("ServerReconnect", e.toString());
            serverReconnect = null;
        }

        return serverReconnect;
    }
}
