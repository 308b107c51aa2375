/*
 * Checks that chat protocol messages survive a trip through ChatEnvelope. Each message is wrapped
 * with a numeric type, written with toJson and read back with ChatEnvelope.parse, and the parsed
 * fields are compared with what went in. roundTrip does those steps and asserts the type, so each
 * test only checks the returned message's class and fields. Client-sent and server-sent messages
 * are tested separately, and a third test fixes which inputs parse turns into null.
 */
package com.elvetra.libs.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvetra.libs.chat.entry.Condition;
import com.elvetra.libs.chat.entry.Profile;
import com.elvetra.libs.chat.protocol.ChatEnvelope;
import com.elvetra.libs.chat.protocol.ClientConversation;
import com.elvetra.libs.chat.protocol.ClientJoin;
import com.elvetra.libs.chat.protocol.ClientReconnect;
import com.elvetra.libs.chat.protocol.ServerConversation;
import com.elvetra.libs.chat.protocol.ServerPartnerReconnect;
import com.elvetra.libs.chat.protocol.ServerReconnect;
import com.elvetra.libs.chat.protocol.ServerStart;
import com.elvetra.libs.chat.protocol.ServerWaiting;
import com.elvetra.libs.chat.protocol.Signal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatEnvelopeTest {

    /**
     * The helper returns the parsed message rather than the envelope, so callers cast it to the
     * class they expect. A wrong class fails with ClassCastException.
     */
    private static Object roundTrip(int type, Object message) {
        ChatEnvelope parsed = ChatEnvelope.parse(new ChatEnvelope(type, message).toJson());
        assertEquals(type, parsed.type);
        return parsed.getMessage();
    }

    @Test
    public void clientMessagesReachAServerReadingWithParse() {
        // All six condition fields are set, so the round trip checks that each one survives the
        // JSON step.
        Condition condition = new Condition();
        condition.setCondition_level(3);
        condition.setCondition_gender(1);
        condition.setCondition_age_min(20);
        condition.setCondition_age_max(1000);
        condition.setCondition_member(1);
        condition.setCondition_country(1);
        // Profile's constructor is positional. The asserts below show that argument 1 is the star
        // (4), 4 the age (25), 7 the name, 8 the user id (42) and 9 the language.
        Profile profile = new Profile(4, 3, 1, 25, 0, "", "Lan", 42, "vi");
        ClientJoin join = (ClientJoin) roundTrip(110, new ClientJoin(condition, profile, "bibo.bbc.learn.english"));
        assertEquals("bibo.bbc.learn.english", join.appId);
        assertEquals(3, join.condition.condition_level);
        assertEquals(1, join.condition.condition_gender);
        assertEquals(20, join.condition.condition_age_min);
        assertEquals(1000, join.condition.condition_age_max);
        assertEquals(1, join.condition.condition_member);
        assertEquals(1, join.condition.condition_country);
        assertEquals("Lan", join.profile.profile_name);
        assertEquals(42, join.profile.profile_userId);
        assertEquals("vi", join.profile.profile_language);
        assertEquals(4, join.profile.profile_star);
        assertEquals(25, join.profile.profile_age);

        // Types 115 and 120 carry ClientReconnect and ClientConversation, and their session and
        // text fields must come back unchanged.
        assertEquals("s-1", ((ClientReconnect) roundTrip(115, new ClientReconnect("s-1"))).oldSession);
        ClientConversation text = (ClientConversation) roundTrip(120, new ClientConversation("s-1", "Hello"));
        assertEquals("s-1", text.sessionId);
        assertEquals("Hello", text.messageContent);
        // These types carry an empty Signal, and parse must still build a Signal for them rather
        // than returning null.
        for (int signal : new int[]{116, 117, 125})
            assertTrue(roundTrip(signal, new Signal()) instanceof Signal);
    }

    @Test
    public void serverMessagesReachTheClient() {
        // The long values in ServerWaiting and ServerConversation must come back exactly, with no
        // loss in the JSON step.
        ServerWaiting waiting = (ServerWaiting) roundTrip(130, new ServerWaiting("s-2", 1700000000000L));
        assertEquals("s-2", waiting.sessionId);
        assertEquals(1700000000000L, waiting.date);
        ServerStart start = (ServerStart) roundTrip(140, new ServerStart("s-3", new Profile(0, 1, 0, 30, 0, "", "Tom", 7, "fr")));
        assertEquals("s-3", start.opSession);
        assertEquals("Tom", start.opProfile.profile_name);
        assertEquals(7, start.opProfile.profile_userId);
        assertEquals("s-4", ((ServerReconnect) roundTrip(145, new ServerReconnect("s-4"))).newSession);
        assertEquals("s-5", ((ServerPartnerReconnect) roundTrip(147, new ServerPartnerReconnect("s-5"))).newPartnerSession);
        ServerConversation text = (ServerConversation) roundTrip(150, new ServerConversation("Hi", "s-2", 5L));
        assertEquals("Hi", text.messageContent);
        assertEquals("s-2", text.sessionId);
        assertEquals(5L, text.date);
        // The server-side types that carry an empty Signal are checked the same way.
        for (int signal : new int[]{148, 149, 160, 170})
            assertTrue(roundTrip(signal, new Signal()) instanceof Signal);
    }

    @Test
    public void unreadableOrUnknownMessagesParseToNull() {
        // Text that is not JSON parses to null instead of throwing.
        assertNull(ChatEnvelope.parse("not json"));
        // An unknown type number also gives null, even when the message body is well formed.
        assertNull(ChatEnvelope.parse("{\"type\":999,\"message\":{}}"));
        // A known type whose body uses the camelCase field names still gives null, so parse does
        // not accept that spelling of the body.
        assertNull(ChatEnvelope.parse("{\"type\":120,\"message\":{\"sessionId\":\"s\",\"messageContent\":\"camelCase\"}}"));
    }
}
