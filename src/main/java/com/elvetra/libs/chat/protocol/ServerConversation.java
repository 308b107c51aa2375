/*
 * Holds a type 150 server message, meaning its text, session id and date, parsed from an
 * envelope's message object.
 */
package com.elvetra.libs.chat.protocol;

import com.elvetra.libs.common.Logger;

import org.json.JSONObject;

public class ServerConversation{
    public String messageContent="";
    public String sessionId = "";
    public long date = 0L;

    public ServerConversation(String messageContent, String sessionId, long date) {
        this.messageContent = messageContent;
        this.sessionId = sessionId;
        this.date = date;
    }

    /**
     * All three keys are required, and date is read as a long; any missing or unreadable key is
     * logged and returns null.
     */
    public static ServerConversation fromJson(JSONObject jsonObject) {
        ServerConversation serverConversation = null;
        try {

            serverConversation = new ServerConversation(
                    jsonObject.getString("message_content"),
                    jsonObject.getString("session_id"),
                    jsonObject.getLong("date"));
            return serverConversation;
        } catch (Exception e) {
            Logger.log("ServerConversation", e.toString());
            serverConversation = null;
        }

        return serverConversation;
    }
}
