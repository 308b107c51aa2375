/*
 * openSecondLesson taps row 1 of the first tab, checks the extras of the intent this starts, and
 * builds LessonDetailActivity from it. It then waits until the bound MusicService is playing and
 * the transcript's adapter exists. The tests read the player's transcript, vocab and playlist
 * fragments, its buttons, the cached audio file and the recent_tbl and download_tbl rows that
 * playing writes. MusicService.isPlayingPosition is static, so it gives the playing index without
 * going through the activity.
 */
package bibo.bbc.learn.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import bibo.bbc.learn.english.db.FavoriteDbHelper;
import bibo.bbc.learn.english.entry.BbcLessonEntry;
import bibo.bbc.learn.english.player.MusicService;
import bibo.bbc.learn.english.prefs.RepeatPrefs;

import com.elvetra.libs.common.CommonUtils;
import com.elvetra.libs.common.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

/** The lesson player and its audio. */
@RunWith(RobolectricTestRunner.class)
public class LessonPlayerTest extends AppTestBase {

    /**
     * Row 1 of the 2017 tab gives pos 1, both lessons of that tab and the tab's playlist key.
     */
    LessonDetailActivity openSecondLesson() {
        MainActivity main = startMain();
        row(lessonTab(main, 0).recyclerView, 1).performClick();
        Intent intent = nextStarted(LessonDetailActivity.class);
        assertEquals(1, intent.getIntExtra("pos", -1));
        assertEquals(2, ((ArrayList<?>) intent.getSerializableExtra("lessons")).size());
        assertTrue(intent.getStringExtra("playlist").endsWith("/0/2017"));
        final LessonDetailActivity player = Robolectric.buildActivity(LessonDetailActivity.class, intent).setup().get();
        // musicService stays null until the activity has bound to the service, so it is checked
        // before isPlaying.
        waitFor(() -> player.musicService != null && player.musicService.isPlaying() && player.sentenceFragment.adapter != null);
        return player;
    }

    File cachedAudio(String name) {
        // Looks for the audio under sdcard_folder/sdcard_folder_audio, named by the md5 of the
        // lesson name; null means no file was saved.
        return StorageUtils.findExistingFile(context, context.getString(R.string.sdcard_folder) + File.separator
                + context.getString(R.string.sdcard_folder_audio), CommonUtils.md5(name));
    }

    @Test
    public void aTappedLessonPlaysWithItsTranscriptWordsAndPlaylist() {
        LessonDetailActivity player = openSecondLesson();
        String name = "Why do we love tea?";
        assertEquals(name, player.getSupportActionBar().getTitle());
        assertEquals(4, player.sentenceFragment.adapter.getItemCount());
        assertEquals("Today's topic is tea.", player.sentenceFragment.sentences.get(1).getEn());
        // Sentence times are in milliseconds: sentence 1 starts 5000 ms in.
        assertEquals(5000, player.sentenceFragment.sentences.get(1).getTime());
        assertEquals("brew", player.vocabFragment.entries.get(0).getEn());
        assertEquals(2, player.playlistFragment.adapter.getItemCount());
        assertTrue(MusicService.isPlayingPosition(1));
        // Its first audio link is gone from the server: the backup link gave the file.
        assertNotNull(cachedAudio(name));
        // Playing a lesson records it in recent_tbl and, once the audio is saved, in download_tbl.
        FavoriteDbHelper db = new FavoriteDbHelper(context);
        assertTrue(db.existsInTable(name, "recent_tbl"));
        assertTrue(db.existsInTable(name, "download_tbl"));
        assertEquals("Pause", player.playButton.getText().toString());
        // Six minutes is also how long the looper is idled below to reach a lesson's end.
        assertEquals("06:00", player.durationText.getText().toString());

        // Past the last sentence's start, the last sentence is the one highlighted.
        final SentenceListFragment transcript = player.sentenceFragment;
        // scrollToTime is repeated on each poll, because the highlight only changes once the call
        // has run on a ready transcript; 20000 ms is past the start of the last of the four
        // sentences, which is index 3.
        waitFor(() -> {
            transcript.scrollToTime(20000);
            return transcript.highligtedItem == 3;
        });
        // A list set empty leaves no rows behind.
        player.playlistFragment.setEntries(new ArrayList<BbcLessonEntry>());
        assertEquals(0, player.playlistFragment.adapter.getItemCount());
    }

    @Test
    public void seekIconsButtonsRepeatModeAndTheEndOfALessonMoveThePlayer() throws Exception {
        final LessonDetailActivity player = openSecondLesson();
        // The seek icon on transcript row 2 moves playback to that sentence; the current time must
        // then fall between 9600 and 12000 ms.
        player.sentenceFragment.rv.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.img_seek).performClick();
        waitFor(() -> player.musicService.getCurrentTime() >= 9600);
        assertTrue(player.musicService.getCurrentTime() < 12000);

        // The play button toggles: a first click pauses, a second one resumes.
        player.playButton.performClick();
        assertFalse(player.musicService.isPlaying());
        player.playButton.performClick();
        assertTrue(player.musicService.isPlaying());

        // Previous moves from position 1 to 0 and switches the title at once; the transcript
        // follows later.
        player.findViewById(R.id.btn_player_previous).performClick();
        assertEquals("Are you a good listener?", player.getSupportActionBar().getTitle());
        // The transcript's loader hands the new sentences to the main thread, which reads them.
        Thread.sleep(1000);
        // Right after the sleep the old four sentences are still in place, because the main looper
        // has not been idled; the new five only arrive with waitFor.
        assertEquals(4, player.sentenceFragment.sentences.size());
        waitFor(() -> player.sentenceFragment.sentences.size() == 5);
        waitFor(() -> player.musicService.isPlaying() && MusicService.isPlayingPosition(0));
        assertEquals("listener", player.vocabFragment.entries.get(0).getEn());

        // Repeat off: at its end, a lesson hands over to the next one.
        assertEquals(0, RepeatPrefs.getRepeatMode(context));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        waitFor(() -> MusicService.isPlayingPosition(1) && player.musicService.isPlaying());
        assertEquals("Why do we love tea?", player.getSupportActionBar().getTitle());

        // One click on the repeat button moves to mode 1, "Repeat: one", under which the ended
        // lesson restarts and position 1 stays playing.
        player.repeatButton.performClick();
        assertEquals(1, RepeatPrefs.getRepeatMode(context));
        assertEquals("Repeat: one", player.repeatButton.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        waitFor(() -> player.musicService.isPlaying());
        assertTrue(MusicService.isPlayingPosition(1));

        // A lesson tapped in the playlist plays in place.
        player.playlistFragment.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("Are you a good listener?", player.getSupportActionBar().getTitle());
        assertTrue(MusicService.isPlayingPosition(0));
    }

    @Test
    public void noAudioLinkWorksOrNoNetworkAndNoCachedFileShowAnError() {
        // A lesson whose audio link and backup link both fail to download: the player shows
        // error_downloading, does not play, saves no file and adds no download_tbl row.
        BbcLessonEntry broken = new BbcLessonEntry();
        broken.setName("Missing lesson");
        broken.setAudio_link("http://bbc-media.example/audio/missing.mp3");
        broken.setAudio_link_backup("http://bbc-media.example/audio-old/missing.mp3");
        ArrayList<BbcLessonEntry> lessons = new ArrayList<>();
        lessons.add(broken);
        final LessonDetailActivity player = Robolectric.buildActivity(LessonDetailActivity.class,
                new Intent(context, LessonDetailActivity.class).putExtra("lessons", lessons).putExtra("pos", 0)).setup().get();
        waitFor(() -> context.getString(R.string.error_downloading).equals(dialogMessage()));
        assertFalse(MusicService.isPlayingPosition(0));
        assertEquals(null, cachedAudio("Missing lesson"));
        assertFalse(new FavoriteDbHelper(context).existsInTable("Missing lesson", "download_tbl"));

        // A lesson with no links is put first in the playlist, so tapping it would need the
        // network.
        lessons.add(0, new BbcLessonEntry());
        lessons.get(0).setName("Not cached");
        player.playlistFragment.setEntries(lessons);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and no cached file, the tap gives error_no_network, and the title
        // stays on the lesson that was shown.
        shadowOf(cm).setActiveNetworkInfo(null);
        idle(50);
        player.playlistFragment.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(context.getString(R.string.error_no_network), dialogMessage());
        assertEquals("Missing lesson", player.getSupportActionBar().getTitle());
    }
}
