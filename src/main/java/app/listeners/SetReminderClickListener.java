/*
 * Sums four dialog fields, for minutes, hours, days and weeks, into a repeat period in
 * milliseconds and stores it on the activity when it is above one second. It then writes the
 * activity's current period back onto the repeat button as a short label of weeks, days, hours and
 * minutes. Fields that are missing, empty or unparsable add nothing, so the period can stay at its
 * previous value. The keyboard is hidden and the dialog closed on every click.
 */
package app.listeners;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.teldaren.to_dolist.R;
import com.teldaren.to_dolist.TaskActivity;

public class SetReminderClickListener implements View.OnClickListener {

    public final TaskActivity activity;
    public final AlertDialog dialog;

    public SetReminderClickListener (TaskActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        EditText repeatMinField = dialog.findViewById(R.id.et_ct_min);
        EditText repeatHoursField = dialog.findViewById(R.id.et_ct_hours);
        EditText repeatDaysField = dialog.findViewById(R.id.et_ct_days);
        EditText repeatWeeksField = dialog.findViewById(R.id.et_ct_weeks);
        if (repeatDaysField != null) {
            repeatDaysField.setFocusable(true);
            repeatDaysField.requestFocus();
        }
        long repeatMillis = 0; // Repeat period in milliseconds
        if (repeatMinField != null) {
            repeatMinField.requestFocus();
            String repeatMinStr = repeatMinField.getText().toString();
            if (!repeatMinStr.isEmpty()) {
                try {
                    // The long literals make each product long; Integer.parseInt still rejects
                    // text beyond the int range with NumberFormatException, which is logged and
                    // skipped.
                    repeatMillis = Integer.parseInt(repeatMinStr) * 60L * 1000L; // Adding minutes to the repeat period
                } catch (NumberFormatException en) {
                    en.printStackTrace();
                }
            }
        }
        if (repeatHoursField != null) {
            repeatHoursField.requestFocus();
            String repeatHourStr = repeatHoursField.getText().toString();
            if (!repeatHourStr.isEmpty()) {
                try {
                    repeatMillis += Integer.parseInt(repeatHourStr) * 60L * 60L * 1000L; // Adding hours to the repeat period
                } catch (NumberFormatException en) {
                    en.printStackTrace();
                }
            }
        }
        if (repeatDaysField != null) {
            repeatDaysField.requestFocus();
            String repeatDayStr = repeatDaysField.getText().toString();
            if (!repeatDayStr.isEmpty()) {
                try {
                    // Example: 1 day and 2 hours gives 86,400,000 + 7,200,000 = 93,600,000 ms.
                    repeatMillis += Integer.parseInt(repeatDayStr) * 24L * 60L * 60L * 1000L; // Adding days to the repeat period
                } catch (NumberFormatException en) {
                    en.printStackTrace();
                }
            }
        }
        if (repeatWeeksField != null) {
            repeatWeeksField.requestFocus();
            String repeatWeekStr = repeatWeeksField.getText().toString();
            if (!repeatWeekStr.isEmpty()) {
                try {
                    repeatMillis += Integer.parseInt(repeatWeekStr) * 7L * 24L * 60L * 60L * 1000L; // Adding weeks to the repeat period
                } catch (NumberFormatException en) {
                    en.printStackTrace();
                }
            }
        }
        // Each field counts in whole minutes, so any positive total is at least 60,000 ms; a zero
        // or negative total keeps the earlier repeatPeriod.
        if (repeatMillis > 1000) {
            activity.repeatPeriod = repeatMillis;
        }
        // Split the repeat period into weeks, days, hours and minutes
        // Set it up on the Repeat period button
        long millis = activity.repeatPeriod;
        // The label is built from repeatPeriod, not repeatMillis, so it also shows a period this
        // click left unchanged. Each unit is divided out and only its remainder passes on; the
        // largest divisor, 604,800,000 ms per week, is within int range.
        long weeks = (millis / (1000 * 60 * 60 * 24 * 7));
        millis %= (1000 * 60 * 60 * 24 * 7);
        long days = (millis / (1000 * 60 * 60 * 24));
        millis %= (1000 * 60 * 60 * 24);
        long hours = (millis / (1000 * 60 * 60));
        millis %= (1000 * 60 * 60);
        long minutes = (millis / (1000 * 60));
        String repeatPeriodStr = "";
        // Tracing 93,600,000 ms gives weeks 0 and days 1, and the remaining 7,200,000 gives hours
        // 2 and minutes 0, so the label holds only the day and hour parts. Units of zero are left
        // out and seconds are dropped.
        if (weeks > 0) {
            repeatPeriodStr = repeatPeriodStr.concat(weeks + " " + activity.getResources().getString(R.string.week_short) + " ");
        }
        if (days > 0) {
            repeatPeriodStr = repeatPeriodStr.concat(+days + " " + activity.getResources().getString(R.string.day_short) + " ");
        }
        if (hours > 0) {
            repeatPeriodStr = repeatPeriodStr.concat(hours + " " + activity.getResources().getString(R.string.hour_short) + " ");
        }
        if (minutes > 0) {
            repeatPeriodStr = repeatPeriodStr.concat(minutes + " " + activity.getResources().getString(R.string.minute_short) + " ");
        }
        // Set it on the button if we have something to insert
        if (!repeatPeriodStr.isEmpty()) {
            // A period under one minute gives an empty label, so the button text stays as it was.
            activity.repeatButton.setText(repeatPeriodStr);
        }
        activity.hideKeyboard(activity.repeatButton); // Hide the keyboard
        dialog.dismiss();
    }
}
