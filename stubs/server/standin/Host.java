// The Android host's part that the start command and the tests share: the stand-in servers
// running, and what Robolectric has to be told to act as the device. Nothing more.
package standin;

import com.elvetra.libs.chat.ChatPreferences;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Locale;

public class Host {

    public static void prepare() throws IOException {
        StandInServer.start();
        // The device plays any media it is given (Robolectric resets these after each test).
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo();
            }
        });
        // and has a UK English voice for speech.
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        // The chat websocket address, as the chat home's "online" reply stores it: the stand-in's.
        new ChatPreferences(RuntimeEnvironment.getApplication()).setServerUrl(ChatHost.SERVER_URL);
    }
}
