/*
 * Drives the settings screen through Robolectric, reaching it the way a user does: MainActivity is
 * started, its toolbar preferences item is fired, and the captured intent builds SettingsActivity.
 * Assertions then read the preference fragment's list, window backgrounds, the app's shared
 * preferences and the task database. Tests seed the database directly with insertTask before
 * starting any activity. Each step that can post work is followed by idle(), so recreations and
 * callbacks have run before anything is checked. Storage permissions start denied in setUp, and
 * the test that needs export and import to succeed grants them first.
 */
package com.teldaren.to_dolist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.RingtonePreference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.listeners.SettingsFragment;

import com.teldaren.to_dolist.utils.MyDBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

/** Settings screen, less-fun mode, export and import of the data. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Robolectric's application for the current test, shared by the helpers for strings, colours,
     * preferences and the database.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Makes the PowerManager shadow report this package as exempt from battery optimizations
        // before any activity starts.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Denied by default, so an export click goes down the permission-request path unless a
        // test grants these first.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void menuOpensSettingsWithAllEntries() {
        // Reached through the main screen's menu, not built directly, so the menu wiring and the
        // intent are tested too.
        SettingsActivity settings = openSettings(startMain()).get();
        SettingsFragment fragment = fragment(settings);

        assertTrue(pref(fragment, R.string.less_fun_pref_key) instanceof CheckBoxPreference);
        assertTrue(pref(fragment, R.string.ring_tone_pref_key) instanceof RingtonePreference);
        assertTrue(pref(fragment, R.string.ring_volume_pref_key) instanceof ListPreference);
        assertTrue(pref(fragment, R.string.ring_vibration_pref_key) instanceof CheckBoxPreference);
        assertTrue(pref(fragment, R.string.ring_duration_pref_key) instanceof ListPreference);
        assertNotNull(pref(fragment, R.string.export_pref_key));
        assertNotNull(pref(fragment, R.string.import_pref_key));
        // Seven rows for the seven keys found above, so the list holds no extra rows beyond those
        // preferences.
        assertEquals(7, listView(fragment).getAdapter().getCount());
        assertEquals(color(R.color.colorBackground), windowColor(settings));
    }

    // Every row's title reads light on the dark settings background.
    @Test
    public void preferenceTitlesAreLightOnTheDarkBackground() {
        ListView list = listView(fragment(openSettings(startMain()).get()));
        // All seven rows must be laid out as children for the loop below to reach every title; a
        // row scrolled out of view would not be a child.
        assertEquals(7, list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(android.R.id.title);
            // The row's title text is the failure message, so a failing run names the dark row.
            assertTrue(title.getText().toString(), Color.luminance(title.getCurrentTextColor()) > 0.5f);
        }
    }

    @Test
    public void lessFunRecreatesSettingsAndRecolorsMainScreen() {
        // The task is due on the first of the month so the main screen has a list row and a
        // calendar cell to recolour.
        String firstOfMonth = firstOfThisMonth();
        insertTask("Low", 1, firstOfMonth);
        ActivityController<MainActivity> mainController = startMain();
        ActivityController<SettingsActivity> settingsController = openSettings(mainController);
        SettingsActivity before = settingsController.get();

        ((CheckBoxPreference) pref(fragment(before), R.string.less_fun_pref_key)).setChecked(true);
        // Ticking the box fires the preference listener, which recreates the activity; idle lets
        // that recreation run.
        idle();

        SettingsActivity after = settingsController.get();
        // The controller now hands out the recreated instance, so a different object proves a
        // recreation happened.
        assertNotSame(before, after);
        assertEquals(color(R.color.colorBackgroundLessFun), windowColor(after));
        SharedPreferences prefs = appPrefs();
        assertTrue(prefs.getBoolean(app.getString(R.string.less_fun_pref_key), false));
        // This flag is how the settings screen tells the main screen to rebuild itself when it
        // returns.
        assertTrue(prefs.getBoolean(app.getString(R.string.need_to_recreate_pref_key), false));

        // Back on the main screen: it recreates itself in less-fun colours.
        settingsController.pause().stop().destroy();
        // Pause then resume replays returning to the main screen, which is where the flag is read.
        mainController.pause().resume();
        idle();
        MainActivity main = mainController.get();
        assertTrue(main.lessFunMode);
        // The default here is true, so passing needs the key present and set to false: the main
        // screen consumed the flag.
        assertFalse(prefs.getBoolean(app.getString(R.string.need_to_recreate_pref_key), true));
        assertEquals(color(R.color.colorBackgroundLessFun), windowColor(main));
        // Position 0 is the only task inserted, the priority-1 "Low" one.
        View row = main.taskList.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(color(R.color.colorLowPriorityLessFun), ((ColorDrawable) row.getBackground()).getColor());
        // Compound drawable index 3 is the bottom one, the marker under the calendar day.
        Drawable marker = dayCell(main, firstOfMonth).getCompoundDrawables()[3];
        assertEquals(R.drawable.day_l_lessfun, shadowOf(marker).getCreatedFromResId());
    }

    @Test
    public void exportThenImportRestoresDeletedTask() {
        String date = firstOfThisMonth();
        // Two tasks so that, after one is deleted, a count of 2 can only come from the backup.
        insertTask("First", 1, date);
        long second = insertTask("Second", 5, date);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        SettingsActivity settings = openSettings(startMain()).get();
        // Any file left from an earlier run is removed, so existence after the click proves this
        // export wrote it.
        settings.getBackupFile().delete();

        clickPref(fragment(settings), R.string.export_pref_key);
        assertTrue(settings.getBackupFile().exists());

        // A separate connection removes the second task behind the activity's back, between export
        // and import.
        SQLiteDatabase db = new MyDBHelper(app).getWritableDatabase();
        db.delete("TASK", "_id = ?", new String[]{Long.toString(second)});
        db.close();
        clickPref(fragment(settings), R.string.import_pref_key);
        // Import may finish through posted work, so the looper runs before the flags are read.
        idle();

        SharedPreferences prefs = appPrefs();
        assertTrue(prefs.getBoolean(app.getString(R.string.need_to_recreate_pref_key), false));
        assertTrue(prefs.getBoolean("updateAdapter", false));
        // A fresh main screen reloads from the database; two rows means the deleted task came back
        // from the file.
        MainActivity main = startMain().get();
        assertEquals(2, main.taskList.getAdapter().getItemCount());
    }

    @Test
    public void exportWithoutPermissionAsksAndWritesOnlyWhenGranted() {
        insertTask("Only", 3, firstOfThisMonth());
        SettingsActivity settings = openSettings(startMain()).get();
        settings.getBackupFile().delete();

        clickPref(fragment(settings), R.string.export_pref_key);
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        // Request code 1 is the one passed back to onRequestPermissionsResult below.
        assertEquals(1, request.requestCode);
        assertTrue(java.util.Arrays.asList(request.requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // Nothing is written while the request is still pending.
        assertFalse(settings.getBackupFile().exists());

        String[] perms = request.requestedPermissions;
        settings.onRequestPermissionsResult(1, perms,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // An empty result, as when a request is cancelled, must not export either.
        settings.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertFalse(settings.getBackupFile().exists());

        settings.onRequestPermissionsResult(1, perms,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Only the granted result with request code 1 writes the backup file.
        assertTrue(settings.getBackupFile().exists());
    }

    // ---- helpers ----

    private ActivityController<MainActivity> startMain() {
        // setup() runs create, start and resume; idle then drains whatever those posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    private ActivityController<SettingsActivity> openSettings(ActivityController<MainActivity> main) {
        MainActivity activity = main.get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // True means the menu item was handled; the started activity is recorded by the shadow
        // rather than launched.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.preferences, 0));
        // Pops the intent MainActivity just started, so it must be read once per menu click.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, next).setup();
        idle();
        return controller;
    }

    private static SettingsFragment fragment(SettingsActivity settings) {
        // The preference fragment sits in the platform FragmentManager under the activity's
        // content view, not a support one.
        return (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private Preference pref(SettingsFragment fragment, int keyRes) {
        // Looks the preference up by the string behind the key resource, which is what the
        // fragment registers keys under.
        return fragment.findPreference(app.getString(keyRes));
    }

    private static ListView listView(SettingsFragment fragment) {
        // android.R.id.list is the ListView a platform PreferenceFragment lays its rows out in.
        return fragment.getView().findViewById(android.R.id.list);
    }

    /** Clicks the preference's row in the settings list, as a tap would. */
    private void clickPref(SettingsFragment fragment, int keyRes) {
        Preference target = pref(fragment, keyRes);
        ListView list = listView(fragment);
        // The row is matched by identity against the adapter's items, so the click lands on the
        // exact Preference object found by key.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == target) {
                // A null view is enough here: the list dispatches the click by position and id.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // Fails loudly when the preference is in the fragment but not shown as a row.
        throw new AssertionError("no row for " + target.getKey());
    }

    private long insertTask(String name, int priority, String date) {
        SQLiteDatabase db = new MyDBHelper(app).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("NAME", name);
        // Seeded into folder 3; -1 fills the reminder, repeat and seconds columns, and DUE_TIME is
        // left empty.
        values.put("FOLDER_ID", 3);
        values.put("PRIORITY", priority);
        values.put("DUE_DATE", date);
        values.put("DUE_TIME", "");
        values.put("REMIND_OPTION", -1);
        values.put("REPEAT_PERIOD", -1);
        values.put("COMMENT", "");
        values.put("SECONDS", -1);
        // Returns the new row id, or -1 if the insert failed, which the export test would then
        // delete nothing with.
        long id = db.insert("TASK", null, values);
        db.close();
        return id;
    }

    private static String firstOfThisMonth() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // Same yyyy-MM-dd form the DUE_DATE column and the calendar cells' tags are compared in.
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }

    private static TextView dayCell(MainActivity main, String date) {
        // Cells are found by their tag, which must equal the date string exactly.
        for (TextView cell : main.calendarFragment.dayViews) {
            if (date.equals(cell.getTag())) {
                return cell;
            }
        }
        throw new AssertionError("no calendar cell for " + date);
    }

    private SharedPreferences appPrefs() {
        return app.getSharedPreferences(app.getString(R.string.app_prefs), Context.MODE_PRIVATE);
    }

    private int color(int res) {
        return ContextCompat.getColor(app, res);
    }

    private static int windowColor(android.app.Activity activity) {
        // The cast assumes the window background is a plain ColorDrawable; anything else throws
        // ClassCastException.
        return ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor();
    }

    private static void idle() {
        // Runs main-looper tasks due within the next second of shadow time, including short
        // delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
