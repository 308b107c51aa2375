/*
 * Holds the new partner session id from the new_partner_session key of a type 147 message.
 */
package com.elvetra.libs.chat.protocol;

import com.elvetra.libs.common.Logger;

import org.json.JSONObject;

public class ServerPartnerReconnect {
    public String newPartnerSession = "";

    public ServerPartnerReconnect(String newPartnerSession) {
        this.newPartnerSession = newPartnerSession;
    }

    /**
     * Returns null, after logging, when the key is absent or the object is null.
     */
    public static ServerPartnerReconnect fromJson(JSONObject jsonObject) {
        ServerPartnerReconnect serverPartnerReconnect = null;

        try {

            serverPartnerReconnect = new ServerPartnerReconnect(
                    jsonObject.getString("new_partner_session"));
            return serverPartnerReconnect;
        } catch (Exception e) {
            Logger.log("ServerPartnerReconnect", e.toString());
            serverPartnerReconnect = null;
        }

        return serverPartnerReconnect;
    }
}
