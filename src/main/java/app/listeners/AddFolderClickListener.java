/*
 * Reads a folder name from a dialog's text field and inserts it as a new FOLDER row. It then
 * reloads the main screen's folder spinner and closes the dialog. As a plain View click listener
 * it decides itself whether to dismiss: an empty name keeps the dialog open and tints the field's
 * hint with the error color.
 */
package app.listeners;

import android.content.ContentValues;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.teldaren.to_dolist.MainActivity;
import com.teldaren.to_dolist.R;

public class AddFolderClickListener implements View.OnClickListener {

    public final MainActivity activity;
    public final AlertDialog dialog;

    public AddFolderClickListener (MainActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        EditText newFolderEditText = dialog.findViewById(R.id.et_new_folder);
        if (newFolderEditText != null) {
            if (!TextUtils.isEmpty(newFolderEditText.getText())) {
                String newFolder = newFolderEditText.getText().toString();

                // The writable handle is stored on the activity, so later database work there uses
                // this same connection.
                activity.database = activity.dbHelper.getWritableDatabase();

                // Creating and inserting a new "Folder" to the database
                ContentValues contentValues = new ContentValues();
                contentValues.put("NAME", newFolder);
                // insert returns the new row id, or -1 if the insert fails, and that value becomes
                // the activity's current folder before the spinner reload starts.
                activity.folderId = activity.database.insert("FOLDER", null, contentValues);

                activity.loadFolderSpinner();
                dialog.dismiss();
            } else {
                newFolderEditText.setHintTextColor(ContextCompat.getColor(activity, R.color.colorHintError));
            }
        }
    }
}
