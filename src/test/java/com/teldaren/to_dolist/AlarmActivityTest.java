/*
 * Tests AlarmActivity, started with a taskId extra, against task and subtask rows written straight
 * into the app database. setUp registers the bundled and chosen tones with ShadowMediaPlayer so
 * they can be prepared, while an unregistered URI fails to load. The activity's mediaPlayer field
 * shows which tone plays and when it is released. Ring tone, volume, vibration and duration come
 * from the default shared preferences, and the static wake lock is cleared after each test.
 */
package com.teldaren.to_dolist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.teldaren.to_dolist.utils.MyDBHelper;
import com.teldaren.to_dolist.utils.MyWakeLock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

/** The alarm screen. */
@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {

    /**
     * The bundled tone's URI, the one expected to play when no tone is chosen.
     */
    private static final Uri PERFECT = Uri.parse("android.resource://com.teldaren.to_dolist/raw/perfect");
    /**
     * A chosen tone URI; it loads only because setUp registers it.
     */
    private static final Uri CHOSEN = Uri.parse("content://media/internal/audio/media/7");

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        for (Uri tone : new Uri[]{PERFECT, CHOSEN}) {
            // Each registered source gets a 3000 ms duration and a 0 ms preparation delay, so
            // preparing it completes at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
    }

    @After
    public void tearDown() {
        // The wake lock is static and outlives the activity, so it is nulled to keep one test's
        // lock from reaching the next.
        MyWakeLock.wakeLock = null;
    }

    // The card shows the task, the bundled tone plays, and tapping the card opens the task.
    @Test
    public void showsTaskPlaysToneAndCardOpensTask() throws Exception {
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_MONTH, 3);
        // Three days ahead, in the yyyy-MM-dd text form that the DUE_DATE column holds.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(due.getTime());
        long id = insertTask("Dentist", 5, date, "9:05", "Bring card");
        insertSubtask(id, "Call first", 0);
        insertSubtask(id, "Find address", 1);
        // Subtask state 0 is open and 1 finished; the middle subtask is finished and must be left
        // out of the card.
        insertSubtask(id, "Take bus", 0);

        AlarmActivity activity = start(id);

        // The expected line is the date with weekday and year, two spaces, the time, then " - "
        // and the folder name; FOLDER_ID 3 is the Work folder, so it ends in " - Work".
        String expectedTime = DateUtils.formatDateTime(app, new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime(),
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)
                + "  " + DateUtils.formatDateTime(app, new SimpleDateFormat("HH:mm").parse("9:05").getTime(), DateUtils.FORMAT_SHOW_TIME)
                + " - " + app.getString(R.string.work);
        assertEquals(expectedTime, text(activity, R.id.a_tv_time));
        assertEquals("Dentist", text(activity, R.id.a_tv_task_name));
        assertEquals("Bring card", text(activity, R.id.a_tv_comments));
        // Only the two open subtasks appear, each prefixed " * " and joined by newlines, with no
        // trailing one.
        assertEquals(" * Call first\n * Take bus", text(activity, R.id.a_tv_subtasks));
        View card = activity.findViewById(R.id.a_ll_card);
        // Priority 5 gives the card the high-priority colour.
        assertEquals(ContextCompat.getColor(app, R.color.colorHighPriority), ((ColorDrawable) card.getBackground()).getColor());

        assertEquals(State.STARTED, shadowOf(activity.mediaPlayer).getState());
        assertEquals(PERFECT, shadowOf(activity.mediaPlayer).getSourceUri());
        // Vibration stays off unless its pref is set, and this test does not set it.
        assertFalse(shadowOf(vibrator()).isVibrating());

        card.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(id, opened.getLongExtra("taskId", -1));
        // Opening the task also finishes the alarm screen.
        assertTrue(activity.isFinishing());
    }

    // With every subtask finished, neither the "Subtasks" heading nor its list shows.
    @Test
    public void allSubtasksFinishedHidesSubtaskViews() {
        long id = insertTask("Dentist", 5, "2027-01-05", "9:05", "");
        insertSubtask(id, "Call first", 1);
        insertSubtask(id, "Take bus", 1);

        AlarmActivity activity = start(id);

        // The heading is hidden together with the list, rather than leaving a heading over an
        // empty list.
        assertEquals(View.GONE, activity.findViewById(R.id.a_tv_subtasks_label).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.a_tv_subtasks).getVisibility());
    }

    // The chosen tone plays at the set volume with vibration; mute stops both and restores the volume.
    @Test
    public void chosenToneAndVibrationStopOnMute() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.ring_tone_pref_key), CHOSEN.toString())
                .putString(app.getString(R.string.ring_volume_pref_key), "0.5")
                .putBoolean(app.getString(R.string.ring_vibration_pref_key), true).apply();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The alarm stream starts at 1, the value that mute must restore.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        AlarmActivity activity = start(insertTask("Stretch", 1, "2030-01-02", "", ""));

        MediaPlayer player = activity.mediaPlayer;
        assertEquals(State.STARTED, shadowOf(player).getState());
        assertEquals(CHOSEN, shadowOf(player).getSourceUri());
        // The stream is set to the volume pref times its maximum, truncated: with a maximum of 7
        // and 0.5 it becomes 3.
        assertEquals((int) (audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) * 0.5f),
                audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(shadowOf(vibrator()).isVibrating());

        activity.findViewById(R.id.a_ib_mute).performClick();
        assertEquals(State.END, shadowOf(player).getState());
        // Mute releases the player and drops the field, so a later stop finds no player to
        // release.
        assertNull(activity.mediaPlayer);
        assertTrue(shadowOf(vibrator()).isCancelled());
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // Mute hides its own button once nothing is left to silence.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.a_ib_mute).getVisibility());
    }

    // A chosen tone that cannot be loaded falls back to the bundled one, on the alarm stream.
    @Test
    public void unloadableToneFallsBackToBundledToneOnAlarmStream() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.ring_tone_pref_key), "content://media/internal/audio/media/404")
                .putString(app.getString(R.string.ring_volume_pref_key), "0.5").apply();
        // The 404 URI is never registered, so loading it fails; the bundled tone is also
        // registered under its numeric resource-id URI, so a source given in that form prepares
        // too.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.perfect),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        AlarmActivity activity = start(insertTask("Stretch", 1, "2030-01-02", "", ""));

        assertEquals(State.STARTED, shadowOf(activity.mediaPlayer).getState());
        // The fallback player still uses the alarm stream, the stream whose volume
        // chosenToneAndVibrationStopOnMute sees being changed.
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(activity.mediaPlayer).getAudioAttributes().getVolumeControlStream());
    }

    // The alarm stops by itself once the ring duration (in seconds) has passed.
    @Test
    public void stopsAfterRingDuration() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.ring_duration_pref_key), "5").apply();
        AlarmActivity activity = start(insertTask("Tea", 3, "2030-01-02", "17:00", ""));
        MediaPlayer player = activity.mediaPlayer;

        // With a 5 s duration, 4 s of idling leaves the tone playing and 2 s more, 6 s in all,
        // passes the limit; checking both sides pins the stop to the duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(State.STARTED, shadowOf(player).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(State.END, shadowOf(player).getState());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.a_ib_mute).getVisibility());
        // Stopping on time silences the alarm but leaves the screen open.
        assertFalse(activity.isFinishing());
    }

    // "Go to app" opens the main screen; "Close" first silences, then leaves.
    @Test
    public void goToAppAndClose() {
        long id = insertTask("Tea", 3, "2030-01-02", "17:00", "");
        AlarmActivity goTo = start(id);
        // button() finds a view by its visible label, so these steps follow the button texts
        // rather than view ids.
        button(goTo, R.string.go_to_app).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(goTo).getNextStartedActivity().getComponent().getClassName());
        assertTrue(goTo.isFinishing());

        AlarmActivity close = start(id);
        MediaPlayer player = close.mediaPlayer;
        button(close, R.string.close).performClick();
        assertEquals(State.END, shadowOf(player).getState());
        // The first Close only releases the player; the screen stays open until a second Close.
        assertFalse(close.isFinishing());
        button(close, R.string.close).performClick();
        assertTrue(close.isFinishing());
    }

    private AlarmActivity start(long taskId) {
        // AlarmActivity receives the task id as the long extra "taskId".
        Intent intent = new Intent(app, AlarmActivity.class).putExtra("taskId", taskId);
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();
        // Runs the work posted during setup before the test inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Vibrator vibrator() {
        return (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private static String text(AlarmActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View button(AlarmActivity activity, int textId) {
        ArrayList<View> found = new ArrayList<>();
        // Searches the whole decor view for views whose text matches the label, and requires
        // exactly one, so a second view with the same label fails the test.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        return found.get(0);
    }

    private SQLiteDatabase db() {
        // Each call opens a new connection, which the caller closes after its single insert.
        return new MyDBHelper(app).getWritableDatabase();
    }

    private long insertTask(String name, int priority, String date, String time, String comment) {
        ContentValues v = new ContentValues();
        v.put("NAME", name);
        // Every task goes into folder 3, Work.
        v.put("FOLDER_ID", 3);
        v.put("PRIORITY", priority);
        v.put("DUE_DATE", date);
        v.put("DUE_TIME", time);
        // REMIND_OPTION 0, REPEAT_PERIOD -1 and SECONDS -1 are the same for every task; only name,
        // priority, date, time and comment vary.
        v.put("REMIND_OPTION", 0);
        v.put("REPEAT_PERIOD", -1);
        v.put("COMMENT", comment);
        v.put("SECONDS", -1);
        SQLiteDatabase db = db();
        long id = db.insert("TASK", null, v);
        db.close();
        return id;
    }

    private void insertSubtask(long taskId, String name, int state) {
        ContentValues v = new ContentValues();
        v.put("NAME", name);
        v.put("FOLDER_ID", 3);
        v.put("TASK_ID", taskId);
        // STATE 0 marks an open subtask and 1 a finished one.
        v.put("STATE", state);
        SQLiteDatabase db = db();
        db.insert("SUBTASK", null, v);
        db.close();
    }
}
