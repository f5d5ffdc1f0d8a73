/*
 * Takes a wake lock and starts TaskIntentService, which turns the lock off in its onDestroy.
 */
package com.teldaren.to_dolist.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class TimeChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MyWakeLock.lockOn(context, false);
        // API 26 and up need startForegroundService; the service then calls startForeground
        // itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(new Intent(context , TaskIntentService.class));
        } else {
            context.startForegroundService(new Intent(context , TaskIntentService.class));
        }
    }
}
