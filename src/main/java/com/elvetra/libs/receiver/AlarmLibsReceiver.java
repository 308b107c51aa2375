/*
 * Shows a study reminder notification when its broadcast arrives, then plays a bundled sound and
 * vibrates according to stored preferences. onReceive builds a notification that opens the app's
 * main activity and posts it under one fixed id, so a new alarm replaces the one already shown
 * instead of stacking. playAlarm is static and can be called on its own. Each of its two effects
 * runs in its own try block, so a failure in one does not stop the other.
 */
package com.elvetra.libs.receiver;

import com.elvetra.libs.R;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.elvetra.libs.data.AppPrefs;

public class AlarmLibsReceiver extends BroadcastReceiver {
	private final int notificationId = 922;

	public static void playAlarm(final Context context, boolean isSoundWhenRemind,
			boolean isVibrateWhenRemind) {
		if (isSoundWhenRemind) {
			try {

				AssetFileDescriptor afd;
				afd = context.getAssets().openFd("HotStreak.mp3");

				MediaPlayer player = new MediaPlayer();
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// Closing the descriptor here is allowed because setDataSource has already taken
				// its offset and length.
				afd.close();

				player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
				// prepare is synchronous, so start can follow right away; the completion listener
				// releases the player, which no field keeps.
				player.prepare();
				// Prepare listener to release the media player resources
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});

				player.start();
			} catch (Exception e) {
			}
		}

		if (isVibrateWhenRemind) {
			try {

				Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				// Vibrate for 2000 milliseconds
				v.vibrate(2000);
			} catch (Exception e) {
			}
		}

	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String title = context.getString(R.string.app_name);
		String message = context.getString(R.string.start_learn_english);

		// Building a Notification
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setContentText(message);
		PendingIntent contentIntent;

		// Implicit intent whose action is the package name followed by ".MainActivity", so the
		// target must be declared under that action.
		Intent activityIntent = new Intent(context.getPackageName() + ".MainActivity");
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);

		taskStackBuilder.addNextIntent(activityIntent);
		contentIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);

		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = builder.build();

		// Set the notification behavior
		notification.flags = Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;

		manager.notify(notificationId, notification);
		playAlarm(context, AppPrefs.isSoundWhenRemind(context),
				AppPrefs.isSoundWhenRemind(context));

	}
}
