/*
 * Takes a wake lock through MyWakeLock, then passes the alarm's taskId extra (-1 when absent) on
 * to AlarmIntentService.
 */
package com.teldaren.to_dolist.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        MyWakeLock.lockOn(context, true);


        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(
                    new Intent(context, AlarmIntentService.class)
                            .putExtra("taskId", intent.getLongExtra("taskId", -1)));
        }
        else {
            // From O on, the service must call startForeground soon after, and AlarmIntentService
            // does so on both its branches.
            context.startForegroundService(
                    new Intent(context, AlarmIntentService.class)
                            .putExtra("taskId", intent.getLongExtra("taskId", -1)));
        }


    }
}
