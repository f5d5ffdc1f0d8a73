/*
 * Same path as the time-change receiver: wake lock on, then TaskIntentService, whose onDestroy
 * turns the lock off.
 */
package com.teldaren.to_dolist.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MyWakeLock.lockOn(context, false);
        // Below API 26 a plain startService works; newer versions need the foreground variant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(new Intent(context , TaskIntentService.class));
        } else {
            context.startForegroundService(new Intent(context , TaskIntentService.class));
        }
    }

}
