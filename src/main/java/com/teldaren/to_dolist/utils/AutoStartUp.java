/*
 * Takes a wake lock through MyWakeLock and starts TaskIntentService, as a foreground service from
 * O on; the received intent's action and extras are not read.
 */
package com.teldaren.to_dolist.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class AutoStartUp extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        MyWakeLock.lockOn(context, false);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(new Intent(context, TaskIntentService.class));
        }
        else {
            context.startForegroundService(new Intent(context, TaskIntentService.class));
        }

    }


}
