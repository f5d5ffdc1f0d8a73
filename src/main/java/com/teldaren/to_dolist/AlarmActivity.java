/*
 * Shows a full-screen reminder for one task whose id arrives in the "taskId" extra: onCreate reads
 * the task row, its folder name and its unfinished subtasks from the database and fills the card.
 * Sound and vibration start in onResume only while the mute button is visible, so that button's
 * visibility is the shared record of whether the alarm is still ringing. Ring tone, volume,
 * vibration and duration come from the default shared preferences, and the theme comes from
 * app_prefs. onPause, onMute and stopAlarm all stop output through releaseMediaPlayer,
 * cancelVibration and restoreVolume. An AlarmTimeoutTask is posted after the ring duration and is
 * removed in onPause.
 */
package com.teldaren.to_dolist;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.listeners.AlarmTimeoutTask;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.teldaren.to_dolist.utils.MyDBHelper;
import com.teldaren.to_dolist.utils.MyWakeLock;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AlarmActivity extends AppCompatActivity {

    /**
     * Parses the stored due date string; a parse failure leaves the shown date empty.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    /**
     * Null whenever no sound is playing; releaseMediaPlayer sets it back to null, so repeated stop
     * calls do nothing.
     */
    public MediaPlayer mediaPlayer;
    public Vibrator vibrator;
    /**
     * Set true once vibration starts and gates cancelVibration, because vibrator stays null when
     * no vibration was requested.
     */
    public boolean vibrating;
    public Handler handler;
    public Runnable timeoutRunnable;
    public ImageView muteButton;
    public AudioManager audioManager;

    public Animation rotateAnimation;
    /**
     * Fraction of the maximum alarm-stream volume, parsed from a preference string; -1 means play
     * on the ring stream at the user's ringer volume and leave the alarm stream alone.
     */
    public float volume;
    /**
     * Alarm-stream volume read just before it is overwritten, put back by restoreVolume.
     */
    public int savedVolume;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("Alarm BRAVO", "onCreate: CREATE");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // app_prefs holds only the theme choice here, while the ring settings below come from the
        // default preferences.
        SharedPreferences preferences = getSharedPreferences(getString(R.string.app_prefs), Context.MODE_PRIVATE);
        boolean isLessFun = preferences.getBoolean(getString(R.string.less_fun_pref_key), false);
        getWindow().setBackgroundDrawableResource(isLessFun ? R.color.colorBackgroundLessFun : R.color.colorBackground);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        volume = Float.parseFloat(prefs.getString(getString(R.string.ring_volume_pref_key), getString(R.string._1_0)));

        Intent intent = getIntent();
        // -1 marks a launch without a task id.
        long taskId = intent.getLongExtra("taskId", -1);
        if(taskId == -1){
            finish();
        }

        MyDBHelper helper = new MyDBHelper(AlarmActivity.this);
        SQLiteDatabase database = helper.getWritableDatabase();
        String args[] = {Long.toString(taskId)};
        // Both queries bind the same id: the task row by primary key and its subtasks by TASK_ID.
        Cursor taskCur = database.rawQuery("SELECT * FROM TASK WHERE _id = ?;", args);
        Cursor subTasksCur = database.rawQuery("SELECT * FROM SUBTASK WHERE TASK_ID = ?;", args);

        if(taskCur == null){ finish(); }
        if(taskCur.moveToFirst()){
            // Columns are read by position, so these indices follow the TASK table's column order:
            // 1 text, 2 folder id, 3 priority, 4 date, 5 time, 8 notes.
            String taskText = taskCur.getString(1);
            String folder = taskCur.getString(2);
            int priority = taskCur.getInt(3);
            String dateString = taskCur.getString(4).trim();
            String timeString = taskCur.getString(5).trim();
            String notes = taskCur.getString(8);

            String folderText = "";
            // The folder column holds a FOLDER row id; with no matching row the folder text stays
            // empty.
            Cursor folderCur = database.rawQuery("SELECT * FROM FOLDER WHERE _id = ?;", new String[]{folder});
            if(folderCur != null && folderCur.moveToFirst())
                folderText = folderCur.getString(1);

            String dateText = "";
            try {
                // Stored as yyyy-MM-dd and shown as an abbreviated weekday, date and year in the
                // device locale.
                Date date = dateFormat.parse(dateString);
                dateText = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String timeText = "";
            try {
                // Only hours and minutes are parsed, so the Date lands on the epoch day and only
                // its time part is displayed.
                Date time = timeFormat.parse(timeString);
                timeText = DateUtils.formatDateTime(this, time.getTime(), DateUtils.FORMAT_SHOW_TIME);
            } catch (Exception e) {
                e.printStackTrace();
            }

            LinearLayout container = findViewById(R.id.a_ll_card);
            TextView timeTextView = findViewById(R.id.a_tv_time);
            TextView taskTextView = findViewById(R.id.a_tv_task_name);
            TextView notesLabelTextView = findViewById(R.id.a_tv_comments_label);
            TextView notesTextView = findViewById(R.id.a_tv_comments);
            TextView subtasksLabelTextView = findViewById(R.id.a_tv_subtasks_label);
            TextView subtasksTextView = findViewById(R.id.a_tv_subtasks);

            muteButton = findViewById(R.id.a_ib_mute);
            rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
            // The spinning mute button doubles as the ringing indicator that onResume and
            // onBackPressed check.
            muteButton.startAnimation(rotateAnimation);

            // The trim drops the double space when the date is empty: a failed date parse with
            // time "9:30 AM" and folder "Work" gives "9:30 AM - Work".
            timeTextView.setText(dateText.concat("  ").concat(timeText).trim().concat(" - ").concat(folderText));
            taskTextView.setText(taskText);
            // An empty notes string hides both the label and the text.
            if(notes.length() > 0){
                notesLabelTextView.setVisibility(View.VISIBLE);
                notesTextView.setVisibility(View.VISIBLE);
                notesTextView.setText(notes);
            }
            else{
                notesLabelTextView.setVisibility(View.GONE);
                notesTextView.setVisibility(View.GONE);
            }


            if(subTasksCur != null && subTasksCur.moveToFirst()){

                // Items get " * " bullets with a newline before each one after the first, so open
                // subtasks A and B give " * A\n * B".
                String subTasksList = "";
                int addedCounter = 1;
                // Column 4 is the subtask state, and 0 means unfinished.
                int stateColumnIndex = 4;
                do {
                    // Only unfinished subtasks are listed
                    if(subTasksCur.getInt(stateColumnIndex) != 0)
                        continue;

                    // The continue above still reaches moveToNext in the while condition, so
                    // finished rows are skipped without stalling the loop; addedCounter counts
                    // only listed rows.
                    if(addedCounter == 1)
                        subTasksList = subTasksList.concat(" * ").concat(subTasksCur.getString(1));
                    else
                        subTasksList = subTasksList.concat("\n * ").concat(subTasksCur.getString(1));
                    addedCounter++;

                } while (subTasksCur.moveToNext());

                // When every subtask is finished the list stays empty and both views keep the
                // visibility the layout gives them.
                if(subTasksList.length() > 0) {
                    subtasksLabelTextView.setVisibility(View.VISIBLE);
                    subtasksTextView.setVisibility(View.VISIBLE);
                    subtasksTextView.setText(subTasksList);
                }
            }
            else{
                subtasksLabelTextView.setVisibility(View.GONE);
                subtasksTextView.setVisibility(View.GONE);
            }

            // Only priorities 1, 3 and 5 recolor the card; any other value keeps the layout's
            // background.
            switch (priority){
                case 1:
                    container.setBackgroundColor(ContextCompat.getColor(AlarmActivity.this, isLessFun ? R.color.colorLowPriorityLessFun : R.color.colorLowPriority));
                    break;
                case 3:
                    container.setBackgroundColor(ContextCompat.getColor(AlarmActivity.this, isLessFun ? R.color.colorMediumPriorityLessFun : R.color.colorMediumPriority));
                    break;
                case 5:
                    container.setBackgroundColor(ContextCompat.getColor(AlarmActivity.this, isLessFun ? R.color.colorHighPriorityLessFun : R.color.colorHighPriority));
                    break;
            }

            // The views are filled by now; later code uses only fields and the captured taskId, so
            // the cursors and database can be closed.
            taskCur.close();
            if(subTasksCur != null) subTasksCur.close();
            if(folderCur != null) folderCur.close();
            database.close();

            // Tapping the card opens the main screen for this task in a new task and finishes, and
            // the resulting onPause stops the sound.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClassName(AlarmActivity.this, getPackageName() + ".MainActivity");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("taskId", taskId);
                    startActivity(intent);
                    finish();
                }
            });
        }
        else{
            taskCur.close();
            if(subTasksCur != null) subTasksCur.close();
            database.close();
            finish();
        }

        // Paired with lockOff in onDestroy and in stopAlarm.
        MyWakeLock.lockOn(this, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // After onMute or stopAlarm hides the button, returning to the screen skips this block and
        // only re-arms the timeout.
        if(muteButton.getVisibility() == View.VISIBLE) {
            // Still ringing: show over the lock screen again, as onPause cleared the flags.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            String ringTone = prefs.getString(getString(R.string.ring_tone_pref_key), getString(R.string.perfect));
            boolean vibro = prefs.getBoolean(getString(R.string.ring_vibration_pref_key), false);

            Uri uri;
            // The "perfect" value selects the bundled melody, addressed as an android.resource URI
            // built from the resource's package, type and entry names.
            if (ringTone.equals(getString(R.string.perfect))) {

                try {
                    Resources res = getResources();
                    uri = new Uri.Builder()
                            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                            .authority(res.getResourcePackageName(R.raw.perfect))
                            .appendPath(res.getResourceTypeName(R.raw.perfect))
                            .appendPath(res.getResourceEntryName(R.raw.perfect))
                            .build();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                    uri = null;
                }

            } else {
                try {
                    // Any other non-empty value is treated as a URI string; a parse exception
                    // falls back to the bundled melody.
                    uri = Uri.parse(ringTone);
                } catch (Exception e) {
                    e.printStackTrace();
                    Resources res = getResources();
                    uri = new Uri.Builder()
                            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                            .authority(res.getResourcePackageName(R.raw.perfect))
                            .appendPath(res.getResourceTypeName(R.raw.perfect))
                            .appendPath(res.getResourceEntryName(R.raw.perfect))
                            .build();
                }
            }

            mediaPlayer = new MediaPlayer();

            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            // With a fraction set, the player uses the alarm stream, and that stream is set to its
            // maximum times the fraction, truncated: max 7 and 0.5 give 3.
            if (volume > -1) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                try{
                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM) * volume), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            }

            // Vibration runs when it is enabled, when no tone is chosen, or when ring-stream mode
            // finds the ringer volume at zero.
            if (vibro || ringTone.isEmpty() || (volume == -1 && audioManager.getStreamVolume(AudioManager.STREAM_RING) == 0)) {
                try {
                    vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    if (vibrator != null) {
                        if (vibrator.hasVibrator()) {
                            Log.d("Alarm BRAVO", "Can Vibrate = " + "YES");
                            // The pattern starts at once, then alternates 100 ms buzzes with 1000
                            // ms pauses; repeat index -1 plays it through once instead of looping.
                            long[] pattern = {0L, 100L, 1000L, 100L, 1000L, 100L, 1000L, 100L, 1000L, 100L, 1000L, 100L, 1000L, 100L, 1000L, 100L, 1000L, 100L, 1000L, 100L, 1000L, 100L, 1000L, 100L, 1000L, 100L, 1000L, 100L, 1000L, 100L, 1000L, 100L, 1000L, 100L, 1000L, 100L, 1000L, 100L, 1000L, 100L, 1000L};
                            vibrating = true;
                            vibrator.vibrate(pattern, -1);
                        } else {
                            Log.d("Alarm BRAVO", "Can Vibrate = " + "NO");
                        }
                    }
                } catch (Exception e) {
                    Log.d("Alarm BRAVO", "initMediaPlayer: vibrator fail");
                    e.printStackTrace();
                }
            }

            // Sound plays unless the tone is empty or ring-stream mode finds the ringer at zero,
            // the same cases that force vibration above.
            if (!ringTone.isEmpty() && !(volume == -1 && audioManager.getStreamVolume(AudioManager.STREAM_RING) == 0)) {
                try {
                    mediaPlayer.setDataSource(AlarmActivity.this, uri);
                    // Wake mode keeps the device awake while the player runs, and looping keeps
                    // the tone going until the player is released.
                    mediaPlayer.setWakeMode(AlarmActivity.this, PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP);
                    mediaPlayer.setLooping(true);
                    mediaPlayer.setVolume(1.0f, 1.0f);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Alarm BRAVO", "initMediaPlayer: URI ERROR");
                    // Fall back to the bundled melody, on the same stream as the failed player
                    mediaPlayer.release();
                    // MediaPlayer.create returns an already prepared player, so start follows
                    // without prepare.
                    mediaPlayer = MediaPlayer.create(AlarmActivity.this, R.raw.perfect,
                            new AudioAttributes.Builder().setLegacyStreamType(volume > -1 ?
                                    AudioManager.STREAM_ALARM : AudioManager.STREAM_RING).build(),
                            audioManager.generateAudioSessionId());
                    mediaPlayer.setWakeMode(AlarmActivity.this, PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP);
                    mediaPlayer.setLooping(true);
                    mediaPlayer.setVolume(1.0f, 1.0f);
                    mediaPlayer.start();
                }
            }

        }

        // Duration is in seconds from a preference string; -1 maps to 120 seconds, and 60 gives a
        // 60000 ms delay.
        int duration = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString(getString(R.string.ring_duration_pref_key), getString(R.string._60)));
        if(duration == -1) duration = 120;
        // Stops the alarm once the ring duration (in seconds) has passed
        handler = new Handler();
        timeoutRunnable = new AlarmTimeoutTask(AlarmActivity.this);
        // Posted on every resume, including after a mute, and removed in onPause, so each visit
        // gets a fresh full timeout.
        handler.postDelayed(timeoutRunnable, duration * 1000);

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Lets the alarm appear over the lock screen, dismiss the keyguard, turn the screen on and
        // keep it on from the moment the window attaches.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onAttachedToWindow();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Output stops whenever the screen leaves the foreground; onResume starts it again if the
        // mute button is still visible.
        releaseMediaPlayer();
        cancelVibration();
        // Leaving the screen stops the sound, so these flags are cleared to let the device lock
        // and sleep again; onResume sets them again while the alarm still rings.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        restoreVolume();
        if(handler != null)
            handler.removeCallbacks(timeoutRunnable);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Releases the wake lock taken in onCreate.
        MyWakeLock.lockOff();
    }

    public void restoreVolume() {
        if(audioManager == null)
            return;

        // Only the alarm-stream path changed a volume, so ring-stream mode has nothing to put
        // back.
        if(volume > -1){
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0);
        }
    }

    public void cancelVibration() {
        if(!vibrating) return;
        try {
            vibrator.cancel();
        } catch (Exception e) {
            Log.d("Alarm BRAVO", "onMute: vibrator cancel went wrong");
            e.printStackTrace();
        }
    }

    public void releaseMediaPlayer(){
        if(mediaPlayer == null) return;

        // Stop is called only while playing; reset and release free the player either way.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.reset();
        mediaPlayer.release();
        mediaPlayer = null;
    }

    /**
     * Hides the button first so a later onResume does not ring again, then stops output and
     * restores the volume.
     */
    public void onMute(View view) {
        hideMuteButton();
        releaseMediaPlayer();
        cancelVibration();
        restoreVolume();
    }

    /**
     * Does what onMute does, then also clears the lock-screen flags and releases the wake lock;
     * the screen itself stays open.
     */
    public static void stopAlarm(AlarmActivity instance){
        instance.hideMuteButton();
        instance.releaseMediaPlayer();
        instance.cancelVibration();
        instance.restoreVolume();
        instance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        MyWakeLock.lockOff();
    }

    public void hideMuteButton() {
        // Returns early once the button is hidden, so repeated calls do nothing.
        if(muteButton.getVisibility() == View.INVISIBLE)
            return;
        muteButton.clearAnimation();
        muteButton.setVisibility(View.INVISIBLE);
        muteButton.setClickable(false);
    }

    @Override
    public void onBackPressed() {
        // While ringing, Back only mutes; a second Back leaves the screen.
        if(muteButton.getVisibility() == View.VISIBLE)
            onMute(null);
        else
            super.onBackPressed();
    }

    /**
     * Close behaves like Back: the first press mutes a ringing alarm, the next one leaves.
     */
    public void onClose(View view) {
        onBackPressed();
    }

    public void onGoToApp(View view) {
        Intent intent = new Intent();
        // Clearing the existing task makes the main screen start fresh instead of returning to an
        // older stack.
        intent.setClassName(this, getPackageName() + ".MainActivity").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
