/*
 * Robolectric tests for the reminder pipeline. Each test writes TASK and SUBTASK rows straight
 * into the app database, then calls MyAlarmController, the receivers or the services by hand, and
 * reads the results back from the shadow AlarmManager, the shadow NotificationManager and the TASK
 * table. The helpers share one lazily opened database field, and tearDown closes it after each
 * test. All times come from Calendar in the default time zone, so day and month shifts follow
 * local wall-clock rules. Base times are cut to whole seconds because the SECONDS column keeps
 * seconds only.
 */
package com.teldaren.to_dolist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.teldaren.to_dolist.utils.AlarmIntentService;
import com.teldaren.to_dolist.utils.AlarmReceiver;
import com.teldaren.to_dolist.utils.MyAlarmController;
import com.teldaren.to_dolist.utils.MyDBHelper;
import com.teldaren.to_dolist.utils.MyWakeLock;
import com.teldaren.to_dolist.utils.TaskIntentService;
import com.teldaren.to_dolist.utils.UpdateReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Reminders: scheduling, the alarm firing and the background updates. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /**
     * Both formats use the default time zone, the same as Calendar.getInstance, so the DUE_DATE
     * and DUE_TIME strings written and compared here match the Calendar arithmetic.
     */
    private static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm");

    /**
     * The shadow of this AlarmManager records every alarm that is set, so tests can inspect
     * scheduled alarms without waiting for them to fire.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    private SQLiteDatabase database;

    @After
    public void tearDown() {
        // wakeLock is a static field, so clearing it stops a lock taken by a service in one test
        // from being seen by the next.
        MyWakeLock.wakeLock = null;
        // database stays null in tests that never call db().
        if (database != null) database.close();
    }

    // A task saved in the task screen with a reminder 10 minutes ahead gets an alarm clock;
    // one two days ahead does not.
    @Test
    public void savingTaskSetsAlarmClockOnlyWithinADay() {
        // The first reminder is 10 minutes ahead, inside the one-day window; the second is two
        // days ahead and outside it, so exactly one alarm is expected.
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 10);
        saveInTaskScreen("Call Ann", soon);
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 2);
        saveInTaskScreen("Call Bob", later);

        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, alarms.size());
        // The task screen takes only hour and minute (onTimeSet passes 0 seconds), so the expected
        // trigger drops seconds and millis, e.g. 10:42:37.512 becomes 10:42:00.000.
        soon.set(Calendar.SECOND, 0);
        soon.set(Calendar.MILLISECOND, 0);
        assertEquals(soon.getTimeInMillis(), alarms.get(0).getAlarmClockInfo().getTriggerTime());
        // getSavedIntent reads the Intent wrapped in the alarm's PendingIntent; it must target
        // AlarmReceiver and carry the saved row's id as taskId.
        Intent fired = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals(idOf("Call Ann"), fired.getLongExtra("taskId", -1));
    }

    // The receiver starts the service, which posts the full-screen notification, makes the
    // next instance of a daily task and schedules the daily update.
    @Test
    public void firedAlarmNotifiesAndMakesNextInstance() {
        // Now minus 60 s, cut to whole seconds: 1,000,123,456 ms gives 1,000,123 s, then 1,000,063
        // s, then 1,000,063,000 ms. The time is in the past and matches what SECONDS stores
        // exactly.
        long base = (System.currentTimeMillis() / 1000L - 60) * 1000L;
        long id = insertTask("Water plants", 3, 0, 4, base);
        insertSubtask(id, "Fetch can", 0);

        // The receiver is called directly rather than through a broadcast. The service it starts
        // is captured by the shadow application and then run synchronously with onHandleIntent.
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class).putExtra("taskId", id));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlarmIntentService.class.getName(), started.getComponent().getClassName());
        AlarmIntentService service = Robolectric.buildService(AlarmIntentService.class, started).create().get();
        service.onHandleIntent(started);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the app name as tag and the task id cast to int as id.
        Notification n = shadowOf(nm).getNotification(app.getString(R.string.app_name), (int) id);
        assertEquals("Water plants", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent screen = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(AlarmActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(id, screen.getLongExtra("taskId", -1));

        // The new instance is expected one calendar day after base, at the same local clock time.
        Calendar next = at(base);
        next.add(Calendar.DAY_OF_MONTH, 1);
        // The new instance is the only TASK row with another id; moveToFirst fails the test if no
        // such row was made. Its subtasks must be copied over.
        try (Cursor c = db().rawQuery("SELECT _id, DUE_DATE, SECONDS, REPEAT_PERIOD FROM TASK WHERE _id != ?",
                new String[]{Long.toString(id)})) {
            assertTrue(c.moveToFirst());
            assertEquals(DATE.format(next.getTime()), c.getString(1));
            assertEquals(next.getTimeInMillis() / 1000L, c.getLong(2));
            assertEquals(4, c.getInt(3));
            assertEquals("Fetch can", subtaskNames(c.getLong(0)));
        }
        // Both fields of the fired row are joined in one string, so a single query checks that
        // reminder and repeat were both reset to -1.
        assertEquals("-1/-1", stringQuery("SELECT REMIND_OPTION || '/' || REPEAT_PERIOD FROM TASK WHERE _id = " + id));
        // Handling the alarm also leaves an alarm aimed at UpdateReceiver.
        assertNotNull(alarmFor(UpdateReceiver.class.getName()));

        // An alarm for a deleted task still takes the service to the foreground.
        AlarmIntentService gone = Robolectric.buildService(AlarmIntentService.class).create().get();
        // id + 99 matches no row, yet the service must still reach the foreground.
        gone.onHandleIntent(new Intent(app, AlarmIntentService.class).putExtra("taskId", id + 99));
        assertNotNull(shadowOf(gone).getLastForegroundNotification());
    }

    // The three receivers start TaskIntentService, which shows its ongoing notification,
    // arms the alarms due within a day and schedules the next daily update at 14:00.
    @Test
    public void backgroundUpdateStartsServiceThatReschedules() {
        // One direct receiver call plus three broadcasts. The broadcasts are delivered only once
        // the main looper is idled, so four service starts are expected in total.
        new UpdateReceiver().onReceive(app, new Intent(app, UpdateReceiver.class));
        // The manifest routes these broadcasts to TimeChangedReceiver and AutoStartUp.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 4; i++) {
            Intent started = shadowOf(app).getNextStartedService();
            assertNotNull("start " + i, started);
            assertEquals(TaskIntentService.class.getName(), started.getComponent().getClassName());
        }
        // A null here proves no receiver started a fifth service.
        assertNull(shadowOf(app).getNextStartedService());

        long now = System.currentTimeMillis();
        // Two hours ahead in whole seconds, inside the one-day window. The task two days ahead is
        // outside it.
        long soonSeconds = now / 1000L + 2 * 3600;
        long soonId = insertTask("Soon", 3, 0, -1, soonSeconds * 1000L);
        Calendar farAway = Calendar.getInstance();
        farAway.add(Calendar.DAY_OF_MONTH, 2);
        insertTask("Far", 3, 0, -1, farAway.getTimeInMillis());

        ServiceController<TaskIntentService> controller = Robolectric.buildService(TaskIntentService.class).create();
        TaskIntentService service = controller.get();
        // Both calls go to one instance, and destroy then ends it, as for an IntentService that
        // drains its queue.
        service.onHandleIntent(new Intent(app, TaskIntentService.class));
        // a second queued intent is handled by the same service before it stops
        service.onHandleIntent(new Intent(app, TaskIntentService.class));
        controller.destroy();

        // Its ongoing notification went up with startForeground(133) and came down when it ended.
        assertEquals(133, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("todo_channel_id"));
        // The update alarm is scheduled alongside the task alarms, so only alarms aimed at
        // AlarmReceiver are kept.
        List<ScheduledAlarm> taskAlarms = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf(alarmManager).getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(AlarmReceiver.class.getName())) {
                taskAlarms.add(a);
            }
        }
        assertEquals(1, taskAlarms.size());
        assertEquals(soonId, shadowOf(taskAlarms.get(0).operation).getSavedIntent().getLongExtra("taskId", -1));
        // The trigger equals SECONDS times 1000 exactly, so no rounding happens between the row
        // and the alarm.
        assertEquals(soonSeconds * 1000L, taskAlarms.get(0).getTriggerAtMs());

        // The update fires at 14:00:00, after now and no later than one day after now.
        Calendar update = at(alarmFor(UpdateReceiver.class.getName()).getTriggerAtMs());
        // Formatted in the default zone, so the alarm sits at 14:00 local time.
        assertEquals("14:00:00.000", new SimpleDateFormat("HH:mm:ss.SSS").format(update.getTime()));
        assertTrue(update.getTimeInMillis() > now);
        // One day earlier falls at or before now, which proves the alarm is the nearest 14:00
        // still in the future.
        update.add(Calendar.DAY_OF_MONTH, -1);
        assertTrue(update.getTimeInMillis() <= now);
    }

    // Preset periods, a period in milliseconds, and the catch-up loop for an instance days old.
    @Test
    public void nextInstanceOfPresetAndMillisecondPeriods() {
        long base = (System.currentTimeMillis() / 1000L - 60) * 1000L;
        // Each preset code maps to a calendar shift: 0 is 30 minutes, 4 one day, 7 seven days, 8
        // one month, 13 two months.
        assertEquals(shifted(base, Calendar.MINUTE, 30), nextInstance(0, base));
        assertEquals(shifted(base, Calendar.DAY_OF_MONTH, 1), nextInstance(4, base));
        assertEquals(shifted(base, Calendar.DAY_OF_MONTH, 7), nextInstance(7, base));
        assertEquals(shifted(base, Calendar.MONTH, 1), nextInstance(8, base));
        assertEquals(shifted(base, Calendar.MONTH, 2), nextInstance(13, base));
        // 93600000 ms = 1 day 2 h
        assertEquals(shifted(shifted(base, Calendar.DAY_OF_MONTH, 1), Calendar.HOUR_OF_DAY, 2),
                nextInstance(93600000, base));
        // daily, last due 3 days ago: steps on to the first instance not in the past
        assertEquals(shifted(base, Calendar.DAY_OF_MONTH, 1),
                nextInstance(4, shifted(base, Calendar.DAY_OF_MONTH, -3)));
    }

    // A custom period past 2^31 ms (50 days) is read whole, and the new row keeps it.
    @Test
    public void nextInstanceOfLongCustomPeriod() {
        long base = (System.currentTimeMillis() / 1000L - 60) * 1000L;
        // 50 × 86,400,000 = 4,320,000,000 ms, above Integer.MAX_VALUE (2,147,483,647), so an int
        // read would wrap.
        long fiftyDays = 50L * 24 * 3600_000;
        assertEquals(shifted(base, Calendar.DAY_OF_MONTH, 50), nextInstance(fiftyDays, base));
        // The new row is the one whose SECONDS is past base, since the original row holds exactly
        // base / 1000.
        assertEquals(Long.toString(fiftyDays), stringQuery("SELECT REPEAT_PERIOD FROM TASK WHERE SECONDS > " + base / 1000L));
    }

    // Weekdays (5), weekends (6) and custom week codes jump from the instance's day of the week.
    @Test
    public void nextInstanceOfWeekdaysWeekendsAndCustomWeek() {
        long base = (System.currentTimeMillis() / 1000L - 60) * 1000L;
        // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday).
        int weekDay = at(base).get(Calendar.DAY_OF_WEEK);
        // Weekdays: on Friday (6) 9 - 6 = 3 days to Monday, on Saturday (7) 2 days, any other day
        // 1. Weekends: Monday (2) gives 7 - 2 = 5 days to Saturday, Friday or Saturday gives 1.
        assertEquals(shifted(base, Calendar.DAY_OF_MONTH, weekDay > 5 ? 9 - weekDay : 1), nextInstance(5, base));
        assertEquals(shifted(base, Calendar.DAY_OF_MONTH, weekDay < 6 ? 7 - weekDay : 1), nextInstance(6, base));
        // 9135: Monday, Wednesday, Friday (index d is DAY_OF_WEEK d+1): the soonest one after today
        int days = 7;
        // Days ahead to each chosen day, wrapped mod 7, with 0 counted as a full week. On a
        // Wednesday (4) Monday is 5, Wednesday 7 and Friday 2, so the expected gap is 2.
        for (int dow : new int[]{2, 4, 6}) {
            int ahead = (dow - weekDay + 7) % 7;
            days = Math.min(days, ahead == 0 ? 7 : ahead);
        }
        assertEquals(shifted(base, Calendar.DAY_OF_MONTH, days), nextInstance(9135, base));
        // only today's day chosen: one week later
        assertEquals(shifted(base, Calendar.DAY_OF_MONTH, 7),
                nextInstance(Integer.parseInt("9" + (weekDay - 1)), base));
        // only its own day chosen, last due 5 days ago: a week later, in 2 days
        long old = shifted(base, Calendar.DAY_OF_MONTH, -5);
        // The code is "9" plus the day's index, e.g. a Tuesday instance (DAY_OF_WEEK 3) gives 92.
        // The only step from five days ago lands 2 days from now, so no catch-up loop runs.
        assertEquals(shifted(old, Calendar.DAY_OF_MONTH, 7),
                nextInstance(Integer.parseInt("9" + (at(old).get(Calendar.DAY_OF_WEEK) - 1)), old));
    }

    // A one-shot task only loses its reminder; a reminder before the due time moves the shown due
    // time of the next instance later by that offset.
    @Test
    public void oneShotStopsRemindingAndOffsetShiftsShownDue() {
        // REPEAT_PERIOD -1 marks a task with no repeat.
        long base = (System.currentTimeMillis() / 1000L - 60) * 1000L;
        long once = insertTask("Once", 3, 0, -1, base);
        MyAlarmController controller = new MyAlarmController(app);
        controller.scheduleNextAlarm(once);
        // After scheduling, the table still has one row and its reminder is -1, so no instance was
        // added.
        assertEquals("1 -1", stringQuery("SELECT COUNT(*) || ' ' || MAX(REMIND_OPTION) FROM TASK"));

        // Reminder -30 with a daily period. If base is 09:00, the next instance shows a due time
        // of 09:30 on the following day.
        long early = insertTask("Early", 3, -30, 4, base);
        controller.scheduleNextAlarm(early);
        controller.closeResources();
        Calendar shownDue = at(shifted(shifted(base, Calendar.DAY_OF_MONTH, 1), Calendar.MINUTE, 30));
        assertEquals(DATE.format(shownDue.getTime()) + " " + TIME.format(shownDue.getTime()),
                stringQuery("SELECT DUE_DATE || ' ' || DUE_TIME FROM TASK WHERE _id > " + early));
    }

    // The one-day window, and scheduleAlarm skipping tasks without reminder or in Done.
    @Test
    public void alarmWindowIsTheNextDay() {
        MyAlarmController controller = new MyAlarmController(app);
        long now = System.currentTimeMillis();
        // A minute ahead is inside the window; a minute back is outside it.
        assertTrue(controller.isWithinNextDay(now + 60_000));
        assertFalse(controller.isWithinNextDay(now - 60_000));
        // 26 h, not 25: a day that ends summer time lasts 25 h
        assertFalse(controller.isWithinNextDay(now + 26 * 3600_000L));

        // Both tasks are an hour ahead, inside the window, so only REMIND_OPTION -1 and folder 2
        // can explain why no alarm is set.
        controller.scheduleAlarm(insertTask("No reminder", 3, -1, -1, now + 3600_000));
        controller.scheduleAlarm(insertTask("Done already", 2, 0, -1, now + 3600_000));
        controller.closeResources();
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
    }

    /**
     * Drives TaskActivity through its UI: setup runs the lifecycle, idling runs posted work, then
     * the test types the name, sets the time, toggles the reminder switch and presses done.
     * isFinishing confirms the screen accepted the save.
     */
    private void saveInTaskScreen(String name, Calendar due) {
        Intent intent = new Intent(app, TaskActivity.class)
                .putExtra("folderId", 3L).putExtra("dueDate", DATE.format(due.getTime()));
        TaskActivity activity = Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.et_name)).setText(name);
        // A null picker view is passed, since only the hour and minute values are read here;
        // seconds are 0.
        activity.onTimeSet(null, due.get(Calendar.HOUR_OF_DAY), due.get(Calendar.MINUTE), 0);
        ((CompoundButton) activity.findViewById(R.id.switch_remind)).performClick();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_done, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** Runs scheduleNextAlarm on a new task and returns the new instance's time in ms. */
    private long nextInstance(long repeat, long seconds) {
        // Each call adds a row and then a later one, so the only row with a larger _id is the new
        // instance. stringQuery reads its SECONDS back.
        long id = insertTask("Repeat " + repeat, 3, 0, repeat, seconds);
        MyAlarmController controller = new MyAlarmController(app);
        controller.scheduleNextAlarm(id);
        controller.closeResources();
        return Long.parseLong(stringQuery("SELECT SECONDS FROM TASK WHERE _id > " + id)) * 1000L;
    }

    /**
     * Uses the default zone, matching DATE and TIME.
     */
    private static Calendar at(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }

    /**
     * Calendar.add works on the named field, so a DAY_OF_MONTH step keeps wall-clock time even
     * across a summer-time change.
     */
    private static long shifted(long millis, int field, int amount) {
        Calendar c = at(millis);
        c.add(field, amount);
        return c.getTimeInMillis();
    }

    /**
     * Returns the first alarm whose PendingIntent targets the named receiver class, or null if
     * none does.
     */
    private ScheduledAlarm alarmFor(String receiver) {
        for (ScheduledAlarm a : shadowOf(alarmManager).getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver)) {
                return a;
            }
        }
        return null;
    }

    private SQLiteDatabase db() {
        // Opens on first use and opens again if the database was closed.
        if (database == null || !database.isOpen()) database = new MyDBHelper(app).getWritableDatabase();
        return database;
    }

    /**
     * DUE_DATE and DUE_TIME come from the same millis as SECONDS, which drops the sub-second part.
     * Returns the new row id from SQLiteDatabase.insert, which is -1 on failure.
     */
    private long insertTask(String name, int folder, int remind, long repeat, long remindAtMillis) {
        ContentValues v = new ContentValues();
        v.put("NAME", name);
        v.put("FOLDER_ID", folder);
        v.put("PRIORITY", 3);
        v.put("DUE_DATE", DATE.format(remindAtMillis));
        v.put("DUE_TIME", TIME.format(remindAtMillis));
        v.put("REMIND_OPTION", remind);
        v.put("REPEAT_PERIOD", repeat);
        v.put("COMMENT", "");
        v.put("SECONDS", remindAtMillis / 1000L);
        return db().insert("TASK", null, v);
    }

    private void insertSubtask(long taskId, String name, int state) {
        ContentValues v = new ContentValues();
        v.put("NAME", name);
        v.put("FOLDER_ID", 3);
        v.put("TASK_ID", taskId);
        v.put("STATE", state);
        db().insert("SUBTASK", null, v);
    }

    private long idOf(String name) {
        // The name goes into a SQL literal unescaped; the names used here contain no quotes.
        return Long.parseLong(stringQuery("SELECT _id FROM TASK WHERE NAME = '" + name + "'"));
    }

    private String subtaskNames(long taskId) {
        // GROUP_CONCAT joins names with commas, so a single subtask yields just its name.
        return stringQuery("SELECT GROUP_CONCAT(NAME) FROM SUBTASK WHERE TASK_ID = " + taskId);
    }

    private String stringQuery(String sql) {
        try (Cursor c = db().rawQuery(sql, null)) {
            // The SQL itself is the failure message when no row comes back. try-with-resources
            // closes the cursor after the first column is read.
            assertTrue(sql, c.moveToFirst());
            return c.getString(0);
        }
    }
}
