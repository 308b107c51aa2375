// The Android host's part that the start command and the tests share: the stand-in servers
// running, and what Robolectric has to be told to act as the device. Nothing more.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import bibo.bbc.learn.english.LessonListFragment;
import bibo.bbc.learn.english.player.MusicService;

import com.elvetra.libs.chat.ChatPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

public class Host {

    public static void prepare() throws IOException {
        StandInServer.start();
        // The lesson server's address: the stand-in's lesson host (LessonHost).
        LessonListFragment.encodedPrefix = Base64.getEncoder().encodeToString(
                "http://bbc-lessons.example/lessons/".getBytes(StandardCharsets.UTF_8));
        // The device's media player: every data source opens as a six-minute track, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(6 * 60 * 1000, 0);
            }
        });
        // The system's part in binding the player screen to MusicService: creating the service.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                Robolectric.setupService(MusicService.class).onBind(null));
        // The device has a UK English voice for speech (Robolectric resets this after each test).
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        // The chat websocket address, as the chat home's "online" reply stores it: the stand-in's.
        new ChatPreferences(app).setServerUrl(ChatHost.SERVER_URL);
    }
}
