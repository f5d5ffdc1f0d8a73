/*
 * On the dialog's confirm button, refreshes the activity's repeat-days text, but only if at least
 * one day is checked.
 */
package app.listeners;

import android.content.DialogInterface;

import com.teldaren.to_dolist.TaskActivity;

public class ConfirmSelectionListener implements DialogInterface.OnClickListener {

    public final TaskActivity activity;

    public ConfirmSelectionListener (TaskActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Looking for a one "true" value in checked days
        for (int i = 0; i < activity.repeatDays.length; i++) {
            if (activity.repeatDays[i]) {
                activity.updateRepeatDaysText();
                // Setting i to the length ends the loop, so the text update runs once however many
                // days are true; with none true it never runs.
                i = activity.repeatDays.length;
            }
        }
    }
}
