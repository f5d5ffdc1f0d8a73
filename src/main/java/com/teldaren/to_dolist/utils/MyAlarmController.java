/*
 * Turns rows of the TASK table into AlarmManager broadcasts to AlarmReceiver and rolls repeating
 * tasks forward. An instance owns a writable database and one shared cursor field, which
 * scheduleNextAlarm, scheduleAlarm and setAllTasksInCorrectDateRange each close and replace;
 * closeResources ends both and must come last. Every TASK query here also requires FOLDER_ID > 2.
 * Alarms are armed only for times inside the next day. The static scheduleDailyUpdate arms a
 * single broadcast to UpdateReceiver at the next 14:00.
 */
package com.teldaren.to_dolist.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import com.teldaren.to_dolist.TaskActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MyAlarmController{

    public Context context;
    /**
     * Opened in the constructor, which creates the tables through MyDBHelper on first use, and
     * closed only by closeResources.
     */
    public SQLiteDatabase database;
    /**
     * A caller must not keep iterating this across another query method, because each one closes
     * it first.
     */
    public Cursor cursor;

    /**
     * These build the DUE_DATE and DUE_TIME text in scheduleNextAlarm in the device's default time
     * zone, e.g. a time of 9:05 in the evening becomes 21:05.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    public MyAlarmController(Context context){
        this.context = context;
        this.database = (new MyDBHelper(context)).getWritableDatabase();
        this.cursor = null;
    }

    /**
     * Rebuilds a PendingIntent that matches the one setAlarm registered: the same receiver class
     * and request code (int) taskId, since extras play no part in matching. Flag 0 returns the
     * existing one or makes one, and both it and the AlarmManager entry are cancelled.
     */
    public static void clearAlarm(Context context, long taskId){

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("taskId", taskId);


        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                (int) taskId, intent, 0);

        pendingIntent.cancel();

        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }




    }

    /**
     * The fixed request code -42 with FLAG_UPDATE_CURRENT means each call replaces the same
     * pending broadcast instead of adding another.
     */
    public static void scheduleDailyUpdate(Context context){

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, UpdateReceiver.class);


        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                -42, intent, PendingIntent.FLAG_UPDATE_CURRENT);



        Calendar calendarEvent = Calendar.getInstance();
        Calendar calendarNow = Calendar.getInstance();
        calendarEvent.set(Calendar.HOUR_OF_DAY, 14);
        calendarEvent.set(Calendar.MINUTE, 0);
        calendarEvent.set(Calendar.SECOND, 0);
        calendarEvent.set(Calendar.MILLISECOND, 0);
        // Called at 15:30, it fires tomorrow at 14:00; called at 09:00, it fires today. At exactly
        // 14:00:00.000 now is not after the event, so it stays today.
        if (calendarNow.after(calendarEvent)){
            calendarEvent.add(Calendar.DAY_OF_MONTH, 1);
        }


        if (alarmManager != null){

            // setExactAndAllowWhileIdle also fires in Doze. Like setExact and set, it arms one
            // shot, so each further day needs another call, which AlarmIntentService makes on
            // every run.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                        calendarEvent.getTimeInMillis(), pendingIntent);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                        calendarEvent.getTimeInMillis(), pendingIntent);
            }
            else{
                alarmManager.set(AlarmManager.RTC_WAKEUP,
                        calendarEvent.getTimeInMillis(), pendingIntent);
            }
        }

    }


    /**
     * Returns quietly when no row matches. If REPEAT_PERIOD is -1, it only sets REMIND_OPTION to
     * -1. Otherwise it steps the stored instance time until it is not before now, writes the
     * result as a new task, and sets the old row's REMIND_OPTION and REPEAT_PERIOD to -1.
     */
    public void scheduleNextAlarm(long taskId){

        //first of all, check if there is a for the present
        //date corrected task.

        if (cursor != null) cursor.close();
        cursor = database.rawQuery("SELECT * FROM TASK WHERE _id = ? " +
                        "AND FOLDER_ID > ?;",
                new String[] {Long.toString(taskId), Integer.toString(2)});



        if (!cursor.moveToFirst())return;

        // Getters here rely on TASK column order: 6 REMIND_OPTION, 7 REPEAT_PERIOD, 9 SECONDS
        // (epoch seconds).
        long repetition = cursor.getLong(7);

        //check repetition.
        if (repetition == -1){
            //clear the reminder in DB.

            ContentValues contentValues = new ContentValues();
            contentValues.put("REMIND_OPTION", -1L);
            database.update("TASK", contentValues, "_id = ?",
                    new String[]{Long.toString(taskId)});

            return;
        }


        long initialDate = cursor.getLong(9) * 1000L;

        // weekDay is read from the instance date on every pass of the loop, so cases 5, 6 and the
        // weekday set jump from the day that the instance falls on.
        Calendar calNow = Calendar.getInstance();
        int weekDay;
        Calendar calNewInstance = Calendar.getInstance();
        calNewInstance.setTimeInMillis(initialDate);

        //keep adding the repeat period until the new instance is no longer in the past.
        while (true) {
            weekDay = calNewInstance.get(Calendar.DAY_OF_WEEK);

            // Values above Integer.MAX_VALUE are clamped so the int cast cannot wrap. Those
            // values, like any code without a case, reach default, which reads the full long
            // repetition.
            switch((int) Math.min(repetition, Integer.MAX_VALUE)){

                case 0: calNewInstance.add(Calendar.MINUTE, 30);
                    break;
                case 1: calNewInstance.add(Calendar.HOUR_OF_DAY, 1);
                    break;
                case 2: calNewInstance.add(Calendar.HOUR_OF_DAY, 2);
                    break;
                case 3: calNewInstance.add(Calendar.HOUR_OF_DAY, 3);
                    break;
                case 4: calNewInstance.add(Calendar.DAY_OF_MONTH, 1);
                    break;
                // This keeps to weekdays. Friday (6) jumps 9-6 = 3 days to Monday, Saturday (7)
                // jumps 2 days to Monday, and Sunday through Thursday move one day.
                case 5:
                    if (weekDay > 5){

                        int daysAhead = (9 - weekDay);
                        calNewInstance.add(Calendar.DAY_OF_MONTH, daysAhead);
                    }
                    else {calNewInstance.add(Calendar.DAY_OF_MONTH, 1);}
                    break;
                // This keeps to weekends. Sunday (1) through Thursday (5) jump 7-weekDay days to
                // Saturday, e.g. Monday (2) moves 5; Friday and Saturday move one day.
                case 6:
                    if (weekDay < 6)
                    {
                        int daysAhead = (7 - weekDay);
                        calNewInstance.add(Calendar.DAY_OF_MONTH, daysAhead);
                    }
                    else {calNewInstance.add(Calendar.DAY_OF_MONTH, 1);}
                    break;
                case 7:
                    calNewInstance.add(Calendar.DAY_OF_MONTH, 7);
                    break;
                case 8:
                    calNewInstance.add(Calendar.MONTH, 1);
                    break;
                case 9:
                    calNewInstance.add(Calendar.YEAR, 1);
                    break;
                case 13:
                    calNewInstance.add(Calendar.MONTH, 2);
                    break;
                case 10:
                    calNewInstance.add(Calendar.DAY_OF_MONTH, 14);
                    break;
                case 11:
                    calNewInstance.add(Calendar.DAY_OF_MONTH, 21);
                    break;
                case 12:
                    calNewInstance.add(Calendar.DAY_OF_MONTH, 28);
                    break;
                case 14:
                    calNewInstance.add(Calendar.MONTH, 3);
                    break;
                case 15:
                    calNewInstance.add(Calendar.MONTH, 4);
                    break;
                case 16:
                    calNewInstance.add(Calendar.MONTH, 5);
                    break;
                case 17:
                    calNewInstance.add(Calendar.MONTH, 6);
                    break;
                case 18:
                    calNewInstance.add(Calendar.MONTH, 7);
                    break;
                case 19:
                    calNewInstance.add(Calendar.MONTH, 8);
                    break;
                case 20:
                    calNewInstance.add(Calendar.MONTH, 9);
                    break;
                case 21:
                    calNewInstance.add(Calendar.MONTH, 10);
                    break;
                case 22:
                    calNewInstance.add(Calendar.MONTH, 11);
                    break;
                default:
                    // A multiple of 1000 is a period in milliseconds, split into weeks, days,
                    // hours and whole minutes, with leftover seconds dropped. For example 90000000
                    // is 86400000 plus 3600000, so it adds one day and one hour.
                    if (repetition >= 90 && repetition % 1000 == 0){

                        long toAdd = repetition;

                        long weeks = toAdd / (1000 * 60 * 60 * 24 * 7);
                        toAdd %= (1000 * 60 * 60 * 24 * 7);
                        long days = toAdd / (1000 * 60 * 60 * 24);
                        toAdd %= (1000 * 60 * 60 * 24);
                        long hours = toAdd / (1000 * 60 * 60);
                        toAdd %= (1000 * 60 * 60);
                        long minutes = (toAdd) / (1000 * 60);

                        if (weeks > 0){calNewInstance.add(Calendar.DAY_OF_MONTH, (int) (weeks * 7));}
                        if (days > 0){calNewInstance.add(Calendar.DAY_OF_MONTH, (int) days);}
                        if (hours > 0){calNewInstance.add(Calendar.HOUR_OF_DAY, (int) hours);}
                        if (minutes > 0){calNewInstance.add(Calendar.MINUTE, (int) minutes);}





                    }
                    else if (repetition >= 90){

                        char[] repBreakdownFinal = Long.toString(repetition).toCharArray();
                        ArrayList<Integer> weekDaysYouLookFor = new ArrayList<>();

                        for (int i = 0; i < repBreakdownFinal.length; i++){
                            int toCheck = Character.getNumericValue(repBreakdownFinal[i]);
                            if (toCheck >= 0 && toCheck < 7) {
                                weekDaysYouLookFor.add(toCheck + 1);
                            }
                        }


                        boolean earlierToday = false;
                        int soonestMatchTomorrow = 7;
                        int soonestMatchThisWeek = 7;

                        for (int i = 0; i < weekDaysYouLookFor.size(); i++){
                            int currentMatch = weekDaysYouLookFor.get(i);

                            // This looks for the smallest chosen day after the instance's day. If
                            // there is none, it takes the smallest chosen day up to that day,
                            // which falls the week after.
                            if (currentMatch > weekDay && currentMatch <= soonestMatchTomorrow){
                                earlierToday = true;
                                soonestMatchTomorrow = currentMatch;
                            }
                            else if (!earlierToday && currentMatch <= weekDay
                                    && currentMatch <= soonestMatchThisWeek){
                                soonestMatchThisWeek = currentMatch;
                            }
                        }

                        //we didn't find any week day to match in the present week.
                        if (!earlierToday) {
                            // For example, the instance falls on Friday (6) and only Monday (2)
                            // is chosen: 7-6+2 = 3 days ahead.
                            calNewInstance.add(Calendar.DAY_OF_MONTH,
                                    (7 - weekDay + soonestMatchThisWeek));
                        }
                        else {
                            // With 135 and the instance on Wednesday (4), the smallest later day
                            // is Friday (6), so it moves 6-4 = 2 days.
                            calNewInstance.add(Calendar.DAY_OF_MONTH,
                                    (soonestMatchTomorrow - weekDay));
                        }


                    }


                break;

            }


            Log.d("AlarmContr", "nextTime result = " +
                    calNewInstance.getTime().toString());


            // calNow was taken before the loop. An instance exactly at that moment counts as
            // current.
            if (!calNewInstance.before(calNow)) {

                long newInstanceMillis = calNewInstance.getTimeInMillis();

                // When REMIND_OPTION is below -1, the stored due date and time move by minus that
                // value: -30 sets them 30 minutes after the instance, while SECONDS keeps the
                // instance itself.
                Calendar reminderWhenNew = (Calendar) calNewInstance.clone();
                int minBeforeRem = cursor.getInt(6);
                if (minBeforeRem < -1){reminderWhenNew.add(Calendar.MINUTE, -minBeforeRem);}

                String newDate = dateFormat.format(reminderWhenNew.getTime());
                String newTime = timeFormat.format(reminderWhenNew.getTime());



                ContentValues contentValues = new ContentValues();


                // The new row copies the old one except DUE_DATE, DUE_TIME and SECONDS, and it
                // gets a fresh _id.
                contentValues.put("NAME", cursor.getString(1));
                contentValues.put("FOLDER_ID", cursor.getInt(2));
                contentValues.put("PRIORITY", cursor.getInt(3));
                contentValues.put("DUE_DATE", newDate);
                contentValues.put("DUE_TIME", newTime);
                contentValues.put("REMIND_OPTION", cursor.getInt(6));
                contentValues.put("REPEAT_PERIOD", cursor.getLong(7));
                contentValues.put("COMMENT", cursor.getString(8));
                contentValues.put("SECONDS", newInstanceMillis / 1000L);




                // insert returns the new _id, which the copied subtasks point to, or -1 on
                // failure.
                long taskAdded = database.insert("TASK", null, contentValues);


                //copy the subtasks to the new task

                Cursor cursorSubtaskNew = database.rawQuery("SELECT * FROM SUBTASK WHERE TASK_ID = ?",
                        new String[] {Long.toString(taskId)});




                // Each subtask is copied by position (SUBTASK columns 1, 2, 4) onto the new task;
                // the originals stay on the old one.
                if (cursorSubtaskNew.moveToFirst()){

                    for (int i = 0; i < cursorSubtaskNew.getCount(); i++){


                        contentValues.clear();

                        contentValues.put("NAME", cursorSubtaskNew.getString(1));
                        contentValues.put("FOLDER_ID", cursorSubtaskNew.getLong(2));
                        contentValues.put("TASK_ID", taskAdded);
                        contentValues.put("STATE", cursorSubtaskNew.getInt(4));


                        database.insert("SUBTASK", null, contentValues);


                        cursorSubtaskNew.moveToNext();
                    }




                }
                cursorSubtaskNew.close();



                // With REPEAT_PERIOD -1, updateOutdatedTasks no longer rolls this row again. With
                // REMIND_OPTION -1, scheduleAlarm and setAllTasksInCorrectDateRange skip it.
                contentValues.clear();
                contentValues.put("REMIND_OPTION", -1L);
                contentValues.put("REPEAT_PERIOD", -1L);

                database.update("TASK", contentValues, "_id = ?",
                        new String[]{Long.toString(taskId)});


                // Later instances get no alarm here; they need scheduleAlarm or
                // setAllTasksInCorrectDateRange once they fall inside the window.
                if (isWithinNextDay(newInstanceMillis)){

                    setAlarm(taskAdded, newInstanceMillis);

                    Log.d("Alarmcontr bravo", "alarm set to " + newInstanceMillis);

                }

                return;
            }

        }

    }


    /**
     * True only strictly after now and strictly before the same clock time tomorrow. Adding a
     * calendar day makes the window 23 or 25 hours across a daylight-saving change.
     */
    public final boolean isWithinNextDay(long alarmTimeInMilliseconds) {

        Calendar nowCal = Calendar.getInstance();
        Calendar calendarPlus1 = Calendar.getInstance();
        calendarPlus1.add(Calendar.DAY_OF_MONTH, 1);

        long nowInMilliseconds = nowCal.getTimeInMillis();
        long plus1InMilliseconds = calendarPlus1.getTimeInMillis();

        return alarmTimeInMilliseconds < plus1InMilliseconds
                && alarmTimeInMilliseconds > nowInMilliseconds;

    }






    /**
     * The request code is the task id cast to int, and FLAG_UPDATE_CURRENT refreshes the extras,
     * so a second call for the same task replaces its alarm and clearAlarm can match it. From
     * Lollipop on, it is an alarm clock whose show intent opens TaskActivity for the task; before
     * that, an exact or plain RTC wakeup alarm is used.
     */
    public final void setAlarm(long taskId, long futureTimeInMilliseconds) {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);


        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("taskId", taskId);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                (int) taskId, intent,  PendingIntent.FLAG_UPDATE_CURRENT);

        if (alarmManager == null)return;







        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Intent tappedIntent = new Intent(context, TaskActivity.class);
            tappedIntent.putExtra("taskId", taskId);

            PendingIntent pendingTappedIntent = PendingIntent.getActivity(context,
                    (int) taskId, tappedIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(futureTimeInMilliseconds,
                    pendingTappedIntent), pendingIntent);

        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, futureTimeInMilliseconds, pendingIntent);
        }
        else{
            alarmManager.set(AlarmManager.RTC_WAKEUP, futureTimeInMilliseconds, pendingIntent);
        }






    }



    /**
     * After this, any query on this instance fails, because the database is closed.
     */
    public void closeResources(){
        if (cursor != null) {
            cursor.close();
        }
        database.close();
    }

    /**
     * It does nothing unless the task has a reminder, a SECONDS other than -1 and a time inside
     * the next day.
     */
    public void scheduleAlarm(long taskId){
        if (cursor != null) cursor.close();
        cursor = database.rawQuery("SELECT * FROM TASK WHERE _id = ? " +
                        "AND FOLDER_ID > ? AND REMIND_OPTION != ?;",
                new String[] {Long.toString(taskId),
                        Integer.toString(2), Integer.toString(-1)});



        if (cursor.moveToFirst()) {

            long date = cursor.getLong(9);

            if (date != -1){

                long dateFinal = date * 1000L;

                if (isWithinNextDay(dateFinal)) {
                    setAlarm(taskId, dateFinal);
                }

            }

        }

    }

    /**
     * This arms each reminder task whose SECONDS is strictly between now and the same time
     * tomorrow. Because setAlarm keys alarms by task id, repeat calls re-arm rather than
     * duplicate.
     */
    public void setAllTasksInCorrectDateRange(){


        //we will be scheduling the next alarms.


        //current time and current time + 1 day, in seconds.

        Calendar now = Calendar.getInstance();

        long nowSeconds = now.getTimeInMillis() / 1000L;

        now.add(Calendar.DAY_OF_MONTH, 1);

        long tomorrowSeconds = now.getTimeInMillis() / 1000L;


        if (cursor != null) cursor.close();
        cursor = database.rawQuery("SELECT _id, SECONDS FROM TASK " +
                "WHERE REMIND_OPTION != ? AND SECONDS > ? AND SECONDS < ? " +
                "AND FOLDER_ID > ?;", new String[] {Integer.toString(-1),
                Long.toString(nowSeconds), Long.toString(tomorrowSeconds),
                Integer.toString(2)});

        if (cursor.moveToFirst()) {

            do {

                setAlarm(cursor.getLong(0), cursor.getLong(1) * 1000L);

            } while (cursor.moveToNext());


        }


    }


    /**
     * It rolls forward every repeating task whose SECONDS is at or before now.
     */
    public void updateOutdatedTasks(){

        long now = System.currentTimeMillis() / 1000L;

        // This is a local cursor, because each scheduleNextAlarm call closes and replaces the
        // shared field.
        Cursor outdatedCursor = database.rawQuery("SELECT _id FROM TASK WHERE " +
                        "REPEAT_PERIOD != ? AND SECONDS <= ? AND " +
                        "FOLDER_ID > ?;",
                new String[] {Integer.toString(-1), Long.toString(now), Integer.toString(2)});


        if (outdatedCursor.moveToFirst()){

            do {

                scheduleNextAlarm(outdatedCursor.getLong(0));

            } while (outdatedCursor.moveToNext());

        }

        outdatedCursor.close();

    }


}
