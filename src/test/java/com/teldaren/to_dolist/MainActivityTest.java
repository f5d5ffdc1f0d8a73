/*
 * Drives MainActivity through Robolectric against the app database, which each test seeds through
 * its own connection. The default folders are All, Done, Work, Shopping, Wishlist and Meetings, so
 * spinner position p selects folder id p + 1. task() inserts a row with fixed defaults and set()
 * then changes a single column. Helpers read the screen back as plain values: titles of laid-out
 * rows, which empty view shows, calendar markers and the latest dialog. Each action is followed by
 * idling the main looper, so posted list and calendar updates land before the asserts.
 */
package com.teldaren.to_dolist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.teldaren.to_dolist.utils.MyAlarmController;
import com.teldaren.to_dolist.utils.MyDBHelper;
import com.teldaren.to_dolist.utils.OnSwipeListener;
import com.teldaren.to_dolist.utils.SessionHolder;
import com.teldaren.to_dolist.utils.TaskAdapter;
import com.teldaren.to_dolist.utils.TaskIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

// A tall screen, so that the rows below the month grid are laid out too.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1280dp")
public class MainActivityTest {
  /**
   * Due dates are stored and compared as yyyy-MM-dd text, the form this formatter gives.
   */
  private final SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd");
  private Application app;
  private SQLiteDatabase db;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // Marking the session as already running skips the first-start work, which
    // firstStartRunsServiceAndFillsMissingSeconds turns back on.
    SessionHolder.getInstance().setIsSameSession(true);
    // Keeps the fix-notifications dialog from opening at start; the dialog test switches this off.
    ignoreBatteryOptimisation(true);
    // One connection per test, used for seeding and checking, and closed in tearDown.
    db = new MyDBHelper(app).getWritableDatabase();
  }

  @After
  public void tearDown() {
    // SessionHolder is a singleton, so its flag is reset for the next test.
    SessionHolder.getInstance().setIsSameSession(false);
    db.close();
  }

  @Test
  public void startShowsDefaultFoldersAndNothingToDo() {
    MainActivity a = start();
    assertEquals(List.of("All", "Done", "Work", "Shopping", "Wishlist", "Meetings"), folders(a));
    assertEquals("todo", empty(a));
  }

  @Test
  public void spinnerListsTasksOfSelectedFolder() {
    task("Report", 3, 5, daysAhead(1));
    task("Milk", 4, 1, daysAhead(2));
    MainActivity a = start();
    assertEquals(List.of("Report", "Milk"), titles(a));
    // The All list's cursor, kept to check that switching folders closes it.
    Cursor shown = a.taskCursor;
    selectFolder(a, 2);
    assertEquals(List.of("Report"), titles(a));
    // Selecting another folder closes the previous cursor instead of leaving it open.
    assertTrue(shown.isClosed());
    selectFolder(a, 3);
    assertEquals(List.of("Milk"), titles(a));
    selectFolder(a, 1);
    // The Done folder shows its own empty view, not the to-do one.
    assertEquals("done", empty(a));
  }

  @Test
  public void fabOpensTaskScreenWithCurrentFolder() {
    MainActivity a = start();
    selectFolder(a, 2);
    a.findViewById(R.id.fab).performClick();
    Intent next = shadowOf(a).getNextStartedActivity();
    assertEquals(TaskActivity.class.getName(), type(next));
    // Spinner position 2 is Work, folder id 3, which is passed on as folderId; with no calendar
    // day picked there is no dueDate extra.
    assertEquals(3L, next.getLongExtra("folderId", -1));
    assertFalse(next.hasExtra("dueDate"));
  }

  @Test
  public void tappingRowOpensThatTask() {
    task("Report", 3, 5, daysAhead(1));
    long id = task("Milk", 4, 1, daysAhead(2));
    MainActivity a = start();
    // The click goes to the row's ll_clickable area, not to the row root.
    row(a, "Milk").findViewById(R.id.ll_clickable).performClick();
    Intent next = shadowOf(a).getNextStartedActivity();
    assertEquals(TaskActivity.class.getName(), type(next));
    assertEquals(id, next.getLongExtra("taskId", -1));
  }

  @Test
  public void checkboxMovesTaskToDoneAndCancelsAlarm() {
    Calendar due = Calendar.getInstance();
    due.add(Calendar.DAY_OF_MONTH, 1);
    long id = task("Call", 3, 5, ymd.format(due.getTime()));
    set(id, "SECONDS", due.getTimeInMillis() / 1000);
    // SECONDS was set above to this same instant, in epoch seconds.
    new MyAlarmController(app).setAlarm(id, due.getTimeInMillis());
    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    MainActivity a = start();
    row(a, "Call").findViewById(R.id.cb_task).performClick();
    idle();
    // Ticking moves the task to folder 2, Done, instead of deleting it.
    assertEquals(2, longValue("SELECT FOLDER_ID FROM TASK WHERE _id = " + id));
    // The move also cancels the task's scheduled alarm.
    assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    // All does not list Done tasks, so the ticked row disappears.
    assertTrue(titles(a).isEmpty());
  }

  @Test
  public void deleteIconInDoneDeletesTaskAndSubtasks() {
    long id = task("Old", 2, 3, daysAhead(1));
    task("Keep", 2, 3, daysAhead(2));
    // A subtask linked to the task being deleted, to check that it goes too.
    db.execSQL("INSERT INTO SUBTASK (NAME, FOLDER_ID, TASK_ID, STATE) VALUES ('part', 2, ?, 0)",
        new Object[]{id});
    MainActivity a = start();
    selectFolder(a, 1);
    row(a, "Old").findViewById(R.id.iv_delete).performClick();
    AlertDialog d = dialog();
    assertEquals(a.getString(R.string.do_you_want_to_delete_taks_forever), message(d));
    click(d, AlertDialog.BUTTON_POSITIVE);
    assertEquals(0, longValue("SELECT COUNT(*) FROM TASK WHERE _id = " + id));
    // No subtask is left, so deleting the task also removed its linked subtask.
    assertEquals(0, longValue("SELECT COUNT(*) FROM SUBTASK"));
    assertEquals(List.of("Keep"), titles(a));
    row(a, "Keep").findViewById(R.id.iv_delete).performClick();
    click(dialog(), AlertDialog.BUTTON_POSITIVE);
    // Deleting the last Done task switches on the done empty view.
    assertTrue(shown(a.findViewById(R.id.ll_nothing_done)));
  }

  @Test
  public void clearDoneAsksThenDeletesDoneTasksOrToastsWhenEmpty() {
    task("Report", 3, 5, daysAhead(1));
    task("Old", 2, 3, daysAhead(2));
    task("Older", 2, 1, daysAhead(3));
    MainActivity a = start();
    selectFolder(a, 1);
    menu(a, R.id.action_clear);
    click(dialog(), AlertDialog.BUTTON_POSITIVE);
    // Only rows of folder 2 are deleted: of the three tasks, the Work one remains.
    assertEquals(0, longValue("SELECT COUNT(*) FROM TASK WHERE FOLDER_ID = 2"));
    assertEquals(1, longValue("SELECT COUNT(*) FROM TASK"));
    assertEquals("done", empty(a));
    menu(a, R.id.action_clear);
    // A second clear with Done already empty asks nothing and only shows a toast.
    assertEquals(a.getString(R.string.done_folder_is_empty), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void newFolderRefusesEmptyNameAndRenameChangesSpinner() {
    MainActivity a = start();
    menu(a, R.id.action_folders);
    // The folders dialog's neutral button opens the new-folder dialog.
    click(dialog(), AlertDialog.BUTTON_NEUTRAL);
    AlertDialog d = dialog();
    EditText name = d.findViewById(R.id.et_new_folder);
    click(d, AlertDialog.BUTTON_POSITIVE);
    // An empty name keeps the dialog open and turns the hint to the error colour instead of
    // saving.
    assertTrue(d.isShowing());
    assertEquals(ContextCompat.getColor(a, R.color.colorHintError), name.getCurrentHintTextColor());
    name.setText("Garden");
    click(d, AlertDialog.BUTTON_POSITIVE);
    assertFalse(d.isShowing());
    // A new folder goes at the end of the spinner, after the six defaults.
    assertEquals("Garden", folders(a).get(6));

    menu(a, R.id.action_folders);
    // Item 0 of the folders dialog is Work here, as the rename result below shows.
    pick(dialog(), 0);
    d = dialog();
    ((EditText) d.findViewById(R.id.et_new_folder)).setText("Office");
    click(d, AlertDialog.BUTTON_POSITIVE);
    // Renaming keeps the folder in its place in the spinner.
    assertEquals(List.of("All", "Done", "Office", "Shopping", "Wishlist", "Meetings", "Garden"),
        folders(a));
  }

  @Test
  public void searchByNameFiltersAndCloseButtonClearsIt() {
    task("Buy milk", 4, 1, daysAhead(1));
    task("Report", 3, 5, daysAhead(2));
    MainActivity a = start();
    AlertDialog d = search(a, "", true, false);
    EditText text = d.findViewById(R.id.et_s_search);
    assertTrue(d.isShowing());
    // Searching with empty text is refused in the same way as an empty folder name.
    assertEquals(ContextCompat.getColor(a, R.color.colorHintError), text.getCurrentHintTextColor());
    text.setText("milk");
    click(d, AlertDialog.BUTTON_POSITIVE);
    assertFalse(d.isShowing());
    assertEquals(List.of("Buy milk"), titles(a));
    View bar = a.findViewById(R.id.ll_fc_search);
    assertTrue(shown(bar));
    assertEquals("milk", text(bar, R.id.tv_fc_search));
    ((ViewGroup) bar).getChildAt(1).performClick();
    // Child 1 of the search bar, clicked above, is its close button; clearing restores the
    // unfiltered list and hides the bar.
    idle();
    assertEquals(List.of("Buy milk", "Report"), titles(a));
    assertFalse(shown(bar));
  }

  @Test
  public void calendarShowsMarkersAndChangesMonth() {
    String high = dayOfThisMonth(10), low = dayOfThisMonth(20);
    task("Report", 3, 5, high);
    task("Milk", 4, 1, low);
    MainActivity a = start();
    menu(a, R.id.action_calendar);
    View grid = a.findViewById(R.id.fc_whole_table);
    assertTrue(shown(grid));
    // Priority 5 gives the high marker day_h and priority 1 the low marker day_l; a day with no
    // tasks has no marker.
    assertMarker(a, high, R.drawable.day_h);
    assertMarker(a, low, R.drawable.day_l);
    assertMarker(a, dayOfThisMonth(15), 0);
    // The title is month and year followed by " - All", the name of the folder shown.
    assertEquals(monthLabel(a, 0), monthTitle(a));
    // A left swipe moves one month forward; fc_back_restore returns to the current month.
    a.handleSwipe(OnSwipeListener.Direction.left);
    idle();
    assertEquals(monthLabel(a, 1), monthTitle(a));
    a.findViewById(R.id.fc_back_restore).performClick();
    idle();
    assertEquals(monthLabel(a, 0), monthTitle(a));
    // An up swipe hides the month grid.
    a.handleSwipe(OnSwipeListener.Direction.up);
    idle();
    assertFalse(shown(grid));
  }

  @Test
  public void tappingDaysFiltersOrStartsNewTaskAndFilterCloseListsAll() throws Exception {
    String high = dayOfThisMonth(10), free = dayOfThisMonth(15);
    task("Report", 3, 5, high);
    task("Milk", 4, 1, dayOfThisMonth(20));
    MainActivity a = start();
    // A down swipe opens the calendar, as the calendar menu item does.
    a.handleSwipe(OnSwipeListener.Direction.down);
    idle();
    cell(a, high).performClick();
    idle();
    // Tapping a day with tasks filters the list to that date and puts the full date in the title.
    assertEquals(List.of("Report"), titles(a));
    assertEquals(DateUtils.formatDateTime(a, ymd.parse(high).getTime(), DateUtils.FORMAT_SHOW_WEEKDAY
        | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) + " - All",
        monthTitle(a));
    a.findViewById(R.id.fab).performClick();
    // While a day filter is on, the FAB passes that date as dueDate.
    assertEquals(high, shadowOf(a).getNextStartedActivity().getStringExtra("dueDate"));
    // A day with no tasks opens the task screen at once, with that date.
    cell(a, free).performClick();
    Intent next = shadowOf(a).getNextStartedActivity();
    assertEquals(TaskActivity.class.getName(), type(next));
    assertEquals(free, next.getStringExtra("dueDate"));
    // fc_filter clears the day filter, bringing back every task of All.
    a.findViewById(R.id.fc_filter).performClick();
    idle();
    assertEquals(List.of("Report", "Milk"), titles(a));
  }

  @Test
  public void calendarMarksAndColoursDaysInTheSixthRow() {
    Calendar last = Calendar.getInstance();
    // With a minimal first week of one day, day 1 always falls in week 1, so WEEK_OF_MONTH of the
    // last day counts grid rows; a 30- or 31-day month that starts on the last day of the week
    // reaches week 6.
    last.setMinimalDaysInFirstWeek(1);
    int months = 0;
    do {   // the next month whose last day falls in the grid's sixth row
      last.set(Calendar.DAY_OF_MONTH, 1);
      last.add(Calendar.MONTH, 1);
      // months counts the left swipes needed to reach that month from the current one.
      months++;
      last.set(Calendar.DAY_OF_MONTH, last.getActualMaximum(Calendar.DAY_OF_MONTH));
    } while (last.get(Calendar.WEEK_OF_MONTH) < 6);
    String date = ymd.format(last.getTime());
    task("Rent", 3, 5, date);
    MainActivity a = start();
    menu(a, R.id.action_calendar);
    for (int i = 0; i < months; i++) a.handleSwipe(OnSwipeListener.Direction.left);
    idle();
    // The sixth row is shown for such a month, and its cell gets the same marker, this-month
    // colour and tap filter as cells in earlier rows.
    assertTrue(shown(a.findViewById(R.id.row_6_week)));
    assertMarker(a, date, R.drawable.day_h);
    assertEquals(ContextCompat.getColor(a, R.color.colorThisMonthDays), ((TextView) cell(a, date)).getCurrentTextColor());
    cell(a, date).performClick();
    idle();
    assertEquals(List.of("Rent"), titles(a));
  }

  @Test
  public void rateAppOpensStorePage() {
    MainActivity a = start();
    menu(a, R.id.action_rate_app);
    Intent next = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, next.getAction());
    // The rate action opens a store details page with ACTION_VIEW; only the host and path are
    // checked.
    assertEquals("play.google.com", next.getData().getHost());
    assertEquals("/store/apps/details", next.getData().getPath());
  }

  @Test
  public void fixNotificationsDialogNeverLaterOkAndBatterySettings() {
    // Reporting the app as not exempt from battery optimisation makes the main screen open its
    // fix-notifications dialog at start.
    ignoreBatteryOptimisation(false);
    MainActivity a = start();
    AlertDialog d = dialog();
    // The positive button opens ReminderDoesntWorkActivity, whose button then opens the battery
    // optimisation settings.
    click(d, AlertDialog.BUTTON_POSITIVE);
    Intent next = shadowOf(a).getNextStartedActivity();
    assertEquals(ReminderDoesntWorkActivity.class.getName(), type(next));
    ReminderDoesntWorkActivity r = Robolectric.buildActivity(ReminderDoesntWorkActivity.class, next).setup().get();
    r.findViewById(R.id.openBSBtn).performClick();
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
        shadowOf(r).getNextStartedActivity().getAction());

    start();
    d = dialog();
    // The dialog's neutral button is labelled Never.
    assertEquals(a.getString(R.string.never), d.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    click(d, AlertDialog.BUTTON_NEUTRAL);
    MainActivity later = start();
    // After Never, a later start opens no new dialog, so the latest dialog is still d; the menu
    // item still reaches the help screen.
    assertSame(d, ShadowDialog.getLatestDialog());
    menu(later, R.id.fix_notifications);
    assertEquals(ReminderDoesntWorkActivity.class.getName(), type(shadowOf(later).getNextStartedActivity()));
  }

  @Test
  public void firstStartRunsServiceAndFillsMissingSeconds() throws Exception {
    // A new session makes start run the first-start work: it starts TaskIntentService and fills
    // SECONDS for tasks that still hold -1.
    SessionHolder.getInstance().setIsSameSession(false);
    String date = daysAhead(5);
    long timed = task("Timed", 3, 5, date);
    set(timed, "DUE_TIME", "10:30");
    long untimed = task("Untimed", 3, 5, date);
    MainActivity a = start();
    assertEquals(TaskIntentService.class.getName(), type(shadowOf(app).getNextStartedService()));
    // A task with a due time gets that date and time as epoch seconds.
    assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(date + " 10:30").getTime() / 1000,
        longValue("SELECT SECONDS FROM TASK WHERE _id = " + timed));
    Calendar endOfDay = Calendar.getInstance();
    endOfDay.setTime(ymd.parse(date));
    endOfDay.add(Calendar.DAY_OF_MONTH, 1);
    // A task without a time gets 23:59 of its due date, computed as midnight of the date plus one
    // day minus one minute.
    endOfDay.add(Calendar.MINUTE, -1);
    assertEquals(endOfDay.getTimeInMillis() / 1000, longValue("SELECT SECONDS FROM TASK WHERE _id = " + untimed));
  }

  // ---- rules the jobs rest on

  @Test
  public void emptyViewsDependOnFolderAndFollowCheckingTheLastTask() {
    task("Report", 3, 5, daysAhead(1));
    task("Old", 2, 3, daysAhead(2));
    MainActivity a = start();
    // Done tasks stay out of All, so only Report is listed.
    assertEquals(List.of("Report"), titles(a));
    assertEquals("", empty(a));
    selectFolder(a, 1);
    // Done holds Old, so neither empty view shows.
    assertEquals("", empty(a));
    // Position 4 is Wishlist, folder 5, which has no tasks.
    selectFolder(a, 4);
    assertEquals("todo", empty(a));
    selectFolder(a, 2);
    assertEquals("", empty(a));
    row(a, "Report").findViewById(R.id.cb_task).performClick();
    idle();
    // Ticking the last open task of Work shows the to-do empty view, not the done one, since Work
    // is still the folder shown.
    assertEquals("todo", empty(a));
  }

  @Test
  public void calendarMarkerFollowsDistinctPrioritiesOfTheShownFolder() {
    // Each date's tasks have a set of distinct priorities that picks one marker, with 5 as h, 3 as
    // m and 1 as l: lh holds 5 and 1, lm holds 1, 1 and 3, mh holds 3 and 5, lmh holds 1, 3 and 5.
    String lh = dayOfThisMonth(3), lm = dayOfThisMonth(6), mh = dayOfThisMonth(9),
        lmh = dayOfThisMonth(12), doneOnly = dayOfThisMonth(15);
    task("a", 3, 5, lh); task("b", 4, 1, lh);
    task("c", 3, 1, lm); task("d", 3, 1, lm); task("e", 3, 3, lm);
    task("f", 3, 3, mh); task("g", 3, 5, mh);
    task("h", 3, 1, lmh); task("i", 5, 3, lmh); task("j", 3, 5, lmh);
    task("k", 2, 5, doneOnly);
    MainActivity a = start();
    menu(a, R.id.action_calendar);
    // In All, tasks of every folder except Done count, so lh combines a in Work with b in
    // Shopping.
    assertMarker(a, lh, R.drawable.day_lh);
    assertMarker(a, lm, R.drawable.day_lm);
    // The repeated priority 1 on lm counts once, so its marker is lm rather than something
    // heavier.
    assertMarker(a, mh, R.drawable.day_mh);
    assertMarker(a, lmh, R.drawable.day_lmh);
    // The Done task k is left out of All, so its day has no marker.
    assertMarker(a, doneOnly, 0);
    selectFolder(a, 2);
    // In Work, folder 3, only that folder's tasks count: lh keeps just a (5), and lmh keeps h (1)
    // and j (5).
    assertMarker(a, lh, R.drawable.day_h);
    assertMarker(a, lmh, R.drawable.day_lh);
    selectFolder(a, 1);
    // In Done, k's priority 5 gives h.
    assertMarker(a, doneOnly, R.drawable.day_h);
  }

  @Test
  public void searchByCommentEscapesQuotesAndRefusesWithNoBoxChecked() {
    long noted = task("Plan", 3, 5, daysAhead(1));
    set(noted, "COMMENT", "ask Bob's team");
    task("Bob's list", 4, 1, daysAhead(2));
    MainActivity a = start();
    // With neither box checked the search is refused and by-name becomes checked, so the next
    // confirm searches by name.
    AlertDialog d = search(a, "Bob's", false, false);
    assertTrue(d.isShowing());
    assertTrue(((CheckBox) d.findViewById(R.id.cb_s_by_name)).isChecked());
    click(d, AlertDialog.BUTTON_POSITIVE);
    // The apostrophe in the term is matched literally and does not break the query.
    assertEquals(List.of("Bob's list"), titles(a));
    search(a, "Bob's", false, true);
    // By comment only, the match is the task whose comment contains the term.
    assertEquals(List.of("Plan"), titles(a));
    search(a, "Bob's", true, true);
    // With both boxes checked, either field matches, and each task is listed once.
    assertEquals(List.of("Plan", "Bob's list"), titles(a));
  }

  @Test
  public void folderDeleteOnlyWhenEmptyAndOopsWithoutUserFolders() {
    task("Report", 3, 5, daysAhead(1));
    MainActivity a = start();
    menu(a, R.id.action_folders);
    pick(dialog(), 0);
    // Work still holds Report, so deleting it is refused with a message and the folder stays.
    click(dialog(), AlertDialog.BUTTON_NEUTRAL);
    assertEquals(a.getString(R.string.only_empty_folder), message(dialog()));
    assertTrue(folders(a).contains("Work"));
    menu(a, R.id.action_folders);
    pick(dialog(), 1);
    click(dialog(), AlertDialog.BUTTON_NEUTRAL);
    // Shopping, item 1, is empty and is deleted.
    assertEquals(List.of("All", "Done", "Work", "Wishlist", "Meetings"), folders(a));
    // Deleting every folder above Done leaves no user folders, which the folders menu then reports
    // instead of listing them.
    db.delete("FOLDER", "_id > 2", null);
    menu(a, R.id.action_folders);
    assertEquals(a.getString(R.string.i_assume_youve_deleted_all_folders), message(dialog()));
  }

  @Test
  public void rowShowsDoneStateIconsExpiryAndOpenSubtasks() {
    // Due three days ago, with REMIND_OPTION set to 0 and SECONDS set to 1, so the row shows the
    // reminder icon and the expired label.
    long open = task("Open", 3, 5, daysAhead(-3));
    set(open, "REMIND_OPTION", 0);
    set(open, "SECONDS", 1);
    // One open and one finished subtask; only the open one is listed under the row.
    db.execSQL("INSERT INTO SUBTASK (NAME, FOLDER_ID, TASK_ID, STATE) VALUES ('todo', 3, ?, 0), ('did', 3, ?, 1)",
        new Object[]{open, open});
    long old = task("Old", 2, 1, daysAhead(9));
    set(old, "REPEAT_PERIOD", 2);
    MainActivity a = start();
    View row = row(a, "Open");
    assertTrue(shown(row.findViewById(R.id.iv_notification)));
    assertFalse(shown(row.findViewById(R.id.iv_repeat)));
    assertTrue(text(row, R.id.tv_time).endsWith(a.getString(R.string.expired)));
    assertEquals(" * todo", text(row, R.id.tv_subtask));
    // a row that was ticked, when recycled, shows an open task unticked
    TaskAdapter.TaskViewHolder recycled = a.taskAdapter.onCreateViewHolder(a.taskList, 0);
    recycled.checkBox.setChecked(true);
    a.taskAdapter.onBindViewHolder(recycled, 0);
    assertFalse(recycled.checkBox.isChecked());
    selectFolder(a, 1);
    row = row(a, "Old");
    assertTrue(shown(row.findViewById(R.id.iv_delete)));
    assertTrue(shown(row.findViewById(R.id.iv_repeat)));
    // A Done row strikes through its title and shows the delete icon; with REPEAT_PERIOD 2 it also
    // shows the repeat icon.
    assertTrue((((TextView) row.findViewById(R.id.tv_title)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
  }

  // ---- helpers

  private void ignoreBatteryOptimisation(boolean ignoring) {
    shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
        .setIgnoringBatteryOptimizations(app.getPackageName(), ignoring);
  }

  /**
   * Inserts a task with an empty time and comment, REMIND_OPTION, REPEAT_PERIOD and SECONDS at -1,
   * and returns the new row id.
   */
  private long task(String name, long folder, int priority, String dueDate) {
    ContentValues v = new ContentValues();
    v.put("NAME", name);
    v.put("FOLDER_ID", folder);
    v.put("PRIORITY", priority);
    v.put("DUE_DATE", dueDate);
    v.put("DUE_TIME", "");
    v.put("REMIND_OPTION", -1);
    v.put("REPEAT_PERIOD", -1);
    v.put("COMMENT", "");
    v.put("SECONDS", -1);
    return db.insert("TASK", null, v);
  }

  private void set(long id, String column, Object value) {
    // Only the value and the id are bound; the column name is pasted into the SQL, so callers pass
    // fixed column names.
    db.execSQL("UPDATE TASK SET " + column + " = ? WHERE _id = ?", new Object[]{value, id});
  }

  private long longValue(String sql) {
    try (Cursor c = db.rawQuery(sql, null)) {
      // Fails the test when the query returns no row, instead of letting getLong throw.
      assertTrue(c.moveToFirst());
      return c.getLong(0);
    }
  }

  private String daysAhead(int days) {
    Calendar c = Calendar.getInstance();
    c.add(Calendar.DAY_OF_MONTH, days);
    return ymd.format(c.getTime());
  }

  private String dayOfThisMonth(int day) {
    Calendar c = Calendar.getInstance();
    // Days up to 20 exist in every month, so these dates always stay in the current month.
    c.set(Calendar.DAY_OF_MONTH, day);
    return ymd.format(c.getTime());
  }

  private static void idle() {
    // One second of main-looper time runs the updates the screen posted after an action.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  private MainActivity start() {
    // Each call builds a new MainActivity; earlier instances are left as they are.
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    idle();
    return a;
  }

  private void menu(MainActivity a, int itemId) {
    Toolbar toolbar = a.findViewById(R.id.toolbar);
    // performIdentifierAction returns false when no item has that id, which fails the test.
    assertTrue(toolbar.getMenu().performIdentifierAction(itemId, 0));
    idle();
  }

  private void selectFolder(MainActivity a, int position) {
    ((Spinner) a.findViewById(R.id.spinner_nav)).setSelection(position);
    idle();
  }

  private List<String> folders(MainActivity a) {
    Spinner spinner = a.findViewById(R.id.spinner_nav);
    List<String> names = new ArrayList<>();
    for (int i = 0; i < spinner.getCount(); i++) {
      // Column 1 of the spinner's folder cursor holds the folder name.
      names.add(((Cursor) spinner.getAdapter().getItem(i)).getString(1));
    }
    return names;
  }

  /** Titles of the rows laid out in the task list, top to bottom. */
  private List<String> titles(MainActivity a) {
    RecyclerView list = a.findViewById(R.id.rv_tasks);
    List<String> names = new ArrayList<>();
    // Only laid-out rows are children of the list, which is why the class asks for a tall screen.
    for (int i = 0; i < list.getChildCount(); i++) names.add(text(list.getChildAt(i), R.id.tv_title));
    return names;
  }

  private View row(MainActivity a, String title) {
    int i = titles(a).indexOf(title);
    assertTrue("no row " + title, i >= 0);
    return ((RecyclerView) a.findViewById(R.id.rv_tasks)).getChildAt(i);
  }

  private static String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  private static AlertDialog dialog() {
    // The latest dialog shown, which after a click can be a follow-up dialog.
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static String message(AlertDialog d) {
    return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
  }

  private static void click(AlertDialog d, int which) {
    d.getButton(which).performClick();
    idle();
  }

  private static void pick(AlertDialog d, int position) {
    ListView list = d.getListView();
    // The item is clicked with a null view, so only the position and id reach the dialog's
    // listener.
    list.performItemClick(null, position, list.getItemIdAtPosition(position));
    idle();
  }

  private AlertDialog search(MainActivity a, String text, boolean byName, boolean byComment) {
    menu(a, R.id.search);
    AlertDialog d = dialog();
    ((EditText) d.findViewById(R.id.et_s_search)).setText(text);
    ((CheckBox) d.findViewById(R.id.cb_s_by_name)).setChecked(byName);
    ((CheckBox) d.findViewById(R.id.cb_s_by_comment)).setChecked(byComment);
    click(d, AlertDialog.BUTTON_POSITIVE);
    return d;
  }

  private static View cell(MainActivity a, String date) {
    // Calendar cells are tagged with their date in yyyy-MM-dd form.
    View cell = a.findViewById(R.id.fc_whole_table).findViewWithTag(date);
    assertNotNull("no cell " + date, cell);
    return cell;
  }

  /** The day's cell has the given bottom marker drawable, or none for 0. */
  private static void assertMarker(MainActivity a, String date, int drawable) {
    // Index 3 of the compound drawables is the bottom one, where the markers go.
    Drawable bottom = ((TextView) cell(a, date)).getCompoundDrawables()[3];
    // Drawables are compared by constant state, since each getDrawable call returns a new
    // instance.
    if (drawable == 0) assertNull(bottom);
    else assertSame(ContextCompat.getDrawable(a, drawable).getConstantState(), bottom.getConstantState());
  }

  private static String monthTitle(MainActivity a) {
    return ((TextView) a.findViewById(R.id.fc_month)).getText().toString();
  }

  /** Which empty view shows: "todo", "done", "" for none (both is a fault). */
  private static String empty(MainActivity a) {
    return (shown(a.findViewById(R.id.ll_nothing_todo)) ? "todo" : "")
        + (shown(a.findViewById(R.id.ll_nothing_done)) ? "done" : "");
  }

  private static boolean shown(View v) {
    return v.getVisibility() == View.VISIBLE;
  }

  private static String type(Intent intent) {
    return intent.getComponent().getClassName();
  }

  private static String monthLabel(Context c, int offset) {
    Calendar cal = Calendar.getInstance();
    cal.add(Calendar.MONTH, offset);
    // FORMAT_NO_MONTH_DAY leaves only month and year, followed by " - All" as the calendar title
    // shows while All is selected.
    return DateUtils.formatDateTime(c, cal.getTimeInMillis(), DateUtils.FORMAT_NO_MONTH_DAY) + " - All";
  }
}
