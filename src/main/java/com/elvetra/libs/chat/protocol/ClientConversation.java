/*
 * Holds a client chat message, meaning a session id and its text, and rebuilds it from the message
 * object of a type 120 envelope.
 */
package com.elvetra.libs.chat.protocol;

import com.elvetra.libs.common.Logger;

import org.json.JSONObject;

public class ClientConversation {
    public String sessionId = "";
    public String messageContent="";


    public ClientConversation(String sessionId, String messageContent) {
        this.sessionId =sessionId;
        this.messageContent = messageContent;
    }

    /**
     * Returns null for a null object, and also when session_id or message_content is missing,
     * logging the error in that second case.
     */
    public static ClientConversation fromJson(JSONObject jsonObject) {
        ClientConversation clientConversation = null;
        if (jsonObject == null)
            return clientConversation;
        try {

            clientConversation = new ClientConversation(
                    jsonObject.getString("session_id"),
                    jsonObject.getString("message_content"));
            return clientConversation;
        } catch (Exception e) {
            Logger.log("ClientConversation", e.toString());
            clientConversation = null;
        }

        return clientConversation;
    }
}
