/*
 * Edits one task, or several at once, and writes them to the SQLite TASK and SUBTASK tables. The
 * form lives in the activity's fields: name, folder, priority, due date and time, remind offset,
 * repeat code, and up to 100 subtasks held in parallel arrays. onCreate fills these fields from
 * saved instance state, from the TASK row when taskId is positive, or from defaults and the
 * launching intent. Buttons, switches and dialogs then change the fields and call the update
 * methods that redraw the matching buttons; the static helpers let the outside listener classes
 * reach the same state. saveTask checks the name, folder and reminder time, inserts or updates
 * rows in one transaction, and then clears and reschedules the task's alarm.
 */
package com.teldaren.to_dolist;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import app.listeners.AddFolderTaskClickListener;
import app.listeners.CancelSelectionListener;
import app.listeners.CancelTaskDialogListener;
import app.listeners.CancelTaskListener;
import app.listeners.ConfirmSelectionListener;
import app.listeners.SelectionChangeListener;
import app.listeners.SetDurationClickListener;
import app.listeners.SetReminderClickListener;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import com.teldaren.to_dolist.utils.MyAlarmController;
import com.teldaren.to_dolist.utils.MyDBHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Receives the picker results through onDateSet and onTimeSet, because the picker dialogs are
 * created with this activity as their listener.
 */
public class TaskActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Opened readable in onCreate. saveTask and onTest replace it with the writable handle, and
     * onDestroy closes it.
     */
    public SQLiteDatabase database;
    public boolean singleTask = true;        // true - single task, false - multi task
    /**
     * Set to false once an existing task is loaded, so onMulti does nothing and the task stays
     * single.
     */
    public boolean multiEnabled = true;
    public EditText nameEdit;
    /**
     * -1 marks a new task; an insert replaces it with the new row id. In multi mode saveTask sets
     * it back to -1 after each row it writes.
     */
    public long taskId;
    /**
     * -1 means no folder chosen. Ids below 3 coming from the intent are also treated as unset, and
     * the folder pickers only list rows with _id greater than 2.
     */
    public long folderId;
    public Button folderButton;
    public Button multiButton;
    public Button lowPriorityButton;
    public Button mediumPriorityButton;
    public Button highPriorityButton;
    public Button dateButton;
    public Button timeButton;
    public Button remindButton;
    public Button repeatButton;
    public EditText subtaskEdit;
    public EditText commentsEdit;
    public SwitchCompat remindSwitch;
    public SwitchCompat repeatSwitch;
    public LinearLayout subtaskLayout;
    public LinearLayout remindLayout;
    public LinearLayout repeatLayout;
    /**
     * Only 1 (low), 3 (medium) and 5 (high) are assigned, and these are the only values
     * updatePriorityButtons paints.
     */
    public int priority = 1;
    /**
     * dueDate is kept as a yyyy-MM-dd string, so updateDateButton can compare it directly with the
     * strings for today and tomorrow.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public String dueDate;
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Holds either the text of R.string.time, which means no time is set, an empty string as read
     * back from the database, or an hours:minutes string such as the ones onTimeSet builds.
     */
    public String dueTime;

    public boolean timeRequested;                      // true - onTime was called automatically when pressing remind switch

    public int remindOffset = -1;                      // -1 - remind OFF, otherwise offset in minutes relative to the due time

    /**
     * Examples: 4 is entry 4 of repeat_options and is also the default; 9025 is a custom week with
     * days 0, 2 and 5; 86400000 is a period of one day.
     */
    public long repeatPeriod = -1;                     // -1 - repeat OFF, below 90 - index of R.array.repeat_options, otherwise custom week days or a period in milliseconds
    public boolean[] repeatDays = new boolean[7];      // remembering last selected custom repeat (custom week)

    /**
     * Only the first subtaskCount slots are meaningful. After a deletion, the old name in the slot
     * past the end is left in place.
     */
    public String[] subtaskNames = new String[100];    // max 100 subtasks
    public boolean[] subtaskDone = new boolean[100];   // corresponding to the above indexes
    public int subtaskCount = 0;

    /**
     * Read once in onCreate; it chooses the window background, the priority colors and the style
     * of most dialogs.
     */
    public boolean lessFunEnabled;

    public MyDBHelper dbHelper;

    /**
     * Loads the form before the switch listeners are attached. Because of that order, the
     * setChecked calls made while loading do not fire the listeners and do not reset the remind or
     * repeat state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);

        // setting toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        if (this.getSupportActionBar() != null)
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);   // show up button

        this.getSupportActionBar().setDisplayShowTitleEnabled(true);   // show title

        // connecting to the database
        dbHelper = new MyDBHelper(this);
        // A readable handle is enough for loading; saveTask asks the helper for a writable one.
        database = dbHelper.getReadableDatabase();

        // definitions
        nameEdit = findViewById(R.id.et_name);
        commentsEdit = findViewById(R.id.et_comments);
        subtaskEdit = findViewById(R.id.et_subtask);
        folderButton = findViewById(R.id.btn_folder);
        multiButton = findViewById(R.id.btn_multi);
        lowPriorityButton = findViewById(R.id.btn_low);
        mediumPriorityButton = findViewById(R.id.btn_medium);
        highPriorityButton = findViewById(R.id.btn_high);
        dateButton = findViewById(R.id.btn_date);
        timeButton = findViewById(R.id.btn_time);
        remindButton = findViewById(R.id.btn_remind);
        repeatButton = findViewById(R.id.btn_repeat);
        remindSwitch = findViewById(R.id.switch_remind);
        repeatSwitch = findViewById(R.id.switch_repeat);
        subtaskLayout = findViewById(R.id.ll_subtask);
        remindLayout = findViewById(R.id.ll_remind);
        repeatLayout = findViewById(R.id.ll_repeat);

        // background check and setting up
        lessFunEnabled = getSharedPreferences(getString(R.string.app_prefs), MODE_PRIVATE).getBoolean("LessFunPreference", false);
        // Repaints the priority buttons with the less-fun colors for the current priority, which
        // is still 1 here; the restore and load branches repaint again after reading the stored
        // priority.
        if (lessFunEnabled) {
            getWindow().setBackgroundDrawableResource(R.color.colorBackgroundLessFun);
            updatePriorityButtons();
        }
        else
            getWindow().setBackgroundDrawableResource(R.color.colorBackground);

        // get data that this activity is usually launched with
        taskId = getIntent().getLongExtra("taskId", -1L);   // -1L - new task (with potential due date), otherwise an existing task is set up
        folderId = getIntent().getLongExtra("folderId", -1L);
        dueDate = getIntent().getStringExtra("dueDate");
        // Folder ids 1 and 2, and anything lower, count as no folder, matching the pickers that
        // list only _id greater than 2.
        if (folderId < 3) folderId = -1L;   // folder is not set

        // Saved state wins over both the intent and the database, so edits survive a rotation of
        // an existing task.
        if (savedInstanceState != null) {   // loading from state (rotate screen or background)
            // loading old state
            singleTask = savedInstanceState.getBoolean("singleTask", true);
            // In multi mode this hides and resets remind and repeat. Those values are then read
            // again from the bundle below; the bundle saved them already reset.
            updateSingleMultiMode();

            folderId = savedInstanceState.getLong("folderId", -1L);
            updateFolderButton();

            priority = savedInstanceState.getInt("priority", 1);
            updatePriorityButtons();

            // A missing date falls back to today, and a missing time falls back to the no-time
            // text.
            dueDate = savedInstanceState.getString("dueDate", getTodayString());
            updateDateButton();

            dueTime = savedInstanceState.getString("dueTime", getString(R.string.time));
            updateTimeButton();

            // Must be restored before updateRepeatDaysText runs in the repeat block, because that
            // method rebuilds both the label and repeatPeriod from this array.
            repeatDays = savedInstanceState.getBooleanArray("repeatCheckedItems");    // last custom week selection

            // remind
            if (savedInstanceState.getBoolean("isRemindSwitchOn", false)) {
                remindSwitch.setChecked(true);
                // A missing value defaults to 0, meaning remind at the due time.
                remindOffset = savedInstanceState.getInt("remindOption", 0);
                remindButton.setEnabled(true);
                updateRemindButton();
            }
            else remindSwitch.setChecked(false);

            // repeat
            if (savedInstanceState.getBoolean("isRepeatSwitchOn", false)) {
                repeatSwitch.setChecked(true);
                repeatPeriod = savedInstanceState.getLong("repeatPeriod", 4L);
                repeatButton.setEnabled(true);
                if (repeatPeriod != -1) {
                    // Values below 90 are list positions in repeat_options and index the label
                    // directly.
                    if (repeatPeriod < 90) { // from options
                        repeatButton.setText(getResources().getStringArray(R.array.repeat_options)[(int)repeatPeriod]);
                    } else if (repeatPeriod % 1000 != 0) { // from custom week
                        // Recomputes repeatPeriod from the restored repeatDays and writes the day
                        // names on the button.
                        updateRepeatDaysText();
                    } else { // custom period in milliseconds
                        // Splits the period into weeks, days, hours and minutes, and drops any
                        // leftover seconds. For example, 90000000 ms gives 0 weeks, 1 day
                        // (86400000), a remainder of 3600000 that is 1 hour, and 0 minutes, so the
                        // label is 1 day_short 1 hour_short.
                        long weeks = repeatPeriod / DateUtils.WEEK_IN_MILLIS;
                        long remainder = repeatPeriod % DateUtils.WEEK_IN_MILLIS;
                        long days = remainder / DateUtils.DAY_IN_MILLIS;
                        remainder = remainder % DateUtils.DAY_IN_MILLIS;
                        long hours = remainder / DateUtils.HOUR_IN_MILLIS;
                        long minutes = (remainder % DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS;
                        String dur = "";
                        if (weeks > 0) dur += weeks + " " + getResources().getString(R.string.week_short) + " ";
                        if (days > 0) dur += days + " " + getResources().getString(R.string.day_short) + " ";
                        if (hours > 0) dur += hours + " " +  getResources().getString(R.string.hour_short) + " ";
                        if (minutes > 0) dur += minutes + " " + getResources().getString(R.string.minute_short) + " ";
                        if (!dur.isEmpty()) repeatButton.setText(dur);        // else there is no meaningful value
                    }
                }
            } else repeatSwitch.setChecked(false);

            // multi
            multiEnabled = savedInstanceState.getBoolean("isMultiEnabled", true);
            // Keeps a task that was loaded from the database locked in single mode across
            // rotations.
            if (multiEnabled) multiButton.setEnabled(true);
            else multiButton.setEnabled(false);

            // Replaces the arrays with the saved copies; onResume rebuilds the subtask rows from
            // them.
            subtaskNames = savedInstanceState.getStringArray("subtaskStrs");
            subtaskDone = savedInstanceState.getBooleanArray("subtaskBools");
            subtaskCount = savedInstanceState.getInt("subtaskCount", 0);
        }
        else if (taskId > 0) {  // loading from DB
            // Both reads run inside one transaction, which is marked successful and ended before
            // the cursors are closed.
            database.beginTransaction();
            // Columns are read by position from SELECT *: 1 name, 2 folder, 3 priority, 4 due
            // date, 5 due time, 6 remind offset, 7 repeat code, 8 comment. A change in the TASK
            // column order shifts every read below.
            Cursor cursor = database.rawQuery("SELECT * FROM TASK WHERE _id = ?;", new String[] {Long.toString(taskId)});
            // Assumes the row for taskId exists; the reads that follow depend on this move landing
            // on it.
            cursor.moveToFirst();
            nameEdit.setText(cursor.getString(1));
            folderId = cursor.getLong(2);
            priority = cursor.getInt(3);
            dueDate = cursor.getString(4);
            dueTime = cursor.getString(5);
            remindOffset = cursor.getInt(6);
            repeatPeriod = cursor.getLong(7);
            commentsEdit.setText(cursor.getString(8));
            updateFolderButton();
            updatePriorityButtons();
            updateDateButton();
            updateTimeButton();
            Cursor cursorSubtask = database.rawQuery("SELECT * FROM SUBTASK WHERE TASK_ID = ?;", new String[] {Long.toString(taskId)});
            // Copies the SUBTASK rows in query order into the arrays: column 1 is the name, and
            // column 4 equal to 1 marks the subtask done. Their count becomes subtaskCount.
            if (cursorSubtask != null && cursorSubtask.moveToFirst()) {
                subtaskCount = cursorSubtask.getCount();
                for (int i = 0; i < subtaskCount; i++) {
                    subtaskNames[i] = cursorSubtask.getString(1);
                    subtaskDone[i] = cursorSubtask.getInt(4) == 1;
                    cursorSubtask.moveToNext();
                }
            }
            database.setTransactionSuccessful();
            database.endTransaction();
            if (cursorSubtask != null) cursorSubtask.close();
            cursor.close();

            // remind
            if (remindOffset == -1) remindSwitch.setChecked(false);
            else {
                remindSwitch.setChecked(true);
                remindButton.setEnabled(true);
                updateRemindButton();
            }

            // repeat
            if (repeatPeriod == -1) repeatSwitch.setChecked(false);
            else {
                repeatSwitch.setChecked(true);
                repeatButton.setEnabled(true);
                if (repeatPeriod < 90) // from options
                    repeatButton.setText(getResources().getStringArray(R.array.repeat_options)[(int)repeatPeriod]);
                else if (repeatPeriod % 1000 != 0) { // restore from custom week
                    // Turns the code back into checked days one digit at a time. The leading 9 is
                    // skipped by the day < 7 test, so 9025 checks days 0, 2 and 5;
                    // updateRepeatDaysText then rebuilds the label and the same code.
                    char[] digits = Long.toString(repeatPeriod).toCharArray();
                    int day;
                    for (int i = 0; i < digits.length; i++) {
                        day = Character.getNumericValue(digits[i]);
                        if (day != -1 && day < 7) repeatDays[day] = true;
                    }
                    updateRepeatDaysText();
                }
                else { // custom period in milliseconds
                    long weeks = repeatPeriod / DateUtils.WEEK_IN_MILLIS;
                    long remainder = repeatPeriod % DateUtils.WEEK_IN_MILLIS;
                    long days = remainder / DateUtils.DAY_IN_MILLIS;
                    remainder = remainder % DateUtils.DAY_IN_MILLIS;
                    long hours = remainder / DateUtils.HOUR_IN_MILLIS;
                    long minutes = (remainder % DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS;
                    String dur = "";
                    if (weeks > 0) dur += weeks + " " + getResources().getString(R.string.week_short) + " ";
                    if (days > 0) dur += days + " " + getResources().getString(R.string.day_short) + " ";
                    if (hours > 0) dur += hours + " " +  getResources().getString(R.string.hour_short) + " ";
                    if (minutes > 0) dur += minutes + " " + getResources().getString(R.string.minute_short) + " ";
                    if (!dur.isEmpty()) repeatButton.setText(dur);        // else there is no meaningful value
                }
            }

            // multi
            multiButton.setEnabled(false);
            multiEnabled = false;
        } else {    // new task, defaults remain

            // A date passed by the caller is shown at once. When there is none, dueDate becomes
            // today and the date button keeps its layout text.
            if (dueDate != null && !dueDate.isEmpty()) updateDateButton(); // due date comes from intent
            else dueDate = getTodayString(); // today by default

            // The R.string.time text stands for no time; saveTask writes it to the database as an
            // empty string.
            dueTime = getString(R.string.time); // no time set

            // Shows the name of a folder passed in the intent. When folderId is -1 no row matches,
            // and the button keeps its text.
            updateFolderButton(); // folder
        }

        // Set switch listeners
        remindSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Reminds at the due time by default. In the no-time path, the nested off call
                    // sets this back to -1.
                    remindOffset = 0;
                    if (dueTime.equals(getString(R.string.time)) || dueTime.isEmpty()) { // if Time is not selected
                        remindSwitch.setChecked(false);
                        timeRequested = true;
                        onTime(timeButton); // Time dialog show
                    } else {
                        remindButton.setEnabled(true);
                        updateRemindButton();
                    }
                } else {
                    // Turning the reminder off also clears repeat. Setting the repeat switch off
                    // runs its own listener, which resets the same repeat fields.
                    remindOffset = -1;
                    repeatPeriod = -1;
                    remindButton.setText(getString(R.string.remind));
                    remindButton.setEnabled(false);
                    repeatButton.setText(getString(R.string.repeat));
                    repeatButton.setEnabled(false);
                    repeatSwitch.setChecked(false); // To ensure that repeat switch updates its button.
                    Arrays.fill(repeatDays, false);
                }
            }
        });
        // Repeat needs a due time, and it turns the reminder on if the reminder is still off.
        repeatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (dueTime.equals(getString(R.string.time)) || dueTime.isEmpty()) { // if Time is not selected
                        repeatSwitch.setChecked(false);
                        // Tells the user to set a time first; the switch has already been set back
                        // off, so nothing changes.
                        AlertDialog.Builder builder = new AlertDialog.Builder(TaskActivity.this, (lessFunEnabled ? R.style.appCompatAlertDialogStyleLessFun : R.style.appCompatAlertDialogStyle));
                        builder.setTitle(R.string.you_cant_do_that);
                        builder.setIcon(R.drawable.ic_action_emo_err);
                        builder.setMessage(R.string.set_time_first);
                        builder.setPositiveButton(R.string.ok, null);
                        builder.show();
                    } else { // Time is set
                        // With no repeat chosen yet, entry 4 of repeat_options is selected. The
                        // button labels below treat repeatPeriod as a list position.
                        if (repeatPeriod == -1) repeatPeriod = 4L;   // no repeat chosen yet, select the default repeat option
                        if (remindSwitch.isChecked()) { // usual case. Remind is already on, just enable repeatButton and update its text.
                            repeatButton.setEnabled(true);
                            repeatButton.setText(getResources().getStringArray(R.array.repeat_options)[(int) repeatPeriod]);
                        }
                        else { // Time was set and user required repeat, but remind is off. Turn it on automatically.
                            // Checking the remind switch runs its listener, which sets the offset
                            // to 0 and refreshes the reminder button, because a time is already
                            // set.
                            remindSwitch.setChecked(true);
                            remindButton.setEnabled(true);
                            updateRemindButton();
                            repeatButton.setEnabled(true);
                            repeatButton.setText(getResources().getStringArray(R.array.repeat_options)[(int) repeatPeriod]);
                        }
                    }
                } else {
                    repeatButton.setText(getString(R.string.repeat));
                    repeatButton.setEnabled(false);
                    Arrays.fill(repeatDays, false);
                    repeatPeriod = -1;
                }
            }
        });

        // An existing task gets the task title, and the cursor is placed at the end of its name.
        if(taskId > 0) {
            setTitle(R.string.task);
            nameEdit.setSelection(nameEdit.getText().length());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_task, menu);
        return true;
    }

    /**
     * Up goes through onBackPressed, so it shows the same save-or-quit question as the back key.
     * Done saves straight away.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:     // Up
                onBackPressed();
                return true;
            case R.id.action_done:      // Done
                saveTask();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Closes the database handle opened for this activity and drops the subtask rows.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (database.isOpen()) database.close();
        subtaskLayout.removeAllViews();
    }

    /**
     * Back never leaves directly: the dialog either saves, which finishes on success, or quits
     * without writing anything.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, (lessFunEnabled ? R.style.appCompatAlertDialogStyleLessFun : R.style.appCompatAlertDialogStyle));
        builder.setTitle(R.string.quit_without_saving);
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {saveFromDialog(TaskActivity.this);}
        });
        builder.setNeutralButton(R.string.quit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {quitWithoutSaving(TaskActivity.this);}
        });
        builder.show();
    }

    /**
     * Every key here must match the key read in the restore branch of onCreate. The switch states
     * are saved separately from the values so that the switches can be restored as they were.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("singleTask", singleTask);
        savedInstanceState.putLong("folderId", folderId);
        savedInstanceState.putInt("priority", priority);
        savedInstanceState.putString("dueDate", dueDate);
        savedInstanceState.putString("dueTime", dueTime);
        savedInstanceState.putBoolean("isRemindSwitchOn", remindSwitch.isChecked());
        savedInstanceState.putInt("remindOption", remindOffset);
        savedInstanceState.putBoolean("isRepeatSwitchOn", repeatSwitch.isChecked());
        savedInstanceState.putLong("repeatPeriod", repeatPeriod);
        savedInstanceState.putStringArray("subtaskStrs", subtaskNames);
        savedInstanceState.putBooleanArray("subtaskBools", subtaskDone);
        savedInstanceState.putInt("subtaskCount", subtaskCount);
        savedInstanceState.putBoolean("isMultiEnabled", multiEnabled);
        savedInstanceState.putBooleanArray("repeatCheckedItems", repeatDays);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * The subtask rows are rebuilt from the arrays on every resume, so they match after a restore
     * or a database load. The scroll is posted so it runs after layout, when getBottom holds a
     * measured value.
     */
    @Override
    public void onResume() {
        super.onResume();

        // rebuild subviews
        subtaskLayout.removeAllViews();
        rebuildSubtaskViews();

        // scroll
        if (subtaskCount > 0) {
            final ScrollView scrollView = findViewById(R.id.content_task);
            final LinearLayout scrollChild = findViewById(R.id.scroll_child);
            scrollView.post(new Runnable() {
                public void run() {
                    hideKeyboard(nameEdit);
                    scrollChild.requestFocus();
                    scrollView.scrollTo(0, scrollChild.getBottom());
                }
            });
        }
    }

    // test: saves a task named after the delay in seconds (taken from the name field) with a reminder due after that delay
    public void onTest (View v) {
        long delaySeconds;
        try {
            delaySeconds = Long.parseLong(nameEdit.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
            // A name that is not a number falls back to a 10 second delay.
            delaySeconds = 10L;
        }
        String res = "" + delaySeconds;
        folderId = 3;
        dueDate = getTodayString();
        // For example, a delay of 90 gives a moment 90000 ms from now. dueTime keeps only its
        // hours and minutes, while SECONDS keeps the exact epoch second.
        long millis = delaySeconds * 1000L + System.currentTimeMillis();
        long seconds = millis / 1000L;
        dueTime = timeFormat.format(new Date(millis));
        Log.d("dueTime: ", dueTime);
        remindOffset = 0;

        ContentValues values = new ContentValues();
        database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        values.clear();
        values.put("NAME", res);
        values.put("FOLDER_ID", folderId);
        values.put("PRIORITY", priority);
        values.put("DUE_DATE", dueDate);
        values.put("DUE_TIME", dueTime);
        values.put("REMIND_OPTION", remindOffset);
        values.put("REPEAT_PERIOD", repeatPeriod);
        values.put("SECONDS", seconds);
        values.put("COMMENT", "comments");
        // Uses the same insert-or-update and subtask replacement steps as saveTask, with the
        // test's fixed folder and comment.
        if (taskId == -1) taskId = database.insert("TASK", null, values);
        else database.update("TASK", values, "_id = ?", new String[]{Long.toString(taskId)});
        database.execSQL("DELETE FROM SUBTASK WHERE TASK_ID = " + taskId + "; VACUUM;");   // deleting old subtasks
        for (int i = 0; i < subtaskCount; i++) {
            values.clear();
            values.put("NAME", subtaskNames[i]);
            values.put("FOLDER_ID", folderId);
            values.put("TASK_ID", taskId);
            values.put("STATE", (subtaskDone[i] ? 1 : 0));
            database.insert("SUBTASK", null, values);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        // Calling run() directly runs the body on the current thread, so the alarm is cleared and
        // rescheduled before the toast and finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MyAlarmController.clearAlarm(TaskActivity.this, taskId);
                if (remindOffset != -1) {
                    MyAlarmController am = new MyAlarmController(TaskActivity.this);
                    am.scheduleAlarm(taskId);
                    am.closeResources();
                }
            }
        }).run();
        Toast.makeText(this, R.string.success, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Multi mode hides the remind and repeat rows and resets their state, because several tasks
     * created from one form get no reminder. Once onCreate has attached the switch listeners, the
     * setChecked calls here also run them.
     */
    public final void updateSingleMultiMode() {
        if (singleTask) {
            remindLayout.setVisibility(View.VISIBLE);
            repeatLayout.setVisibility(View.VISIBLE);
            nameEdit.setHint(R.string.single_task);
            multiButton.setText(R.string.multi);
        }
        else {
            nameEdit.setHint(R.string.multi_task);
            multiButton.setText(R.string.single);
            remindOffset = -1;
            repeatPeriod = -1;
            remindButton.setText(getString(R.string.remind));
            remindButton.setEnabled(false);
            remindSwitch.setChecked(false);
            repeatButton.setText(getString(R.string.repeat));
            repeatButton.setEnabled(false);
            repeatSwitch.setChecked(false);
            Arrays.fill(repeatDays, false);
            remindLayout.setVisibility(View.GONE);
            repeatLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The name field is cleared on each switch, because in multi mode every line of it becomes a
     * separate task.
     */
    public void onMulti(View v) {
        if (multiEnabled) {
            nameEdit.setText("");
            singleTask = !singleTask;
            updateSingleMultiMode();
        }
    }

    /**
     * The picker starts at the current time, not at dueTime. Cancelling lowers timeRequested, so a
     * later time pick does not switch the reminder on by itself.
     */
    public void onTime(View view) {
        hideKeyboard(view);

        Date date = new Date();
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int currentHours = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinutes = calendar.get(Calendar.MINUTE);
        boolean is24;
        is24 = DateFormat.is24HourFormat(this);
        TimePickerDialog timePicker = TimePickerDialog.newInstance(this, currentHours, currentMinutes, is24);
        timePicker.show(getSupportFragmentManager(), "TimeFragment");
        timePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                timeRequested = false; // user aborted input. We give up
            }
        });
    }

    /**
     * Shows the time in the device's format. If the stored string does not parse, it is shown as
     * it is.
     */
    public final void updateTimeButton() {
        if (dueTime.equals(getString(R.string.time)) || dueTime.isEmpty()) {
            timeButton.setText(getString(R.string.time));
        } else {
            try {
                String timeString = dueTime;
                Date date = timeFormat.parse(timeString);
                timeString = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_TIME);
                timeButton.setText(timeString);
            } catch (ParseException e) {
                timeButton.setText(dueTime);
                e.printStackTrace();
            }
        }
    }

    /**
     * The string is not zero-padded: 9 and 5 give 9:5. The picker's seconds are ignored. The
     * reminder button is refreshed because it shows the due time moved by the offset.
     */
    @Override
    public void onTimeSet(TimePickerDialog view, int hours, int minutes, int seconds) {
        dueTime = Integer.toString(hours) + ":" + Integer.toString(minutes);
        updateTimeButton();
        if (timeRequested) {
            remindSwitch.setChecked(true);
            timeRequested = false;
        }
        updateRemindButton();
    }

    /**
     * The picker opens on today's date rather than on the current dueDate.
     */
    public void onDate(View v) {
        hideKeyboard(v);
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH);
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, currentYear, currentMonth, currentDay);

        datePickerDialog.show(getSupportFragmentManager(),"DateFragment");
    }

    /**
     * month is zero-based, as Calendar.MONTH expects. Only the date part of cal is formatted, so
     * its time of day does not matter.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        dueDate = dateFormat.format(cal.getTime());
        updateDateButton();
    }

    /**
     * Compares plain yyyy-MM-dd strings: today's string shows Today, and today plus one day shows
     * Tomorrow. Any other date is parsed and shown abbreviated with weekday and year, or shown as
     * it is if it does not parse.
     */
    public final void updateDateButton() {
        if (dueDate.equals(getTodayString())) dateButton.setText(R.string.today);
        else {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, 1);
            if (dueDate.equals(dateFormat.format(c.getTime()))) dateButton.setText(R.string.tomorrow);
            else {
                String monthStr = "";
                Date date;
                try {
                    date = dateFormat.parse(dueDate);
                    monthStr = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                } catch (ParseException e) {
                    monthStr = dueDate;
                    e.printStackTrace();
                }
                dateButton.setText(monthStr);
            }
        }
    }

    /**
     * Lets the user pick one of the folders with _id greater than 2. A tap stores the row's id and
     * shows its name, and the neutral button hands off to showNewFolderDialog.
     */
    public void onFolder(View v) {
        // The cursor stays open while the dialog uses it for the list, and is read by position
        // when a row is tapped; it is closed when the dialog goes.
        final Cursor cursor = database.rawQuery("SELECT * FROM FOLDER WHERE _id > ?;", new String[] {"2"});

        AlertDialog.Builder builder = new AlertDialog.Builder(this, (lessFunEnabled ? R.style.appCompatAlertDialogStyleLessFun : R.style.appCompatAlertDialogStyle));
        builder.setTitle(R.string.folder);
        builder.setIcon(R.drawable.ic_action_folder_tabs_big);
        builder.setCursor(cursor,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cursor.moveToPosition(which);
                        folderId = cursor.getLong(0);
                        folderButton.setText(cursor.getString(1));
                        dialog.dismiss();
                    }},
                "NAME");
        builder.setNeutralButton(R.string.new_folder, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showNewFolderDialog(TaskActivity.this);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cursor.close();
            }
        });
        builder.show();
    }

    /**
     * Leaves the button text unchanged when no folder has that id, for example when folderId is
     * -1.
     */
    public final void updateFolderButton() {
        Cursor cursorName = database.rawQuery("SELECT NAME FROM FOLDER WHERE _id = ?;", new String[] {Long.toString(folderId)});
        if (cursorName.moveToFirst()) folderButton.setText(cursorName.getString(0));
        cursorName.close();
    }

    /**
     * Maps the three buttons to priorities 1, 3 and 5. A view with any other id changes nothing
     * and skips the repaint.
     */
    public void onPriority(View v) {
        switch (v.getId()) {
            case R.id.btn_low:      priority = 1;   break;
            case R.id.btn_medium:   priority = 3;   break;
            case R.id.btn_high:     priority = 5;   break;
            default:                return;
        }
        updatePriorityButtons();
    }

    /**
     * The selected button gets a filled background in its own color with plain text; the other two
     * become transparent with text in their own colors. A priority other than 1, 3 or 5 leaves all
     * three as they were.
     */
    public final void updatePriorityButtons() {
        switch (priority) {
            case 1: // low
                lowPriorityButton.setBackgroundResource(lessFunEnabled ? R.color.colorLowPriorityLessFun : R.color.colorLowPriority);
                lowPriorityButton.setTextColor(ContextCompat.getColor(this, R.color.colorText));
                mediumPriorityButton.setBackgroundResource(R.color.colorTransparent);
                mediumPriorityButton.setTextColor(ContextCompat.getColor(this, lessFunEnabled ? R.color.colorMediumPriorityLessFun : R.color.colorMediumPriority));
                highPriorityButton.setBackgroundResource(R.color.colorTransparent);
                highPriorityButton.setTextColor(ContextCompat.getColor(this, lessFunEnabled ? R.color.colorHighPriorityLessFun : R.color.colorHighPriority));
                break;
            case 3: // medium
                lowPriorityButton.setBackgroundResource(R.color.colorTransparent);
                lowPriorityButton.setTextColor(ContextCompat.getColor(this, lessFunEnabled ? R.color.colorLowPriorityLessFun : R.color.colorLowPriority));
                mediumPriorityButton.setBackgroundResource(lessFunEnabled ? R.color.colorMediumPriorityLessFun : R.color.colorMediumPriority);
                mediumPriorityButton.setTextColor(ContextCompat.getColor(this, R.color.colorText));
                highPriorityButton.setBackgroundResource(R.color.colorTransparent);
                highPriorityButton.setTextColor(ContextCompat.getColor(this, lessFunEnabled ? R.color.colorHighPriorityLessFun : R.color.colorHighPriority));
                break;
            case 5: // high
                lowPriorityButton.setBackgroundResource(R.color.colorTransparent);
                lowPriorityButton.setTextColor(ContextCompat.getColor(this, lessFunEnabled ? R.color.colorLowPriorityLessFun : R.color.colorLowPriority));
                mediumPriorityButton.setBackgroundResource(R.color.colorTransparent);
                mediumPriorityButton.setTextColor(ContextCompat.getColor(this, lessFunEnabled ? R.color.colorMediumPriorityLessFun : R.color.colorMediumPriority));
                highPriorityButton.setBackgroundResource(lessFunEnabled ? R.color.colorHighPriorityLessFun : R.color.colorHighPriority);
                highPriorityButton.setTextColor(ContextCompat.getColor(this, R.color.colorText));
                break;
        }
    }

    /**
     * List positions 0 to 5 map to offsets of 0, -5, -10, -15, -30 and -60 minutes before the due
     * time, and the reminder button is then refreshed. The More button opens an interval dialog
     * whose OK handling is done by SetDurationClickListener.
     */
    public void onRemind(View v) {
        String[] options = getResources().getStringArray(R.array.remind_options);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, options);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, (lessFunEnabled ? R.style.appCompatAlertDialogStyleLessFun : R.style.appCompatAlertDialogStyle));
        builder.setTitle(R.string.remind);
        builder.setIcon(R.drawable.ic_notifications_big);
        DialogInterface.OnClickListener optionListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: remindOffset = 0;   break;
                    case 1: remindOffset = -5;  break;
                    case 2: remindOffset = -10; break;
                    case 3: remindOffset = -15; break;
                    case 4: remindOffset = -30; break;
                    case 5: remindOffset = -60; break;
                }
                refreshRemindFromDialog(TaskActivity.this);
            }
        };
        builder.setAdapter(adapter, optionListener);
        builder.setNeutralButton(R.string.more, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog.Builder intervalBuilder = new AlertDialog.Builder(TaskActivity.this, (lessFunEnabled ? R.style.appCompatAlertDialogStyleLessFun : R.style.appCompatAlertDialogStyle));
                intervalBuilder.setTitle(R.string.set_interval);
                intervalBuilder.setMessage(R.string._2_min_minimum);
                intervalBuilder.setIcon(R.drawable.ic_notifications);
                intervalBuilder.setView(R.layout.view_interval);
                intervalBuilder.setNegativeButton(R.string.cancel, null);
                intervalBuilder.setPositiveButton(R.string.ok, new CancelTaskListener(TaskActivity.this));

                final AlertDialog customDialog = intervalBuilder.create();

                // for validating input values
                customDialog.show();
                // getButton only returns the button once the dialog has been shown. Setting a
                // click listener on it replaces the builder's handler, so OK no longer closes the
                // dialog by itself.
                Button okButton = customDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                okButton.setOnClickListener(new SetDurationClickListener(TaskActivity.this, customDialog));
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Shows dueTime moved by remindOffset; for example, 10:00 with an offset of -15 shows 9:45. It
     * does nothing while the switch is off, and if the time does not parse, the raw dueTime is
     * shown.
     */
    public final void updateRemindButton() {
        if (remindSwitch.isChecked()) {
            remindButton.setEnabled(true);
            String remindTime = dueTime;
            try {
                Date date = timeFormat.parse(remindTime);
                Calendar c = Calendar.getInstance();
                c.setTime(date);
                c.add(Calendar.MINUTE, remindOffset);
                remindTime = DateUtils.formatDateTime(this, c.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME); // Formatting in a nice manner
            } catch (ParseException e) {
                e.printStackTrace();
            }
            remindButton.setText(remindTime);
        }
    }

    /**
     * A list tap stores its position directly as repeatPeriod, so it stays below 90. The neutral
     * button opens the custom week dialog, and the negative button, labelled More, opens the
     * custom period dialog.
     */
    public void onRepeat(View v) {
        String[] options = getResources().getStringArray(R.array.repeat_options);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, options);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, (lessFunEnabled ? R.style.appCompatAlertDialogStyleLessFun : R.style.appCompatAlertDialogStyle));
        builder.setTitle(R.string.repeat);
        builder.setIcon(R.drawable.ic_repeat_big);
        DialogInterface.OnClickListener optionListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                repeatPeriod = which;
                repeatButton.setText(getResources().getStringArray(R.array.repeat_options)[which]);
            }
        };
        builder.setAdapter(adapter, optionListener);
        builder.setNeutralButton(R.string.custom_week, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showCustomWeekDialog(TaskActivity.this);
            }
        });
        builder.setNegativeButton(R.string.more, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showCustomRepeatDialog(TaskActivity.this);
            }
        });
        builder.show();
    }

    /**
     * Same pattern as the interval dialog: once shown, the OK button's click goes to
     * AddFolderTaskClickListener instead of closing the dialog.
     */
    public static void showNewFolderDialog(TaskActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, (activity.lessFunEnabled ? R.style.appCompatAlertDialogStyleLessFun : R.style.appCompatAlertDialogStyle));
        builder.setTitle(R.string.new_folder);
        builder.setIcon(R.drawable.ic_action_folder_tabs_big);
        builder.setView(R.layout.view_new_folder);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new CancelTaskDialogListener(activity));

        final AlertDialog customDialog = builder.create();
        customDialog.show();
        Button okButton = customDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setOnClickListener(new AddFolderTaskClickListener(activity, customDialog));
    }

    // Show user custom week dialog. Used when pressing Custom Week button on repeat dialog.
    public static void showCustomWeekDialog(TaskActivity activity) {
        final String[] days_of_week = activity.getResources().getStringArray(R.array.days_of_week);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, (activity.lessFunEnabled ? R.style.appCompatAlertDialogStyleLessFun : R.style.appCompatAlertDialogStyle));
        builder.setTitle(R.string.custom_week);
        builder.setIcon(R.drawable.ic_repeat_big);
        // The current repeatDays array supplies the checked state, so a custom week picked earlier
        // opens already checked.
        builder.setMultiChoiceItems(days_of_week, activity.repeatDays, new SelectionChangeListener(activity));
        builder.setPositiveButton(R.string.ok, new ConfirmSelectionListener(activity));
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /** Used when pressing More button on repeat dialog to set a custom repeat period.
     Creates a dialog */
    public static void showCustomRepeatDialog(TaskActivity activity) {
        // Its OK button is handed to SetReminderClickListener after show, in the same way as the
        // other input dialogs.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.appCompatAlertDialogStyleLessFun);
        builder.setTitle(R.string.set_custom_repeat_period);
        builder.setView(R.layout.view_custom_time);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new CancelSelectionListener(activity));

        final AlertDialog customDialog = builder.create();
        customDialog.show();
        Button okButton = customDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setOnClickListener(new SetReminderClickListener(activity, customDialog));
    }

    /**
     * These static bridges let dialog callbacks and the listener classes act on a given activity
     * instance.
     */
    public static void saveFromDialog(TaskActivity activity) {
        activity.saveTask();
    }

    public static void quitWithoutSaving(TaskActivity activity) {
        activity.getOnBackPressedDispatcher().onBackPressed();
    }

    public static void refreshRemindFromDialog(TaskActivity activity) {
        activity.updateRemindButton();
    }

    // updates repeatButton to describe repeatDays selection, converts days to repeatPeriod, and saves it into repeatPeriod.
    public final void updateRepeatDaysText() {
        // Collects the checked day indexes in order. For example, days 1 and 4 give two names from
        // days_of_week_short joined by a comma and the code 914.
        int daysLength = 0;
        for (int i = 0; i < 7; i++) if (repeatDays[i]) daysLength++;
        int[] days = new int[daysLength]; // can be 0 if all the days have been unchecked
        for (int i = 0, j = 0; i < 7; i++) {
            if (repeatDays[i]) days[j++] = i;
        }
        int arrayReference;

        // One day uses the full names, two or three use the short names, and four or more, or
        // none, use the shortest ones.
        if (days.length == 1)                                arrayReference = R.array.days_of_week;
        else if (days.length <= 3)                           arrayReference = R.array.days_of_week_short;
        else                                                 arrayReference = R.array.days_of_week_shorter;

        String[] days_of_week = getResources().getStringArray(arrayReference);
        StringBuilder repeat = new StringBuilder();
        String repeatCode = "9";    // leading 9 marks a custom week, followed by the day indexes
        for (int i = 0; i < days.length; i++) {
            repeat.append(days_of_week[days[i]]);
            if (i < days.length - 1) {
                repeat.append(", ");
            }
        }
        repeatButton.setText(repeat.toString());
        for (int i = 0; i < days.length; i++) repeatCode += Integer.toString(days[i]);
        try {
            // The code has at most eight digits, so it fits in a long.
            repeatPeriod = Long.parseLong(repeatCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onSubtask (View v) {
        // The arrays have 100 slots. Once they are full, the user is told the limit instead of a
        // subtask being added.
        if (subtaskCount < 100) {
            String subtaskName = "";
            try {
                subtaskName = subtaskEdit.getText().toString().trim();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Text that is empty after trimming adds nothing and stays in the field.
            if (!subtaskName.isEmpty()) {
                subtaskNames[subtaskCount] = subtaskName;
                // The row is built for the new index before the count goes up. The new subtask
                // starts not done, as its slot was cleared when any earlier subtask was deleted.
                addSubtaskView(subtaskCount++);  // done false by default
                subtaskEdit.setText("");
            }
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, (lessFunEnabled ? R.style.appCompatAlertDialogStyleLessFun : R.style.appCompatAlertDialogStyle));
            builder.setTitle(R.string.sorry_maximum_is_100);
            builder.setIcon(R.drawable.ic_action_emo_err);
            builder.setMessage(R.string.your_task_become_huge);
            builder.setPositiveButton(R.string.ok, null);
            builder.show();
        }
    }

    /**
     * Each row keeps the array index it was built for. Its delete and check handlers use that
     * index, which stays valid because every deletion rebuilds all rows with fresh indexes.
     */
    public final void addSubtaskView(final int index) {
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.item_subtask, null, false);
        rootView.setTag(index);
        final CheckBox box = rootView.findViewById(R.id.cb_subtask);
        ImageButton deleteButton = rootView.findViewById(R.id.ib_subtask);
        box.setChecked(subtaskDone[index]);
        box.setText(subtaskNames[index]);
        if (subtaskDone[index]) box.setPaintFlags(box.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shifts the later entries down by one. For example, with 3 subtasks and index 0
                // deleted, the count becomes 2, slots 1 and 2 move to 0 and 1, and slot 2's done
                // flag is cleared.
                int i = index;
                for (subtaskCount--; i < subtaskCount; i++) {
                    subtaskNames[i] = subtaskNames[i+1];
                    subtaskDone[i] = subtaskDone[i+1];
                }
                subtaskDone[subtaskCount] = false; // value from the end of a list is left there
                // rebuilding subviews
                subtaskLayout.removeAllViews();
                rebuildSubtaskViews();
            }
        });
        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The array flag follows the box. The row stays where it is until the next rebuild
                // moves finished subtasks to the end.
                boolean isChecked = box.isChecked();
                // Unchecking clears only the strike-through flag.
                box.setPaintFlags( isChecked ? box.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG : box.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                subtaskDone[index] = isChecked;
                box.requestFocusFromTouch();
            }
        });
        subtaskLayout.addView(rootView);
    }

    /**
     * Unfinished subtasks are shown first and finished ones after them, each group in array order.
     * The arrays themselves are not reordered.
     */
    public final void rebuildSubtaskViews() {
        ArrayList<Integer> doneIndexes = new ArrayList<>();
        for (int i = 0; i < subtaskCount; i++) {
            if (subtaskDone[i]) doneIndexes.add(i);
            else addSubtaskView(i);
        }
        for (Integer i : doneIndexes) {
            addSubtaskView(i);
        }
    }

    /**
     * Today in the same yyyy-MM-dd form as dueDate, so the two can be compared as strings.
     */
    public final String getTodayString() {
        Calendar calendar = Calendar.getInstance();
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Returns early at the first failed check: a blank name, no folder chosen, or a reminder
     * already in the past. Only after all three pass does it write rows, schedule the alarm and
     * finish.
     */
    public final void saveTask() {

        // name
        String name = "";
        try {
            name = nameEdit.getText().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty name, or one made only of spaces, blocks the save.
        if (name.trim().length() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, (lessFunEnabled ? R.style.appCompatAlertDialogStyleLessFun : R.style.appCompatAlertDialogStyle));
            builder.setTitle(R.string.oops);
            builder.setIcon(R.drawable.ic_action_emo_err);
            builder.setMessage(R.string.please_recheck_task_name);
            builder.setPositiveButton(R.string.ok, null);
            builder.show();
            return;
        }
        // folder
        if (folderId == -1L) {
            final Cursor cursor = database.rawQuery("SELECT * FROM FOLDER WHERE _id > ?;", new String[]{"2"});
            AlertDialog.Builder builder = new AlertDialog.Builder(this, (lessFunEnabled ? R.style.appCompatAlertDialogStyleLessFun : R.style.appCompatAlertDialogStyle));
            builder.setTitle(R.string.folder);
            builder.setIcon(R.drawable.ic_action_folder_tabs_big);
            builder.setCursor(cursor,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            cursor.moveToPosition(which);
                            folderId = cursor.getLong(0);
                            folderButton.setText(cursor.getString(1));
                            saveTask();
                            dialog.dismiss();
                        }},
                    "NAME");
            builder.setNeutralButton(R.string.new_folder, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showNewFolderDialog(TaskActivity.this);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    cursor.close();
                }
            });
            builder.show();
            return;
        }
        // date, time, remind and seconds
        Calendar calendar;
        long secReminder;
        try {
            // With no due time, the task is due at the last minute of its day: the date at
            // midnight plus one day, minus one minute, gives that date at 23:59. The reminder
            // offset is not applied in this case.
            if (dueTime.equals(getString(R.string.time)) || dueTime.isEmpty()) { // due date set without due time
                String stringCalendar = dueDate.trim();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                calendar = Calendar.getInstance();
                calendar.setTime(dateFormat.parse(stringCalendar));
                calendar.add(Calendar.DAY_OF_MONTH, 1);     // next day, 00:00
                calendar.add(Calendar.MINUTE, -1);         // due date, 23:59
                Log.d("TaskAct zulu", "getSeconds: = " + (calendar.getTimeInMillis()/1000));
            }
            else {
                String timeFormatString24 = "yyyy-MM-dd HH:mm";
                SimpleDateFormat dateFormat = new SimpleDateFormat(timeFormatString24);
                String stringCalendar = dueDate;
                stringCalendar = stringCalendar.concat(" ");
                stringCalendar = stringCalendar.concat(dueTime);
                stringCalendar = stringCalendar.trim();

                calendar = Calendar.getInstance();
                calendar.setTime(dateFormat.parse(stringCalendar));
                // The stored seconds are the reminder moment, not the due moment. For example,
                // 10:00 with an offset of -30 gives 9:30. When remind is off (offset -1), they are
                // the due moment.
                if (remindOffset != -1) calendar.add(Calendar.MINUTE, remindOffset);
                Log.d("TaskAct zulu", "getSeconds: = " + (calendar.getTimeInMillis()/1000));
            }
            // Epoch seconds of the reminder or due moment. A date or time that does not parse
            // stores -1 instead.
            secReminder = calendar.getTimeInMillis() / 1000;
        } catch (Exception e) {
            e.printStackTrace();
            secReminder = -1;
        }

        // if remind time is expired, do not save
        if (remindOffset != -1 && secReminder > 0 && secReminder < System.currentTimeMillis() / 1000) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, (lessFunEnabled ? R.style.appCompatAlertDialogStyleLessFun : R.style.appCompatAlertDialogStyle));
            builder.setTitle(R.string.oops);
            builder.setIcon(R.drawable.ic_action_emo_err);
            builder.setMessage(R.string.reminder_time_is_expired);
            builder.setPositiveButton(R.string.ok, null);
            builder.show();
            return;
        }

        // preparing to write
        String[] names;
        // In multi mode each line of the name field becomes its own task. Lines that are blank
        // after trimming are skipped in the loop.
        if (singleTask)         names = new String[] {name};
        else                    names = name.split("\n");
        String comments = "";
        try {
            comments = commentsEdit.getText().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ContentValues values = new ContentValues();
        database = dbHelper.getWritableDatabase();
        database.beginTransaction();

        for (int i = 0; i < names.length; i++) {
            if (names[i] != null && !names[i].trim().isEmpty()) {
                values.clear();
                values.put("NAME", names[i].trim());
                values.put("FOLDER_ID", folderId);
                values.put("PRIORITY", priority);
                values.put("DUE_DATE", dueDate);
                // The no-time text is stored as an empty string, which the load path and the
                // switch checks treat as no time.
                values.put("DUE_TIME", dueTime.equals(getString(R.string.time)) ? "" : dueTime);
                // The switch states decide what is stored, so a value left in a field while its
                // switch is off is saved as -1.
                values.put("REMIND_OPTION", (remindSwitch.isChecked() ? remindOffset : -1L));
                values.put("REPEAT_PERIOD", (repeatSwitch.isChecked() ? repeatPeriod : -1L));
                values.put("SECONDS", secReminder);
                values.put("COMMENT", comments);
                Log.d("TaskAct zulu", "bravo : \n " + values.toString());
                // The id returned by the insert is used for the subtask rows below and for the
                // alarm.
                if (taskId == -1) taskId = database.insert("TASK", null, values);
                else database.update("TASK", values, "_id = ?", new String[]{Long.toString(taskId)});
                // Subtasks are replaced as a whole: old rows for this task are deleted and the
                // arrays are written again. In multi mode every new task gets its own copy of the
                // subtasks.
                database.execSQL("DELETE FROM SUBTASK WHERE TASK_ID = " + Long.toString(taskId) + "; VACUUM;");   // deleting old subtasks
                for (int j = 0; j < subtaskCount; j++) {
                    values.clear();
                    values.put("NAME", subtaskNames[j]);
                    values.put("FOLDER_ID", folderId);
                    values.put("TASK_ID", taskId);
                    values.put("STATE", (subtaskDone[j] ? 1 : 0));
                    database.insert("SUBTASK", null, values);
                }
                // Resetting the id makes the next line insert a new row. It also leaves taskId at
                // -1 after a multi save, so the alarm block below is skipped.
                if (!singleTask) taskId = -1L;
            }
        }
        database.setTransactionSuccessful();
        database.endTransaction();

        // The existing alarm for the task is cleared first and a new one is scheduled only when a
        // reminder is set. run() is called directly, so this happens on the current thread before
        // the toast.
        if (taskId != -1L) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MyAlarmController.clearAlarm(TaskActivity.this, taskId);
                    if (remindOffset != -1) {
                        MyAlarmController am = new MyAlarmController(TaskActivity.this);
                        am.scheduleAlarm(taskId);
                        am.closeResources();
                    }
                }
            }).run();
        }

        Toast.makeText(this, R.string.success, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Clears focus from the view and hides the soft keyboard for its window. A null view does
     * nothing.
     */
    public void hideKeyboard(View view) {
        if (view != null) {
            view.clearFocus();

            InputMethodManager inputMethodManager=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
}
