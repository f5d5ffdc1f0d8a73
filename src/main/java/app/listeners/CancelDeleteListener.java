/*
 * Handles a dialog button by doing nothing, so pressing it changes no state; the stored
 * MainActivity reference is never read.
 */
package app.listeners;

import android.content.DialogInterface;

import com.teldaren.to_dolist.MainActivity;

public class CancelDeleteListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public CancelDeleteListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
