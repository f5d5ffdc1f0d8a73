/*
 * On a dialog confirmation, deletes a folder only if no TASK row refers to it, and then reloads
 * the main screen's folder spinner. If tasks remain, it shows an error dialog and leaves the
 * database unchanged. It opens its own database through a fresh helper and closes both the cursor
 * and the database before returning.
 */
package app.listeners;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.appcompat.app.AlertDialog;

import com.teldaren.to_dolist.MainActivity;
import com.teldaren.to_dolist.R;
import com.teldaren.to_dolist.utils.MyDBHelper;

public class DeleteFolderClickListener implements DialogInterface.OnClickListener {

    public final long folderId;
    public final MainActivity activity;

    public DeleteFolderClickListener(MainActivity activity, long folderId) {
        this.activity = activity;
        this.folderId = folderId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SQLiteDatabase database = (new MyDBHelper(activity)).getWritableDatabase();
        // Only the row count is used; the selected ids are never read.
        Cursor cursor = database.rawQuery("SELECT _id FROM TASK WHERE FOLDER_ID = ?", new String[]{Long.toString(folderId)});
         // Delete the folder if the folder is empty
        if (cursor.getCount() == 0) {
            database.delete("FOLDER", "_id = ?", new String[] {Long.toString(folderId)});
            // Every spinner position except 1 is reset to 0 before the reload; position 1 is left
            // as it was.
            if (activity.spinnerPosition != 1) {
                activity.spinnerPosition = 0;
            }
            activity.loadFolderSpinner();
        } else {
            // The error dialog's theme follows the activity's lessFunMode flag.
            AlertDialog.Builder aBuilder = new AlertDialog.Builder(activity, activity.lessFunMode ?
                    R.style.appCompatAlertDialogStyleLessFun : R.style.appCompatAlertDialogStyle);
            aBuilder.setTitle(R.string.oops);
            aBuilder.setIcon(R.drawable.ic_action_emo_err);
            aBuilder.setMessage(R.string.only_empty_folder);
            aBuilder.setPositiveButton(R.string.ok, null);
            aBuilder.show();
        }
        cursor.close();
        database.close();
    }
}
