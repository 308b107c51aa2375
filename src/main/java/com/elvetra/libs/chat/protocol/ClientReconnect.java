/*
 * Holds the old session id carried by a type 115 message, read from the old_session key.
 */
package com.elvetra.libs.chat.protocol;

import com.elvetra.libs.common.Logger;

import org.json.JSONObject;

public class ClientReconnect {
    public String oldSession = "";

    public ClientReconnect(String oldSession) {
        this.oldSession = oldSession;
    }

    /**
     * A missing old_session key, or a null object, is logged and gives null.
     */
    public static ClientReconnect fromJson(JSONObject jsonObject) {
        ClientReconnect clientReconnect = null;

        try {

            clientReconnect = new ClientReconnect(
                    jsonObject.getString("old_session"));
            return clientReconnect;
        } catch (Exception e) {
            Logger.log("ClientReconnect", e.toString());

            clientReconnect = null;
        }
        return clientReconnect;
    }
}
