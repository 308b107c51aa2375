/*
 * Restores the reminder schedule after the device boots by calling MainActivity.scheduleReminder.
 * It also provides a helper that checks whether a given service class is among the running
 * services.
 */
package bibo.bbc.learn.english.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bibo.bbc.learn.english.MainActivity;

public class OnBootReceiver extends BroadcastReceiver {


    /**
     * Compares fully qualified class names. Integer.MAX_VALUE asks for every running service the
     * system will report.
     */
    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Alarms do not survive a reboot, so the reminder is set again.
        MainActivity.scheduleReminder(context);
    }

}
