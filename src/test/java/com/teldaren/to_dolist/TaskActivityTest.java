/*
 * Exercises the task editor by starting TaskActivity with a "folderId" or "taskId" long extra, or
 * none, then typing into its fields, firing buttons and answering the dialogs they open. Date and
 * time pickers are driven by calling the activity's onDateSet and onTimeSet directly with the
 * picker fragment found by tag. Results are read back from the TASK and SUBTASK tables and from
 * AlarmManager's shadow, and rule tests also check the activity's fields such as repeatPeriod and
 * remindOffset. The controller field always holds the last started activity so recreate() can act
 * on it, and one lazily opened database connection is shared by the query helpers and closed after
 * each test. Each helper that clicks also idles the main looper, so the next dialog found by
 * dialog() is the one just opened.
 */
package com.teldaren.to_dolist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.teldaren.to_dolist.utils.AlarmReceiver;
import com.teldaren.to_dolist.utils.MyDBHelper;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

/** Task screen and the rules its dialogs and switches rest on. */
@RunWith(RobolectricTestRunner.class)
public class TaskActivityTest {

    /**
     * Initialised per test instance, since JUnit builds a new instance for each test after
     * Robolectric has set up the application.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Opened on first use by db() and closed in tearDown; it stays null in tests that never query.
     */
    private SQLiteDatabase db;
    /**
     * Replaced by each start() call, so recreate acts on the most recently started activity.
     */
    private ActivityController<TaskActivity> controller;

    @After
    public void tearDown() {
        if (db != null) db.close();
    }

    // ---- create ----

    @Test
    public void createStoresAllChosenValues() {
        TaskActivity a = start("folderId", 3);
        type(a, R.id.et_name, "Report");
        click(a, R.id.btn_high);
        Calendar due = daysAhead(3);
        pickDate(a, due);
        pickTime(a, 10, 0);
        click(a, R.id.switch_remind);
        click(a, R.id.btn_remind);
        // The remind list opens from btn_remind; position 3 gives the -15 offset checked below.
        listItem(3);                     // 15 minutes before
        click(a, R.id.switch_repeat);
        click(a, R.id.btn_repeat);
        listItem(7);                     // weekly
        type(a, R.id.et_comments, "notes");
        addSubtask(a, "Milk");
        addSubtask(a, "Bread");
        ((ViewGroup) a.findViewById(R.id.ll_subtask)).getChildAt(0).findViewById(R.id.cb_subtask).performClick();
        done(a);

        assertTrue(a.isFinishing());
        Cursor c = row("SELECT NAME, FOLDER_ID, PRIORITY, DUE_DATE, DUE_TIME, REMIND_OPTION, REPEAT_PERIOD, COMMENT, SECONDS, _id FROM TASK");
        assertEquals("Report", c.getString(0));
        assertEquals(3, c.getLong(1));
        // High priority is stored as 5; the other tests show medium as 3 and low as 1.
        assertEquals(5, c.getInt(2));
        assertEquals(ymd(due), c.getString(3));
        // Minutes are stored without zero padding, so 10:00 reads "10:0".
        assertEquals("10:0", c.getString(4));
        assertEquals(-15, c.getInt(5));
        assertEquals(7, c.getLong(6));
        assertEquals("notes", c.getString(7));
        // Due date is midnight from daysAhead; setting hour 10 and subtracting 15 minutes gives
        // the reminder instant, stored in epoch seconds.
        due.set(Calendar.HOUR_OF_DAY, 10);
        due.add(Calendar.MINUTE, -15);
        assertEquals(due.getTimeInMillis() / 1000, c.getLong(8));
        // Subtasks come back ordered by _id, so Milk first and ticked, Bread unticked.
        assertEquals("Milk=1 Bread=0 ", subtasks(c.getLong(9)));
    }

    @Test
    public void createRefusesEmptyNameAndExpiredReminder() {
        TaskActivity a = start("folderId", 3);
        // An empty name is checked before anything else and keeps the activity open.
        done(a);
        assertMessage(R.string.please_recheck_task_name);

        type(a, R.id.et_name, "Late");
        // Yesterday at 12:00 with remind on at its default offset gives a reminder moment in the
        // past.
        pickDate(a, daysAhead(-1));
        pickTime(a, 12, 0);
        click(a, R.id.switch_remind);
        done(a);
        assertMessage(R.string.reminder_time_is_expired);
        assertFalse(a.isFinishing());
        // Neither refused attempt wrote a row.
        assertEquals(0, count("SELECT * FROM TASK"));
    }

    @Test
    public void createWithoutFolderAsksForOneOrMakesANewOne() {
        // Starting in folder 1 leaves the task without a folder, so saving asks for one.
        TaskActivity a = start("folderId", 1);
        type(a, R.id.et_name, "Eggs");
        done(a);
        listItem(1);                     // folders > 2: Work, Shopping, ...
        assertTrue(a.isFinishing());
        // List position 1 maps to folder id 4.
        assertEquals(4, row("SELECT FOLDER_ID FROM TASK WHERE NAME = 'Eggs'").getLong(0));

        TaskActivity b = start("folderId", 1);
        type(b, R.id.et_name, "Paint");
        done(b);
        // The neutral button of the folder chooser opens a new-folder dialog instead of picking
        // one.
        button(DialogInterface.BUTTON_NEUTRAL);   // New folder
        AlertDialog newFolder = dialog();
        ((EditText) newFolder.findViewById(R.id.et_new_folder)).setText("Home");
        button(DialogInterface.BUTTON_POSITIVE);
        // Confirming the new folder only selects it on the button; a second done is what saves the
        // task.
        assertEquals("Home", ((TextView) b.findViewById(R.id.btn_folder)).getText().toString());
        done(b);
        assertTrue(b.isFinishing());
        // The join proves the task was filed under the newly created folder row.
        assertEquals("Home", row("SELECT F.NAME FROM TASK T JOIN FOLDER F ON F._id = T.FOLDER_ID WHERE T.NAME = 'Paint'").getString(0));
    }

    @Test
    public void multiModeSavesOneTaskPerLine() {
        TaskActivity a = start("folderId", 4);
        // Multi mode splits the name on newlines and saves each line as its own task.
        click(a, R.id.btn_multi);
        type(a, R.id.et_name, "Apples\nPears\nPlums");
        done(a);
        // Each line gets the folder and no reminder (-1); three rows for three lines.
        assertEquals(3, count("SELECT * FROM TASK WHERE FOLDER_ID = 4 AND REMIND_OPTION = -1 AND NAME IN ('Apples', 'Pears', 'Plums')"));
    }

    @Test
    public void keepsUnsavedEditsAcrossRecreate() {
        TaskActivity a = start("folderId", 3);
        type(a, R.id.et_name, "Call");
        click(a, R.id.btn_medium);
        pickDate(a, daysAhead(2));
        pickTime(a, 9, 30);
        click(a, R.id.switch_remind);
        click(a, R.id.btn_remind);
        listItem(4);                     // 30 minutes before
        addSubtask(a, "Dial");
        // Rebuilds the activity through the controller, so every entry above must be saved into
        // and restored from instance state.
        controller.recreate();
        idle();
        a = controller.get();
        // The added subtask survives as one row, not dropped or duplicated.
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.ll_subtask)).getChildCount());
        done(a);
        Cursor c = row("SELECT NAME, PRIORITY, REMIND_OPTION, DUE_TIME, _id FROM TASK");
        assertEquals("Call", c.getString(0));
        // Medium priority is stored as 3.
        assertEquals(3, c.getInt(1));
        assertEquals(-30, c.getInt(2));
        assertEquals("9:30", c.getString(3));
        assertEquals("Dial=0 ", subtasks(c.getLong(4)));
    }

    // ---- edit ----

    @Test
    public void editShowsStoredValuesAndSavesChangesWithAlarm() throws Exception {
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.HOUR_OF_DAY, 3);
        String date = ymd(soon), time = new SimpleDateFormat("HH:mm").format(soon.getTime());
        // Parsing the formatted date and time drops seconds and milliseconds, matching what the
        // editor stores; 15 minutes is 900000 ms before that.
        long remindAt = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(date + " " + time).getTime() - 15 * 60000L;
        // Folder 4 shows as "Shopping", repeat code 4 as "Daily", remind -15 turns the switch on.
        long id = insertTask("Old", 4, date, time, -15, 4);
        insertSubtask(id, "a", 1);
        insertSubtask(id, "b", 0);

        TaskActivity a = start("taskId", id);
        assertEquals("Old", ((TextView) a.findViewById(R.id.et_name)).getText().toString());
        assertEquals("Shopping", ((TextView) a.findViewById(R.id.btn_folder)).getText().toString());
        assertTrue(a.remindSwitch.isChecked());
        assertTrue(a.repeatSwitch.isChecked());
        assertEquals("Daily", a.repeatButton.getText().toString());
        ViewGroup list = a.findViewById(R.id.ll_subtask);
        assertEquals(2, list.getChildCount());
        // Child 0 shows "b", the later-inserted subtask, so it is the one deleted below.
        assertEquals("b", ((TextView) list.getChildAt(0).findViewById(R.id.cb_subtask)).getText().toString());

        list.getChildAt(0).findViewById(R.id.ib_subtask).performClick();   // delete "b"
        type(a, R.id.et_name, "New");
        click(a, R.id.btn_low);
        done(a);

        // COUNT(*) of 1 shows the edit updated the row in place rather than inserting a second
        // one.
        Cursor c = row("SELECT NAME, PRIORITY, SECONDS, COUNT(*) FROM TASK");
        assertEquals("New", c.getString(0));
        assertEquals(1, c.getInt(1));
        assertEquals(remindAt / 1000, c.getLong(2));
        assertEquals(1, c.getInt(3));
        assertEquals("a=1 ", subtasks(id));
        // Saving an edit reschedules the alarm at the stored reminder instant.
        assertAlarm(id, remindAt);
    }

    // ---- back ----

    @Test
    public void backAsksToSaveOrQuit() {
        TaskActivity a = start("folderId", 3);
        type(a, R.id.et_name, "Draft");
        a.onBackPressed();
        idle();
        // Neutral discards the draft: the activity closes and no row is written.
        button(DialogInterface.BUTTON_NEUTRAL);   // Quit
        assertTrue(a.isFinishing());
        assertEquals(0, count("SELECT * FROM TASK"));

        TaskActivity b = start("folderId", 3);
        type(b, R.id.et_name, "Keep");
        b.onBackPressed();
        idle();
        // Positive saves the typed name into the starting folder before closing.
        button(DialogInterface.BUTTON_POSITIVE);  // Save
        assertTrue(b.isFinishing());
        assertEquals(1, count("SELECT * FROM TASK WHERE NAME = 'Keep' AND FOLDER_ID = 3"));
    }

    // ---- test reminder ----

    @Test
    public void testReminderSavesTaskDueAfterTheGivenSeconds() {
        // No extras puts the activity in the mode with a test reminder button.
        TaskActivity a = start(null, 0);
        // In this mode the name is read as a number of seconds from now.
        type(a, R.id.et_name, "30");
        // The click reads the clock somewhere between before and after, so the due second must
        // fall within both bounds plus 30.
        long before = System.currentTimeMillis() / 1000;
        ViewGroup content = a.findViewById(R.id.scroll_child);
        // The test reminder button is the last child of the scrolling content.
        content.getChildAt(content.getChildCount() - 1).performClick();   // test reminder button
        long after = System.currentTimeMillis() / 1000;
        idle();

        Cursor c = row("SELECT SECONDS, DUE_TIME, REMIND_OPTION, _id FROM TASK");
        long seconds = c.getLong(0);
        assertTrue(seconds >= before + 30 && seconds <= after + 30);
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(seconds * 1000)), c.getString(1));
        // Remind offset 0 fires at the due moment, which is why the alarm below is at SECONDS *
        // 1000.
        assertEquals(0, c.getInt(2));
        assertAlarm(c.getLong(3), seconds * 1000);
    }

    // ---- rules ----

    @Test
    public void customWeekCodesAreMadeAndRestored() {
        TaskActivity a = start("folderId", 3);
        type(a, R.id.et_name, "Gym");
        pickDate(a, daysAhead(2));
        pickTime(a, 18, 0);
        click(a, R.id.switch_repeat);
        click(a, R.id.btn_repeat);
        button(DialogInterface.BUTTON_NEUTRAL);   // Custom week
        // List positions are day indexes with Sunday at 0, so 1 and 3 tick Monday and Wednesday.
        listItem(1);
        listItem(3);
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Mon, Wed", a.repeatButton.getText().toString());
        // The code is a leading 9 followed by each ticked index in order: 9, 1, 3 gives 913.
        assertEquals(913, a.repeatPeriod);
        done(a);
        assertEquals(913, row("SELECT REPEAT_PERIOD FROM TASK").getLong(0));

        // one day: full name; 4+ days: shortest names; Sunday (index 0) kept by the leading 9
        TaskActivity b = start("folderId", 3);
        b.repeatDays = new boolean[] {false, false, false, false, true, false, false};
        // Must be called after changing repeatDays; assigning the array alone does not update the
        // text or the code.
        b.updateRepeatDaysText();
        assertEquals("Thursday", b.repeatButton.getText().toString());
        // Thursday alone is index 4, giving 94, and one day is written in full.
        assertEquals(94, b.repeatPeriod);
        b.repeatDays = new boolean[] {true, true, false, true, false, false, true};
        b.updateRepeatDaysText();
        assertEquals("Su, Mo, We, Sa", b.repeatButton.getText().toString());
        // Indexes 0, 1, 3 and 6 give 9 then 0136; without the 9 the code's leading zero would lose
        // Sunday.
        assertEquals(90136, b.repeatPeriod);

        // a stored code is read back into the days
        long id = insertTask("Swim", 3, ymd(daysAhead(2)), "07:00", 0, 9025);
        TaskActivity c = start("taskId", id);
        assertTrue(c.repeatDays[0] && c.repeatDays[2] && c.repeatDays[5]);
        assertFalse(c.repeatDays[1] || c.repeatDays[6]);
        assertEquals("Sun, Tue, Fri", c.repeatButton.getText().toString());
        assertEquals(9025, c.repeatPeriod);
    }

    @Test
    public void periodAndIntervalDialogsSumTheirFields() {
        TaskActivity a = start("folderId", 3);
        type(a, R.id.et_name, "Water plants");
        pickDate(a, daysAhead(4));
        pickTime(a, 20, 0);
        click(a, R.id.switch_repeat);
        // Arguments go minutes, hours, days, weeks: 1 day 2 hours is 26 × 3600000 = 93600000 ms.
        repeatMore(a, "", "2", "1", "");
        assertEquals(93600000L, a.repeatPeriod);
        assertEquals("1 " + a.getString(R.string.day_short) + " 2 " + a.getString(R.string.hour_short) + " ",
                a.repeatButton.getText().toString());
        // All fields blank leaves the previous period untouched rather than setting zero.
        repeatMore(a, "", "", "", "");                 // nothing entered keeps the period
        assertEquals(93600000L, a.repeatPeriod);
        repeatMore(a, "5", "3", "2", "1");
        // One week two days is 9 days: (9 × 24 + 3) hours, × 60 + 5 minutes = 13145 minutes, ×
        // 60000 = 788700000 ms.
        assertEquals(((((7 + 2) * 24 + 3) * 60) + 5) * 60000L, a.repeatPeriod);
        assertEquals("1 w 2 d 3 h 5 min ", a.repeatButton.getText().toString());

        // Hours then minutes; the offset is stored as negative minutes, 1 hour 30 giving -90.
        remindMore(a, "1", "30");
        assertEquals(-90, a.remindOffset);
        remindMore(a, "", "1");                          // one minute is raised to two
        assertEquals(-2, a.remindOffset);
        remindMore(a, "2", "");
        assertEquals(-120, a.remindOffset);
        done(a);
        Cursor c = row("SELECT REMIND_OPTION, REPEAT_PERIOD FROM TASK");
        assertEquals(-120, c.getInt(0));
        assertEquals(((((7 + 2) * 24 + 3) * 60) + 5) * 60000L, c.getLong(1));
    }

    @Test
    public void remindAndRepeatSwitchesWorkTogether() {
        TaskActivity a = start("folderId", 3);
        // repeat without a time: refused
        click(a, R.id.switch_repeat);
        // With no time set the repeat switch shows a message and stays off; the positive button
        // closes that message.
        assertMessage(R.string.set_time_first);
        assertFalse(a.repeatSwitch.isChecked());
        button(DialogInterface.BUTTON_POSITIVE);

        // remind without a time: the time picker opens, and choosing a time turns remind on
        click(a, R.id.switch_remind);
        // The switch stays off until a time is chosen; the picker is what turns it on.
        assertFalse(a.remindSwitch.isChecked());
        TimePickerDialog picker = (TimePickerDialog) a.getSupportFragmentManager().findFragmentByTag("TimeFragment");
        assertNotNull(picker);
        // Picking 08:15 sets the time and turns remind on at the due moment, offset 0.
        a.onTimeSet(picker, 8, 15, 0);
        picker.dismiss();
        idle();
        assertTrue(a.remindSwitch.isChecked());
        assertEquals(0, a.remindOffset);

        // remind off clears repeat
        click(a, R.id.switch_repeat);
        // Turning repeat on defaults to period 4, which shows as "Daily".
        assertEquals(4, a.repeatPeriod);
        click(a, R.id.switch_remind);
        assertFalse(a.repeatSwitch.isChecked());
        assertEquals(-1, a.repeatPeriod);
        // Both values return to -1, the same "off" marker the seeded rows use.
        assertEquals(-1, a.remindOffset);

        // repeat on with a time but remind off turns remind on at the due time
        click(a, R.id.switch_repeat);
        assertTrue(a.remindSwitch.isChecked());
        assertEquals(0, a.remindOffset);
        assertEquals(4, a.repeatPeriod);
        assertEquals("Daily", a.repeatButton.getText().toString());
    }

    // ---- helpers ----

    private TaskActivity start(String key, long value) {
        Intent intent = new Intent(app, TaskActivity.class);
        // A null key sends no extras; the value is always put as a long.
        if (key != null) intent.putExtra(key, value);
        controller = Robolectric.buildActivity(TaskActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void click(TaskActivity a, int id) {
        a.findViewById(id).performClick();
        // Every click drains the looper so a dialog or fragment it opens exists before the next
        // step looks for it.
        idle();
    }

    private static void type(TaskActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static AlertDialog dialog() {
        // Always the most recently shown dialog, so calls must follow the click that opened the
        // wanted one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void listItem(int position) {
        // Clicks by position through the list's shadow, as a tap on that row would.
        shadowOf(dialog().getListView()).performItemClick(position);
        idle();
    }

    private static void button(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    private void assertMessage(int message) {
        // Reads the message view of the latest dialog, so it checks the dialog opened by the step
        // just before.
        assertEquals(app.getString(message), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
    }

    private static void done(TaskActivity a) {
        // True means the toolbar's done item was handled; a false return fails the test here.
        assertTrue(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_done, 0));
        idle();
    }

    private static void addSubtask(TaskActivity a, String name) {
        EditText edit = a.findViewById(R.id.et_subtask);
        edit.setText(name);
        ((ViewGroup) edit.getParent()).getChildAt(1).performClick();
        idle();
    }

    private static void pickDate(TaskActivity a, Calendar day) {
        click(a, R.id.btn_date);
        DatePickerDialog picker = (DatePickerDialog) a.getSupportFragmentManager().findFragmentByTag("DateFragment");
        // Calendar months are zero-based, which is also what onDateSet takes, so they pass through
        // unchanged.
        a.onDateSet(picker, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The picker is dismissed by hand because onDateSet was called directly instead of through
        // the picker.
        picker.dismiss();
        idle();
    }

    private static void pickTime(TaskActivity a, int hours, int minutes) {
        click(a, R.id.btn_time);
        TimePickerDialog picker = (TimePickerDialog) a.getSupportFragmentManager().findFragmentByTag("TimeFragment");
        a.onTimeSet(picker, hours, minutes, 0);
        picker.dismiss();
        idle();
    }

    private static void repeatMore(TaskActivity a, String min, String hours, String days, String weeks) {
        click(a, R.id.btn_repeat);
        // On the repeat dialog the negative button opens the custom period form.
        button(DialogInterface.BUTTON_NEGATIVE);   // More
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.et_ct_min)).setText(min);
        ((EditText) d.findViewById(R.id.et_ct_hours)).setText(hours);
        ((EditText) d.findViewById(R.id.et_ct_days)).setText(days);
        ((EditText) d.findViewById(R.id.et_ct_weeks)).setText(weeks);
        button(DialogInterface.BUTTON_POSITIVE);
    }

    private static void remindMore(TaskActivity a, String hours, String minutes) {
        click(a, R.id.btn_remind);
        // On the remind dialog the neutral button opens the custom offset form; the repeat dialog
        // uses negative for the same role.
        button(DialogInterface.BUTTON_NEUTRAL);    // More
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.et_hours)).setText(hours);
        ((EditText) d.findViewById(R.id.et_minutes)).setText(minutes);
        button(DialogInterface.BUTTON_POSITIVE);
    }

    private static Calendar daysAhead(int days) {
        // Local midnight of the day the given number of days away; negative values go into the
        // past.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static String ymd(Calendar c) {
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    private SQLiteDatabase db() {
        // Opened once per test and reused, so rows written by the activity are visible through the
        // same connection.
        if (db == null) db = new MyDBHelper(app).getWritableDatabase();
        return db;
    }

    private Cursor row(String sql) {
        Cursor c = db().rawQuery(sql, null);
        // Fails with the query as message when no row matches; the cursor is left on the first
        // row.
        assertTrue(sql, c.moveToFirst());
        return c;
    }

    private int count(String sql) {
        try (Cursor c = db().rawQuery(sql, null)) {
            return c.getCount();
        }
    }

    private String subtasks(long taskId) {
        StringBuilder s = new StringBuilder();
        try (Cursor c = db().rawQuery("SELECT NAME, STATE FROM SUBTASK WHERE TASK_ID = ? ORDER BY _id",
                new String[] {Long.toString(taskId)})) {
            while (c.moveToNext()) s.append(c.getString(0)).append('=').append(c.getInt(1)).append(' ');
        }
        return s.toString();
    }

    private long insertTask(String name, long folder, String date, String time, int remind, long repeat) {
        ContentValues v = new ContentValues();
        v.put("NAME", name);
        v.put("FOLDER_ID", folder);
        // Seeded tasks are fixed at priority 3 with no stored reminder instant (-1).
        v.put("PRIORITY", 3);
        v.put("DUE_DATE", date);
        v.put("DUE_TIME", time);
        v.put("REMIND_OPTION", remind);
        v.put("REPEAT_PERIOD", repeat);
        v.put("COMMENT", "");
        v.put("SECONDS", -1);
        return db().insert("TASK", null, v);
    }

    private void insertSubtask(long taskId, String name, int state) {
        ContentValues v = new ContentValues();
        v.put("NAME", name);
        // The folder id is fixed at 4 for every seeded subtask.
        v.put("FOLDER_ID", 4);
        v.put("TASK_ID", taskId);
        v.put("STATE", state);
        db().insert("SUBTASK", null, v);
    }

    private void assertAlarm(long taskId, long triggerMillis) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Finds the AlarmReceiver alarm carrying this task's id among all scheduled ones and
        // checks only that one's trigger time.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (AlarmReceiver.class.getName().equals(intent.getComponent().getClassName())
                    && intent.getLongExtra("taskId", -1) == taskId) {
                assertEquals(triggerMillis, alarm.getTriggerAtMs());
                return;
            }
        }
        // Reached when no scheduled alarm points at AlarmReceiver with this task id.
        throw new AssertionError("no alarm for task " + taskId);
    }
}
