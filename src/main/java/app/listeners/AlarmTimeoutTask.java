/*
 * Runnable that, when run, stops the alarm of the AlarmActivity it was built with, through
 * AlarmActivity's static stopAlarm.
 */
package app.listeners;

import com.teldaren.to_dolist.AlarmActivity;

public class AlarmTimeoutTask implements Runnable {

    public final AlarmActivity activity;

    public AlarmTimeoutTask(AlarmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        AlarmActivity.stopAlarm(this.activity);
    }
}
