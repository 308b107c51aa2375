/*
 * Wraps one chat protocol message as a numeric type code plus a payload object, and converts
 * between that and JSON of the form {"type": n, "message": {...}}. parse picks the payload class
 * from the type code and hands the message object to that class's fromJson. toJson goes the other
 * way through Gson.
 */
package com.elvetra.libs.chat.protocol;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

public class ChatEnvelope {
    public int type;
    Object message;

    public ChatEnvelope(int type, Object message) {
        this.type = type;
        this.message = message;
    }

    /**
     * Returns null when the text is not JSON, lacks an integer type or a message object, has an
     * unknown type, or when the payload parser returns null. For example,
     * {"type":130,"message":{"session_id":"s","date":5}} yields an envelope holding a
     * ServerWaiting.
     */
    public static ChatEnvelope parse(String strMessage) {
        ChatEnvelope chatEnvelope = null;
        int type = -1;
        JSONObject msgContent = null;
        Object messageObj = null;
        try {
            JSONObject message = new JSONObject(strMessage);
            type = message.getInt("type");
            // A message object is required even for the payload-less types, since a missing one
            // throws here and returns null.
            msgContent = message.getJSONObject("message");
        } catch (Exception e) {
            return null;
        }

        switch (type) {
            case 110: {
                messageObj = ClientJoin.fromJson(msgContent);
            }
            break;
            case 115: {
                messageObj = ClientReconnect.fromJson(msgContent);
            }
            break;
            case 120: {
                messageObj = ClientConversation.fromJson(msgContent);
            }
            break;
            case 130: {
                messageObj = ServerWaiting.fromJson(msgContent);
            }
            break;
            case 150: {
                messageObj = ServerConversation.fromJson(msgContent);
            }
            break;
            case 145: {
                messageObj = ServerReconnect.fromJson(msgContent);
            }
            break;
            case 147: {
                messageObj = ServerPartnerReconnect.fromJson(msgContent);
            }
            break;
            case 140: {
                messageObj = ServerStart.fromJson(msgContent);
            }
            break;
            // types that carry no payload
            case 116:
            case 117:
            case 125:
            case 148:
            case 149:
            case 160:
            // Signal gives these types a non-null payload, so an envelope is still built below.
            case 170: {
                messageObj = new Signal();
            }
            break;
            default:
                break;
        }

        if (messageObj != null) {
            chatEnvelope = new ChatEnvelope(type, messageObj);
        }

        return chatEnvelope;
    }

    public Object getMessage() {
        return message;
    }

    public String toJson() {
        // the wire names are the underscored ones that parse and the Client*/Server* classes read
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        // Both type and message are written, so a ClientConversation payload comes out with
        // session_id and message_content keys.
        return gson.toJson(this);
    }
}
