/*
 * Handles a dialog button by doing nothing at all; the TaskActivity given at construction is kept
 * but never used here.
 */
package app.listeners;

import android.content.DialogInterface;

import com.teldaren.to_dolist.TaskActivity;

public class CancelTaskDialogListener implements DialogInterface.OnClickListener {

    public final TaskActivity activity;

    public CancelTaskDialogListener(TaskActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
