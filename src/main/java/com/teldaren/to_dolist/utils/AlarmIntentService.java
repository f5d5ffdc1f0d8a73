package com.teldaren.to_dolist.utils;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.teldaren.to_dolist.R;

/**
 * Runs when an alarm fires: shows the foreground notification for the task, then schedules its
 * next repetition and refreshes the alarms for the coming day.
 */
public class AlarmIntentService extends IntentService {

    public MyAlarmController alarmController;




    public AlarmIntentService(){
        //required for IntentService
        //gets called in AlarmReceiver.
        super("AlarmIntentService");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        alarmController = new MyAlarmController(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        alarmController.closeResources();
        MyWakeLock.lockOff();
    }


    @Override
    public void onHandleIntent(Intent intent) {

        // Takes a non-reference-counted wake lock so the work below can finish with the screen
        // off; onDestroy releases it.
        MyWakeLock.lockOn(this, false);


        // -1 means the intent carried no task id.
        long taskId = intent.getLongExtra("taskId", -1);


        SQLiteOpenHelper myDBHelper = new MyDBHelper(this);
        SQLiteDatabase db = myDBHelper.getWritableDatabase();


        Cursor cursor = db.rawQuery("SELECT NAME FROM TASK WHERE _id = ?;",
                new String[] {Long.toString(taskId)});


        if (cursor != null && cursor.moveToFirst()){

            // Must run promptly after startForegroundService on O and later, or the system stops
            // the app; without the task row the else branch below calls it.
            startForeground(8808,
                    (new NotificationHelper(this))
                            .createNotification(taskId, cursor.getString(0)));

            cursor.close();
            db.close();

            //schedule next reminder/repetition!
            if (taskId != -1) {
                alarmController.scheduleNextAlarm(taskId);
            }



            // Runs after the task's own cursor and database are closed; the controller holds its
            // own connection, opened in onCreate.
            alarmController.setAllTasksInCorrectDateRange();
            alarmController.updateOutdatedTasks();
            MyAlarmController.scheduleDailyUpdate(this);


        }
        else {
            // The task is gone, but startForegroundService still needs its startForeground call:
            // a plain notification on the channel of TaskIntentService, taken down in onDestroy.
            NotificationManagerCompat.from(this).createNotificationChannel(
                    new NotificationChannelCompat.Builder("todo_channel_id",
                            NotificationManagerCompat.IMPORTANCE_DEFAULT)
                            .setName("To do list channel name").build());
            startForeground(8808, new NotificationCompat.Builder(this, "todo_channel_id")
                    .setSmallIcon(R.drawable.ic_notification_white)
                    .setContentTitle(getString(R.string.app_name)).build());
            if (cursor != null) cursor.close();
            db.close();
        }




    }





}
