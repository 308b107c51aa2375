/*
 * schedule writes a reminder window and a count per day to AppPrefs, calls
 * MainActivity.scheduleReminder, and returns the next alarm's trigger time or -1. at computes the
 * expected local times to compare with. The first test pins the default time zone so that the
 * current moment is noon local time. The second drives AlarmReceiver and OnBootReceiver directly
 * and reads the notifications, media player, vibrator and alarms they produce.
 */
package bibo.bbc.learn.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Vibrator;

import bibo.bbc.learn.english.db.FavoriteDbHelper;
import bibo.bbc.learn.english.receiver.AlarmReceiver;
import bibo.bbc.learn.english.receiver.OnBootReceiver;

import com.elvetra.libs.data.AppPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The study reminders. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest extends AppTestBase {
    /**
     * Each test runs on a new instance, so this holds the zone from before the test, which
     * restoreZone puts back.
     */
    private final TimeZone savedZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(AlarmManager.class));
    }

    /** The trigger time scheduleReminder sets for that window, -1 for none. */
    long schedule(int startHour, int startMinute, int endHour, int endMinute, int timesInDay) {
        // scheduleReminder reads the window and the count from AppPrefs, so all five values are
        // written before each call.
        AppPrefs.setTimeStartHour(context, startHour);
        AppPrefs.setTimeStartMinute(context, startMinute);
        AppPrefs.setTimeEndHour(context, endHour);
        AppPrefs.setTimeEndMinute(context, endMinute);
        AppPrefs.setTimeInDay(context, timesInDay);
        MainActivity.scheduleReminder(context);
        // Only the next alarm is read; the test separately checks that rescheduling leaves a
        // single alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        return alarm == null ? -1 : alarm.triggerAtTime;
    }

    static long at(int days, int hour, int minute) {
        // Local time in the default zone, days from today at hour:minute, with seconds and
        // milliseconds cleared to match whole-minute slots.
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DAY_OF_YEAR, days);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time.getTimeInMillis();
    }

    @Test
    public void scheduleReminderSetsOneAlarmAtTheNextSlotOfTheWindow() {
        // A time zone in which it is now just past noon.
        long day = 24L * 3600 * 1000;
        // The offset is half a day minus the milliseconds since midnight UTC, which puts local
        // time at 12:00; at 09:00 UTC it is 43,200,000 - 32,400,000 = +3 h, and at 18:00 UTC it is
        // -6 h.
        TimeZone.setDefault(new SimpleTimeZone((int) (day / 2 - new Date().getTime() % day), "noon"));

        // 08:00-20:00 three times a day: slots at 08, 11, 14 and 17.
        assertEquals(at(0, 14, 0), schedule(8, 0, 20, 0, 3), 1000);
        assertEquals(1, alarms().getScheduledAlarms().size());
        // Before the window: its start today.
        assertEquals(at(0, 13, 30), schedule(13, 30, 20, 0, 3), 1000);
        // Past the last slot (06:00, 09:30): tomorrow's start.
        assertEquals(at(1, 6, 0), schedule(6, 0, 13, 0, 1), 1000);
        // The end before the start: no alarm.
        assertEquals(-1, schedule(20, 0, 8, 0, 2));
        // With reminders switched off, even a valid window sets no alarm.
        AppPrefs.setNotifyStateRemind(context, false);
        assertEquals(-1, schedule(8, 0, 20, 0, 3));
    }

    @Test
    public void alarmReceiverPostsTheNextFavouriteWordAndBootReschedules() {
        FavoriteDbHelper db = new FavoriteDbHelper(context);
        // Two favourite words, so the receiver has a next word to move on to.
        db.insertVocab(VocabAndSettingsTest.word("brew", "make a hot drink"));
        db.insertVocab(VocabAndSettingsTest.word("stroll", "a slow walk"));
        AppPrefs.setSoundWhenRemind(context, true);
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Catches each MediaPlayer the receiver creates, so the reminder sound's state can be
        // read.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        NotificationManager notifications = context.getSystemService(NotificationManager.class);

        // One receive posts notification 1 for the first word; tapping it opens
        // VocabDetailActivity with both words, plays the sound, vibrates for 2000 ms and sets the
        // next alarm.
        new AlarmReceiver().onReceive(context, new Intent());
        Notification first = shadowOf(notifications).getNotification(1);
        assertEquals("brew", shadowOf(first).getContentTitle());
        assertEquals("make a hot drink", shadowOf(first).getContentText());
        Intent tap = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(VocabDetailActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(2, ((ArrayList<?>) tap.getSerializableExtra("vocabs")).size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(2000, shadowOf(context.getSystemService(Vibrator.class)).getMilliseconds());
        assertNotNull(alarms().peekNextScheduledAlarm());

        // The second receive posts "stroll" as notification 2; with all notifications cancelled,
        // the next receive posts "brew" as notification 1 again.
        new AlarmReceiver().onReceive(context, new Intent());
        assertEquals("stroll", shadowOf(shadowOf(notifications).getNotification(2)).getContentTitle());
        notifications.cancelAll();
        new AlarmReceiver().onReceive(context, new Intent());
        assertEquals("brew", shadowOf(shadowOf(notifications).getNotification(1)).getContentTitle());

        // No favourite words: nothing to post.
        new FavoriteDbHelper(context).clearVocab();
        notifications.cancelAll();
        new AlarmReceiver().onReceive(context, new Intent());
        assertEquals(0, shadowOf(notifications).size());

        // getNextScheduledAlarm removes the pending alarm, so only the boot receiver can put one
        // back.
        alarms().getNextScheduledAlarm();
        assertNull(alarms().peekNextScheduledAlarm());
        // The boot receiver is registered for BOOT_COMPLETED, and receiving that broadcast sets
        // the reminder again.
        List<ResolveInfo> boot = context.getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), 0);
        assertEquals(OnBootReceiver.class.getName(), boot.get(0).activityInfo.name);
        new OnBootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(alarms().peekNextScheduledAlarm());
    }
}
