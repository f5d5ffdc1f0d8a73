/*
 * Combines the dialog's hours and minutes fields into a total number of minutes and stores it,
 * negated, as the activity's reminder offset. It then refreshes the remind button, hides the
 * keyboard and closes the dialog on every click.
 */
package app.listeners;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.teldaren.to_dolist.R;
import com.teldaren.to_dolist.TaskActivity;

public class SetDurationClickListener implements View.OnClickListener {

    public final TaskActivity activity;
    public final AlertDialog dialog;

    public SetDurationClickListener (TaskActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        EditText hours = dialog.findViewById(R.id.et_hours);
        EditText minutes = dialog.findViewById(R.id.et_minutes);
        int duration = 0; // Duration storage variable
        if (hours != null) {
            hours.requestFocus();
            if (!TextUtils.isEmpty(hours.getText())) {
                try {
                    // Example: 1 hour and 30 minutes gives 60 + 30 = 90, stored as -90. Text that
                    // does not parse is logged and counts as zero.
                    duration = Integer.parseInt(hours.getText().toString()) * 60; // Adding hours to durations
                } catch (NumberFormatException en) {
                    en.printStackTrace();
                }
            }
        }
        if (minutes != null && !TextUtils.isEmpty(minutes.getText())) {
            try {
                duration += Integer.parseInt(minutes.getText().toString()); // Adding minutes to durations
            } catch (NumberFormatException em) {
                em.printStackTrace();
            }
        }
        // A duration of exactly one minute is raised to two
        if (duration == 1) {
            duration++;
        }
        // With both fields empty the total stays 0, so the offset becomes 0.
        activity.remindOffset = -duration;
        activity.updateRemindButton();
        activity.hideKeyboard(activity.repeatButton); // Hide the keyboard
        dialog.dismiss();
    }
}
