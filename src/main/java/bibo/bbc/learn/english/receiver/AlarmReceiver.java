/*
 * Handles the reminder broadcast. When reminders are enabled, it schedules the next reminder. On a
 * weekday the user selected, it then picks the favorite word that follows the last one shown. It
 * posts a notification that opens the word's detail screen, then plays a sound and vibrates. The
 * id of the last word shown is kept in AppPrefs, so each broadcast moves one step through the
 * favorites and starts again from -1 after the end.
 */
package bibo.bbc.learn.english.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import bibo.bbc.learn.english.MainActivity;
import bibo.bbc.learn.english.R;
import bibo.bbc.learn.english.VocabDetailActivity;
import bibo.bbc.learn.english.db.FavoriteDbHelper;
import bibo.bbc.learn.english.entry.VocabEntry;

import com.elvetra.libs.data.AppPrefs;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Sound and vibration each run in their own try block and ignore failures, so a missing asset
     * or an absent vibrator never stops the other part or the caller.
     */
    public static void playAlarmSound(Context context, boolean isSound, boolean isVibrate) {
        if (isSound) {
            try {
                AssetFileDescriptor descriptor = context.getAssets().openFd("HotStreak.mp3");
                final MediaPlayer mp = new MediaPlayer();
                mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The player already holds the offset and length, so the descriptor can be closed
                // before preparing.
                descriptor.close();
                mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                // prepare() is synchronous, so start() can follow without waiting for a prepared
                // callback. The completion listener releases the player once playback ends.
                mp.prepare();
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer player) {
                        mp.release();
                    }
                });
                mp.start();
            } catch (Exception e) {
            }
        }
        if (isVibrate) {
            try {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                // Vibrates for 2000 ms.
                vibrator.vibrate(2000);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Maps Calendar's Sunday-first numbering onto the preference array, which starts on Monday.
     * For example, Sunday gives DAY_OF_WEEK 1 and reads days[6]. The array needs at least seven
     * entries.
     */
    boolean isDateRemindInWeek(Context context) {
        int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        boolean[] days = AppPrefs.getDateRemindInWeek(context);
        // Calendar.MONDAY 2
        // Calendar.TUESDAY 3
        // Calendar.WEDNESDAY 4
        // Calendar.THURSDAY 5
        // Calendar.FRIDAY 6
        // Calendar.SATURDAY 7
        // Calendar.SUNDAY 1
        // Calendar.MONDAY =0
        // Calendar.TUESDAY =1
        // Calendar.WEDNESDAY=2
        // Calendar.THURSDAY =3
        // Calendar.FRIDAY =4
        // Calendar.SATURDAY =5
        // Calendar.SUNDAY =6
        switch (dayOfWeek) {
            case Calendar.MONDAY:
                return days[0];
            case Calendar.TUESDAY:
                return days[1];
            case Calendar.WEDNESDAY:
                return days[2];
            case Calendar.THURSDAY:
                return days[3];
            case Calendar.FRIDAY:
                return days[4];
            case Calendar.SATURDAY:
                return days[5];
            case Calendar.SUNDAY:
                return days[6];
        }
        // Reached only if DAY_OF_WEEK falls outside 1 to 7.
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && AppPrefs.isNotifyStateRemind(context)) {
            // Rescheduling happens before the weekday check, so reminders keep firing on days that
            // show nothing and when no word is found.
            MainActivity.scheduleReminder(context);
            if (isDateRemindInWeek(context)) {
                FavoriteDbHelper dbHelper = new FavoriteDbHelper(context);
                int id = AppPrefs.getNotifyLastId(context);
                VocabEntry entry = dbHelper.getNextVocab(id);
                // A null after the stored id means the end of the list was passed, so the search
                // starts again from -1. A second null means there are no words to show.
                if (entry == null) {
                    AppPrefs.setNotifyLastId(context, -1);
                    entry = dbHelper.getNextVocab(-1);
                    if(entry == null) return;
                }
                id = entry.getId();
                // Stored so the next broadcast continues after this word.
                AppPrefs.setNotifyLastId(context, id);

                String en = entry.getEn();
                String des = entry.getDes();
                Intent resultIntent = new Intent(context, VocabDetailActivity.class);
                // The detail screen receives the whole favorite list, plus the chosen word's id
                // under ITEM_ID_ALARM.
                resultIntent.putExtra("vocabs", dbHelper.getFavoriteVocab());
                resultIntent.putExtra("title", context.getString(R.string.favorite_vocab));
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                resultIntent.putExtra("ITEM_ID_ALARM", id);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addNextIntent(resultIntent);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses the same pending intent and
                // replaces its extras. An older notification that is still showing therefore opens
                // with the newest extras.
                PendingIntent pendIntentDetail = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                        .setSmallIcon(R.drawable.elvetra_logo_book)
                        .setColor(context.getResources().getColor(R.color.notification_bg))
                        .setAutoCancel(true).setContentTitle(en).setContentText(des)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(des));
                mBuilder.setContentIntent(pendIntentDetail);
                NotificationManager mNotificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification = mBuilder.build();
                // This assignment replaces every flag the builder set, keeping auto-cancel and
                // adding the insistent flag. Because the word id is used as the notification id,
                // showing the same word again replaces its earlier notification.
                notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
                // id allows you to update the notification later on.
                mNotificationManager.notify(entry.getId(), notification);
                if (AppPrefs.isNotifyStateRemind(context)) {
                    playAlarmSound(context, AppPrefs.isSoundWhenRemind(context), AppPrefs.isSoundWhenRemind(context));
                }
            }

        }

    }

}
