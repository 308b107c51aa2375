/*
 * Helpers the chat tests share. signIn stores a logged-in user in PrefsStore, and waitUntil polls
 * a condition while idling the Robolectric main looper. TestClient is a websocket client connected
 * to ChatHost.SERVER_URL that plays the chat partner. It queues each incoming frame on the
 * websocket thread, and next drains that queue from the test thread.
 */
package com.elvetra.libs.chat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.elvetra.libs.chat.entry.Condition;
import com.elvetra.libs.chat.entry.Profile;
import com.elvetra.libs.chat.protocol.ChatEnvelope;
import com.elvetra.libs.chat.protocol.ClientJoin;
import com.elvetra.libs.common.PrefsStore;
import com.elvetra.libs.entry_account.UserData;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import standin.ChatHost;

/** What the chat tests share: a signed-in user, waiting on the main looper, a chat client of the test's own. */
class ChatTestSupport {

    static void signIn(Context context) {
        // Both the user object and the log-in flag are saved. MainChatActivityTest calls this and
        // then resumes the home screen, after which a level button opens the filter instead of the
        // sign-in prompt.
        UserData user = new UserData("42", "Lan", "lan@example.com", "", 1, "VN", 7, 3, "", 1, "vi", "");
        PrefsStore.saveObject(context, UserData.PREFS_USER, user);
        PrefsStore.saveBoolean(context, UserData.PREFS_LOG_IN, true);
    }

    /** Idles the main looper until the condition holds, for at most 10 seconds. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time. Each round idles the looper first so posted work runs
        // before the check, then sleeps 50 ms so background threads can move on.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(50);
        }
        // Reached only when the condition stayed false for the whole 10 seconds.
        fail("timed out");
    }

    /** A partner played by the test: a plain websocket client speaking the chat protocol. */
    static class TestClient extends WebSocketClient {
        /**
         * LinkedBlockingQueue lets the websocket thread add items while the test thread polls
         * them.
         */
        final LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

        TestClient() {
            super(URI.create(ChatHost.SERVER_URL));
        }

        static TestClient join(int level, String name, int userId) throws Exception {
            TestClient client = new TestClient();
            // connectBlocking waits for the handshake, so the join message is sent on an open
            // connection.
            client.connectBlocking();
            Condition condition = new Condition();
            condition.setCondition_level(level);
            // Only the level is set in the join condition. The app id and the other profile fields
            // are fixed values.
            client.send(110, new ClientJoin(condition, new Profile(0, level, 0, 30, 0, "", name, userId, "fr"), "test"));
            return client;
        }

        void send(int type, Object message) {
            send(new ChatEnvelope(type, message).toJson());
        }

        /** The next envelope's message, which must be of that type; binary frames come as byte[]. */
        Object next(int type) throws Exception {
            // Polls for up to 10 seconds. An envelope of any other type fails at once instead of
            // being skipped, and a byte[] from a binary frame is returned whatever type was asked
            // for.
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Object message = received.poll();
                if (message instanceof ChatEnvelope) {
                    if (((ChatEnvelope) message).type != type)
                        fail("expected " + type + ", got " + ((ChatEnvelope) message).type);
                    return ((ChatEnvelope) message).getMessage();
                }
                if (message != null)
                    return message;
                Thread.sleep(50);
            }
            fail("no message " + type);
            // fail throws, so this return is never reached.
            return null;
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            // Text frames are parsed into envelopes here, on the client's own thread.
            received.add(ChatEnvelope.parse(message));
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            // Copies the remaining bytes, so the queued array does not depend on the buffer after
            // the callback returns.
            byte[] data = new byte[bytes.remaining()];
            bytes.get(data);
            received.add(data);
        }

        /**
         * Close and error are ignored, because the tests only read the received messages.
         */
        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
