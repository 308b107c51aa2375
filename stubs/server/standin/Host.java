// The Android host's part that the start command and the tests share: the stand-in servers
// running, and what Robolectric has to be told to act as the device. Nothing more.
package standin;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

public class Host {

    public static void prepare() throws IOException {
        StandInServer.start();
        // The practice quiz's sounds (res/raw through MediaPlayer.create) play as short clips.
        Context app = RuntimeEnvironment.getApplication();
        for (int sound : new int[] { com.elvetra.libs.R.raw.answer_right, com.elvetra.libs.R.raw.answer_fail, com.elvetra.libs.R.raw.touch })
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sound),
                    new ShadowMediaPlayer.MediaInfo(300, 0));
    }
}
