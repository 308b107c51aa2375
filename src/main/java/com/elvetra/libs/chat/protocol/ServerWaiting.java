/*
 * Holds the session id and date carried by a type 130 message, read from the session_id and date
 * keys.
 */
package com.elvetra.libs.chat.protocol;

import com.elvetra.libs.common.Logger;

import org.json.JSONObject;

public class ServerWaiting {
    public String sessionId = "";
    public long date = 0L;

    public ServerWaiting(String sessionId, long date) {
        this.sessionId = sessionId;
        this.date = date;
    }

    /**
     * Both keys are required and date is read as a long; failures are logged and return null.
     */
    public static ServerWaiting fromJson(JSONObject jsonObject) {
        ServerWaiting serverWaiting = null;
        try {

            serverWaiting = new ServerWaiting(
                    jsonObject.getString("session_id"),
                    jsonObject.getLong("date"));
            return serverWaiting;
        } catch (Exception e) {
            Logger.log("ServerWaiting", e.toString());
            serverWaiting = null;
        }

        return serverWaiting;
    }
}
