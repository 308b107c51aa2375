/*
 * Drives AlarmLibsReceiver.onReceive directly under Robolectric with an empty Intent and checks
 * what it does through shadows: the notification it posts, the MediaPlayer it creates and the
 * Vibrator. setUp installs a ShadowMediaPlayer create listener that fills the shared player array,
 * so the array stays null unless the receiver builds a player during the test. The two tests
 * differ only in whether AppPrefs.setSoundWhenRemind was set to true first.
 */
package com.elvetra.libs.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.elvetra.libs.data.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AlarmLibsReceiverTest {
    private Context app;
    /**
     * A one-element array so the lambda in setUp can write to it; it holds the last MediaPlayer
     * created, and null means none was.
     */
    private final MediaPlayer[] player = {null};

    @Before
    public void setUp() throws Exception {
        standin.Host.prepare();
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);
    }

    @Test
    public void postsTheReminderPlaysTheSoundAndVibrates() {
        AppPrefs.setSoundWhenRemind(app, true);
        new AlarmLibsReceiver().onReceive(app, new Intent());

        // Looks the notification up by the id the receiver is expected to post under, 922.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(922);
        assertEquals("English Lessons", shadowOf(notification).getContentTitle().toString());
        assertEquals("Time to learn English!", shadowOf(notification).getContentText().toString());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The last saved Intent of the content PendingIntent is the one a tap on the notification
        // would launch, so its action is checked.
        Intent[] tap = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals("bibo.bbc.learn.english.MainActivity", tap[tap.length - 1].getAction());

        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player[0]).getState());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // With sound on, the receiver is also expected to vibrate for 2000 ms.
        assertEquals(2000, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void silentReminderWhenSoundIsOff() {
        // Sound is never set here, so this relies on the default being off: the notification is
        // still posted, but no player is created and nothing vibrates.
        new AlarmLibsReceiver().onReceive(app, new Intent());
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertNull(player[0]);
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }
}
