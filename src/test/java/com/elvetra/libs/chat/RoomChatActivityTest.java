/*
 * Drives RoomChatActivity under Robolectric against a chat host prepared for each test, with a
 * TestClient acting as the partner on the other end. Each chat test signs in, pairs the activity
 * with the client at a level, then checks what crosses the connection and what the screen, rating
 * flow and saved log show. The controller and client fields are shared with tearDown, which closes
 * whichever were opened and restores the default time zone changed by the first test. Two more
 * tests cover the voice recorder alone and the daily chat limit.
 */
package com.elvetra.libs.chat;

import static com.elvetra.libs.chat.ChatTestSupport.signIn;
import static com.elvetra.libs.chat.ChatTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvetra.libs.R;
import com.elvetra.libs.chat.ChatTestSupport.TestClient;
import com.elvetra.libs.chat.protocol.ClientConversation;
import com.elvetra.libs.chat.protocol.ServerConversation;
import com.elvetra.libs.chat.protocol.ServerPartnerReconnect;
import com.elvetra.libs.chat.protocol.ServerStart;
import com.elvetra.libs.chat.protocol.ServerWaiting;
import com.elvetra.libs.chat.protocol.Signal;
import com.elvetra.libs.data.AppPrefs;
import com.elvetra.libs.database.ChatLogDbHelper;
import com.elvetra.libs.translate.TranslateActivityV2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import standin.ChatHost;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class RoomChatActivityTest {
    /**
     * Application context shared by the activity intents, the preferences and the chat log
     * database.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<RoomChatActivity> controller;
    private TestClient tom;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        signIn(context);
    }

    /**
     * Runs after every test, so it must cope with a test that built no activity or no client;
     * those fields stay null then.
     */
    @After
    public void tearDown() throws Exception {
        if (controller != null)
            controller.pause().stop().destroy();
        if (tom != null)
            tom.closeBlocking();
        // Passing null resets the JVM default zone, undoing the fixed zone set in the first test
        // so later tests see the real clock.
        TimeZone.setDefault(null);
    }

    /** Tom (the test's client) waits at the level, then the room joins and is paired with him. */
    private RoomChatActivity pairWithTom(int level) throws Exception {
        // The client joins and takes its first reply before the activity exists, so the activity
        // finds a partner already waiting at the same level; 7 is the client id that ratings are
        // later looked up by.
        tom = TestClient.join(level, "Tom", 7);
        tom.next(130);
        controller = Robolectric.buildActivity(RoomChatActivity.class,
                new Intent(context, RoomChatActivity.class).putExtra("level", level)).setup();
        final RoomChatActivity room = controller.get();
        // The start message the client receives carries the signed-in user's profile, which shows
        // the host paired the two sides.
        ServerStart start = (ServerStart) tom.next(140);
        assertEquals("Lan", start.opProfile.profile_name);
        assertEquals(42, start.opProfile.profile_userId);
        // The waiting panel hides only once pairing reaches the screen; returning earlier would
        // let a test type before the room is ready.
        waitUntil(() -> room.findViewById(R.id.ln_waitting).getVisibility() == View.GONE);
        return room;
    }

    /**
     * The list view wraps the message adapter in a header/footer adapter; callers use this for
     * footer rows and getWrappedAdapter for the messages alone.
     */
    private static HeaderViewListAdapter list(RoomChatActivity room) {
        return (HeaderViewListAdapter) ((ListView) room.findViewById(R.id.list_view_messages)).getAdapter();
    }

    private static ChatHistoryItem message(RoomChatActivity room, int i) {
        return (ChatHistoryItem) list(room).getWrappedAdapter().getItem(i);
    }

    /**
     * Goes through the send button rather than a method call, so the click path a user takes is
     * the one exercised.
     */
    private static void type(RoomChatActivity room, String text) {
        ((TextView) room.findViewById(R.id.inputMsg)).setText(text);
        room.findViewById(R.id.btnSend).performClick();
    }

    @Test
    public void pairedRoomExchangesTextAndVoiceThenRatesLeavesAndSavesTheChat() throws Exception {
        final RoomChatActivity room = pairWithTom(2);
        // Session id stored in preferences at pairing; every outgoing message must carry it.
        String mySession = new ChatPreferences(context).getSessionId();

        type(room, "Hello Tom");
        ServerConversation echo = (ServerConversation) tom.next(150);
        assertEquals("Hello Tom", echo.messageContent);
        assertEquals(mySession, echo.sessionId);
        // The client's message is echoed back to it as a conversation message (checked next) and
        // also reaches the room as the partner's row.
        tom.send(120, new ClientConversation("", "Hi Lan"));
        assertEquals("Hi Lan", ((ServerConversation) tom.next(150)).messageContent);
        // The raw bytes are bracketed by signals 116 and 117, which the room takes as the start
        // and end of a voice clip; the clip becomes the third list row.
        tom.send(116, new Signal());
        tom.send(new byte[]{1, 2, 3});
        tom.send(117, new Signal());
        waitUntil(() -> list(room).getWrappedAdapter().getCount() == 3);
        assertEquals("You", message(room, 0).getPartnerName());
        assertEquals("Hello Tom", message(room, 0).getSentence());
        assertEquals("Tom", message(room, 1).getPartnerName());
        assertEquals("Hi Lan", message(room, 1).getSentence());
        // A voice row keeps the room level (2 here) and, as its sentence, the path of the file the
        // bytes were written to.
        assertEquals(2, message(room, 2).level);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(message(room, 2).getSentence()).toPath()));

        ListView listView = room.findViewById(R.id.list_view_messages);
        // List position 2 lands on the partner's text row, wrapped item 1, because one header row
        // sits before the messages; the translate screen therefore receives that sentence.
        listView.performItemClick(null, 2, 0);
        Intent translate = shadowOf(room).getNextStartedActivity();
        assertEquals(TranslateActivityV2.class.getName(), translate.getComponent().getClassName());
        assertEquals("Hi Lan", translate.getStringExtra("sentence"));

        // the chat ends at 15:00 here, so the saved time reads 15:00, not 03:00
        TimeZone.setDefault(new SimpleTimeZone((int) (15 * 3600000L - System.currentTimeMillis() % 86400000L), "15h"));
        // Leaving opens the rating screen for a result; the room stays open until that result is
        // handed back below.
        room.onBackPressed();
        Intent rate = shadowOf(room).getNextStartedActivityForResult().intent;
        ChatRatingActivity rating = Robolectric.buildActivity(ChatRatingActivity.class, rate).setup().get();
        rating.findViewById(R.id.ln_rate_good).performClick();
        assertTrue(rating.isFinishing());
        shadowOf(room).receiveResult(rate, shadowOf(rating).getResultCode(), null);

        // After the rating result the room leaves, which the client sees as message 160.
        tom.next(160);
        assertTrue(room.isFinishing());
        // A good rating is stored as 4 against client id 7; the host update and the database write
        // finish off the test thread, hence the polling.
        waitUntil(() -> ChatHost.get().ratingsOf(7).equals(Collections.singletonList(4)));
        waitUntil(() -> new ChatLogDbHelper(context).loadAll().size() == 1);
        ChatHistoryEntry saved = new ChatLogDbHelper(context).loadAll().get(0);
        assertEquals("Tom", saved.getPartnerName());
        assertEquals("fr", saved.getNation());
        // Only the hour is fixed by the zone above; minutes and seconds may have moved on, so they
        // are matched loosely.
        assertTrue(saved.getDate(), saved.getDate().matches("\\d\\d/\\d\\d/\\d{4} 15:\\d\\d:\\d\\d"));
        assertEquals(3, new ChatLogDbHelper(context).loadConversation(saved.getId()).size());
    }

    @Test
    public void droppedConnectionReconnectsWithANewSessionAndPartnerDropIsShown() throws Exception {
        final RoomChatActivity room = pairWithTom(3);
        // Dropping the room's session on the host simulates a lost connection; the client is told
        // with message 170.
        ChatHost.get().drop(new ChatPreferences(context).getSessionId());
        tom.next(170);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.chat_disconnect), shadowOf(dialog).getMessage().toString());
        // Confirming the disconnect dialog makes the room reconnect, which reaches the client as a
        // partner reconnect holding the room's new session.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        final String newSession = ((ServerPartnerReconnect) tom.next(147)).newPartnerSession;
        // The preference changes asynchronously, so the test polls before typing; otherwise the
        // next message could still carry the old session.
        waitUntil(() -> newSession.equals(new ChatPreferences(context).getSessionId()));
        type(room, "Back again");
        ServerConversation text = (ServerConversation) tom.next(150);
        assertEquals(newSession, text.sessionId);
        // Only the one message sent after reconnecting is in the list, and it is the room user's
        // own.
        waitUntil(() -> list(room).getWrappedAdapter().getCount() == 1
                && "You".equals(message(room, 0).getPartnerName()));

        tom.closeBlocking();
        // The last adapter position is the footer status row; it is fetched before it turns
        // visible so the wait watches the same view.
        final TextView status = (TextView) list(room).getView(list(room).getCount() - 1, null, null);
        waitUntil(() -> status.getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.chat_partner_disconnect), status.getText().toString());
        // With the partner gone the send button stays disabled.
        assertFalse(room.findViewById(R.id.btnSend).isEnabled());
    }

    @Test
    public void aStoppedRecordingReleasesTheMicrophone() throws Exception {
        VoiceRecorder voice = new VoiceRecorder(context, "s_1");
        voice.startRecording();
        // The recorder field is private, so reflection is the only way to reach the MediaRecorder
        // and check its shadow state after stopping.
        Field recorder = VoiceRecorder.class.getDeclaredField("recorder");
        recorder.setAccessible(true);
        MediaRecorder microphone = (MediaRecorder) recorder.get(voice);
        // The returned path ends with the name given at construction.
        assertTrue(voice.stopRecording().endsWith("s_1"));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(microphone).getState());
    }

    @Test
    public void moreThanTwentyChatsADayAreRefused() throws Exception {
        // 21 chats today is one over the limit of 20 named in the dialog.
        AppPrefs.addCurrentCount(context, 21);
        controller = Robolectric.buildActivity(RoomChatActivity.class,
                new Intent(context, RoomChatActivity.class).putExtra("level", 1)).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.limited_chat_a_day, 20), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Finishing is posted to the main looper by the button click, so the looper is idled
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }
}
