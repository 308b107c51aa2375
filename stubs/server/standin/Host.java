// The Android host's part that the start command and the tests share: the stand-in servers
// running, and what Robolectric has to be told to act as the device. Nothing more.
package standin;

import java.io.IOException;

public class Host {

    public static void prepare() throws IOException {
        StandInServer.start();
    }
}
