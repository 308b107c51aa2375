// The Android host's part that the start command and the tests share: the stand-in servers
// running, and what Robolectric has to be told to act as the device. Nothing more.
package standin;

import com.elvetra.libs.chat.ChatPreferences;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

public class Host {

    public static void prepare() throws IOException {
        StandInServer.start();
        // The chat websocket address, as the chat home's "online" reply stores it: the stand-in's.
        new ChatPreferences(RuntimeEnvironment.getApplication()).setServerUrl(ChatHost.SERVER_URL);
    }
}
