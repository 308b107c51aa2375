/*
 * Walks the saved chat history from end to end. Two logs are written through ChatLogDbHelper, then
 * HistoryActivity opens and one entry is deleted in remove mode. The other entry is opened in
 * HistoryDetailActivity to play a voice message and send a line to translation. The lists fill
 * asynchronously, so each step waits with waitUntil before reading an adapter.
 */
package com.elvetra.libs.chat;

import static com.elvetra.libs.chat.ChatTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvetra.libs.R;
import com.elvetra.libs.database.ChatLogDbHelper;
import com.elvetra.libs.translate.TranslateActivityV2;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.GregorianCalendar;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void historyListsRemovesAndReplaysSavedChats() throws Exception {
        Host.prepare();
        // A real file in the files dir backs the voice message, which the detail screen plays from
        // this path.
        File voice = new File(context.getFilesDir(), "receive_1");
        Files.write(voice.toPath(), new byte[]{1, 2, 3});
        ChatLogDbHelper db = new ChatLogDbHelper(context);
        db.insert("Anna", "de", "01/02/2025 10:00:00", "[]");
        // This log is inserted second and shows as row 0, ahead of the other one. Its messages are
        // stored as the Gson JSON of a ChatHistoryItem list.
        db.insert("Tom", "fr", "02/02/2025 11:30:00", new Gson().toJson(Arrays.asList(
                new ChatHistoryItem("You", "Hello Tom", true, 1000L),
                new ChatHistoryItem("Tom", "Hi Lan", false, new GregorianCalendar(2025, 1, 2, 13, 5).getTimeInMillis()),
                new ChatHistoryItem("Tom", voice.getPath(), false, 3000L, 2))));

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        final ListView rows = history.findViewById(R.id.list_history);
        // The test waits for both the adapter and its count of 2, because the adapter can exist
        // before the rows are loaded.
        waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        View newest = rows.getAdapter().getView(0, null, rows);
        // Rows format the name, nation and date through the chat_name, chat_nation and chat_date
        // strings, so the expected text is built with the same resources.
        assertEquals(context.getString(R.string.chat_name, "Tom"), ((TextView) newest.findViewById(R.id.partner_name)).getText().toString());
        assertEquals(context.getString(R.string.chat_nation, "fr"), ((TextView) newest.findViewById(R.id.nation)).getText().toString());
        assertEquals(context.getString(R.string.chat_date, "02/02/2025 11:30:00"), ((TextView) newest.findViewById(R.id.date)).getText().toString());

        // im_remove switches the list into remove mode, which makes each row's iv_remove visible.
        history.findViewById(R.id.im_remove).performClick();
        View oldest = rows.getAdapter().getView(1, null, rows);
        assertEquals(View.VISIBLE, oldest.findViewById(R.id.iv_remove).getVisibility());
        oldest.findViewById(R.id.iv_remove).performClick();
        // The row leaves the adapter right after the click, but the database delete is checked by
        // waiting on loadAll.
        assertEquals(1, rows.getAdapter().getCount());
        waitUntil(() -> new ChatLogDbHelper(context).loadAll().size() == 1);
        assertEquals("Tom", new ChatLogDbHelper(context).loadAll().get(0).getPartnerName());

        // Position 0 is now the only log left.
        rows.performItemClick(null, 0, 0);
        Intent open = shadowOf(history).getNextStartedActivity();
        assertEquals(HistoryDetailActivity.class.getName(), open.getComponent().getClassName());
        HistoryDetailActivity detail = Robolectric.buildActivity(HistoryDetailActivity.class, open).setup().get();
        final ListView messages = detail.findViewById(R.id.list_view_messages);
        waitUntil(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 3);
        // A message time stored in milliseconds is shown as a formatted date and time with
        // seconds, not as a raw number.
        assertEquals("02/02/2025 13:05:00", ((TextView) messages.getAdapter().getView(1, null, messages)
                .findViewById(R.id.tv_date)).getText().toString());
        final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // The create listener captures the shadow of the MediaPlayer the adapter creates, so the
        // test can check that playback started.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = shadow);
        messages.getAdapter().getView(2, null, messages).findViewById(R.id.iv_mp3).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        // Clicking a text message opens TranslateActivityV2 and passes the message text as the
        // sentence extra.
        messages.performItemClick(null, 1, 1);
        Intent translate = shadowOf(detail).getNextStartedActivity();
        assertEquals(TranslateActivityV2.class.getName(), translate.getComponent().getClassName());
        assertEquals("Hi Lan", translate.getStringExtra("sentence"));
    }
}
