package app.listeners;

import android.content.DialogInterface;

import com.teldaren.to_dolist.TaskActivity;

/**
 * Mirrors each checked or unchecked day straight into repeatDays at the clicked index.
 */
public class SelectionChangeListener implements DialogInterface.OnMultiChoiceClickListener {

    public final TaskActivity activity;

    public SelectionChangeListener(TaskActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            activity.repeatDays[which] = isChecked;
    }
}
