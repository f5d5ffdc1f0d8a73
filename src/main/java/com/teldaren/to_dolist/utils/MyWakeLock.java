/*
 * Keeps one static wake lock for the process: lockOn creates it on first use, only while the
 * screen is not interactive, and acquires it. lockOff releases it if it is held. Once created, the
 * lock is reused, so the isScreenOn value of the call that created it fixes its level.
 */
package com.teldaren.to_dolist.utils;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

/**
 * A simple solution for keeping the device's CPU awake while the device is locked.
 */
public class MyWakeLock
{
    public static PowerManager.WakeLock wakeLock = null;

    public static void lockOn(final Context context, final boolean isScreenOn)
    {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (wakeLock == null) {
            if (powerManager == null)
                return;

            // isInteractive exists only from KITKAT_WATCH; older releases fall back to isScreenOn.
            boolean isInteractive = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? powerManager.isInteractive() : powerManager.isScreenOn();
            if (isInteractive)
                return; // skip if already interactive

            int levelAndFlags = PowerManager.PARTIAL_WAKE_LOCK;
            levelAndFlags = isScreenOn ? PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP : levelAndFlags;
            wakeLock = powerManager.newWakeLock(levelAndFlags, "todolist:MyAlarmReceiverWakelockTag");
        }

        if (!wakeLock.isHeld()) {
            // The 10000 ms timeout ends the hold after ten seconds even if lockOff is never
            // called.
            wakeLock.acquire(10000);
        }
    }

    public static void lockOff()
    {
        if (wakeLock == null)
            return;

        try {
            if (wakeLock.isHeld())
                wakeLock.release();
        }
        catch (Exception ex) {

        }
    }
}
