/*
 * Builds and posts a high-priority alarm notification for one task, whose tap and full-screen
 * intents open AlarmActivity with the task id. createNotification reads the vibration preference
 * and creates the notification channel on Android O and later if it is missing. It then configures
 * the builder, stores it in notificationBuilder and posts the result with the app name as tag and
 * the task id as id. The constructor only stores the context; each createNotification call fills
 * the manager and builder fields.
 */
package com.teldaren.to_dolist.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.teldaren.to_dolist.AlarmActivity;
import com.teldaren.to_dolist.R;

public class NotificationHelper
{
    public NotificationCompat.Builder notificationBuilder;
    public NotificationManager notificationManager;
    public Context             context;

    /**
     * Returns the built notification even when no NotificationManager is available, in which case
     * it is built but never posted.
     */
    public Notification createNotification(long taskId, String notificationText)
    {
        //Display the notification
        Intent taskIntent = new Intent(context, AlarmActivity.class);
        // NEW_TASK allows starting the activity from a non-activity context; together with
        // MULTIPLE_TASK the alarm screen opens as its own task, and EXCLUDE_FROM_RECENTS keeps
        // that task out of the recents list.
        taskIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        taskIntent.putExtra("taskId", taskId);
        // The task id doubles as request code, so each task gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same code.
        PendingIntent taskPendingIntent = PendingIntent.getActivity(context, (int) taskId, taskIntent,
                                                                    PendingIntent.FLAG_UPDATE_CURRENT);

        // Get a notification manager
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean vibrateRing = sharedPreferences.getBoolean(context.getString(R.string.ring_vibration_pref_key), false);

        String channelId = NOTIFICATION_CHANNEL_ID;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a Notification channel
            if (notificationManager != null) {
                // The channel is created only when absent, so the light, vibration and sound
                // settings below apply only on first creation; later changes here do not reach an
                // existing channel.
                if (notificationManager.getNotificationChannel(channelId) == null) {
                    CharSequence name = context.getResources().getString(R.string.notifications_channel_name);
                    NotificationChannel mChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
                    mChannel.enableLights(true);
                    mChannel.setLightColor(Color.RED);
                    mChannel.shouldShowLights();
                    mChannel.enableVibration(true);
                    AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                                                                   .setUsage(AudioAttributes.USAGE_ALARM).build();
                    // Alternates off and on durations in milliseconds, starting with a 100 ms
                    // pause.
                    mChannel.setVibrationPattern(new long[]{100, 200, 300, 300, 400, 200, 300});
                    mChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
                    mChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    notificationManager.createNotificationChannel(mChannel);
                }
            }
        }

        // Create a Notification builder
        notificationBuilder = new NotificationCompat.Builder(context, channelId);

        Resources resources = context.getResources();

        notificationBuilder.setSmallIcon(R.drawable.ic_notification_white);
        notificationBuilder.setColor(Color.parseColor("#1E7EB2"));
        notificationBuilder.setContentTitle(notificationText);
        notificationBuilder.setContentInfo(context.getString(R.string.app_name));
        notificationBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE);
        // With auto-cancel off, tapping the notification leaves it in the shade.
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_ALARM);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // lights: green, 300 ms on, 100 ms off
        notificationBuilder.setLights(Color.GREEN, 300, 100);
        notificationBuilder.setGroup(resources.getString(R.string.app_name));
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle());
        // both intents open the task's alarm screen
        notificationBuilder.setContentIntent(taskPendingIntent);
        // Passing true marks the intent as high priority, so the alarm screen can open directly
        // instead of only showing a heads-up notification.
        notificationBuilder.setFullScreenIntent(taskPendingIntent, true);

        // The preference defaults to false; on Android O and later the channel's own vibration
        // setting applies instead of this builder value.
        if (vibrateRing)
            notificationBuilder.setVibrate(new long[]{100, 200, 300, 300, 400, 200, 300});

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationBuilder.setPriority(NotificationManager.IMPORTANCE_HIGH);
        else {
            // Before Android O there is no channel sound, so the default notification tone is also
            // played directly; a failure is only logged and the notification is still built.
            try {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(context, notification);
                r.play();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_ALARM);
        }

        Notification notification = notificationBuilder.build();

        // The tag and int id together identify the notification, so posting again for the same
        // task replaces the earlier one.
        if (notificationManager != null)
            notificationManager.notify(context.getResources().getString(R.string.app_name), (int) taskId, notification);

        return notification;
    }

    public static final String NOTIFICATION_CHANNEL_ID = "To-do List notification channel";

    public NotificationHelper(Context context)
    {
        this.context = context;
    }
}
