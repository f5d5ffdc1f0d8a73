/*
 * Refreshes task reminders on IntentService's worker thread. Each intent posts an ongoing
 * foreground notification, schedules the next alarm for one task if a taskId extra is given, runs
 * the alarm controller's date-range and outdated-task passes, then schedules the daily update. The
 * controller is made in onCreate and closed in onDestroy, so one controller serves every intent
 * handled in a single run.
 */
package com.teldaren.to_dolist.utils;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.teldaren.to_dolist.R;

public class TaskIntentService extends IntentService {

    public MyAlarmController alarmController;

    public TaskIntentService() {
        super("TaskIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        alarmController = new MyAlarmController(this);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                                                      Context.NOTIFICATION_SERVICE);
        final String NOTIFICATION_CHANNEL_ID = "todo_channel_id";
        // Notification channels exist only from API 26, so older devices skip this; the null check
        // means the channel is created once and reused afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                String channelName = "To do list channel name";
                NotificationChannel notificationChannel = new NotificationChannel
                                                        (NOTIFICATION_CHANNEL_ID, channelName,
                                                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        builder.setOngoing(true);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.updating_reminders));
        builder.setSmallIcon(R.drawable.ic_notification_white);
        Notification notification = builder.build();
        // On API 26 and up the receivers start this with startForegroundService, which requires
        // the service to call startForeground soon after starting, so this comes before the alarm
        // work.
        startForeground (133, notification);

        // -1 marks a missing extra; both receivers here start the service without one, so for them
        // only the general passes below run.
        long taskId = intent.getLongExtra("taskId", -1);
        if (taskId != -1) {
            alarmController.scheduleNextAlarm(taskId);
        }
        alarmController.setAllTasksInCorrectDateRange();
        alarmController.updateOutdatedTasks();
        MyAlarmController.scheduleDailyUpdate(this);
    }

    @Override
    public void onDestroy() {
        // Runs once, when the last queued intent is handled. Releases the wake lock that the
        // receivers take before starting this service.
        super.onDestroy();
        stopForeground(true);
        alarmController.closeResources();
        MyWakeLock.lockOff();
    }

}
