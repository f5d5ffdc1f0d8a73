/*
 * Adds a folder from the task screen: the name in the dialog's text field becomes a new FOLDER
 * row, and that row becomes the task's folder. The name is shown on the folder button, and an
 * updateAdapter flag is set in the app_prefs preferences instead of refreshing any list here. An
 * empty name leaves the dialog open with an error-colored hint.
 */
package app.listeners;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.teldaren.to_dolist.R;
import com.teldaren.to_dolist.TaskActivity;

public class AddFolderTaskClickListener implements View.OnClickListener {

    public final TaskActivity activity;
    public final AlertDialog dialog;

    public AddFolderTaskClickListener (TaskActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        EditText newFolderEditText = dialog.findViewById(R.id.et_new_folder);
        if (newFolderEditText != null) {
            if (!TextUtils.isEmpty(newFolderEditText.getText())) {
                String newFolder = newFolderEditText.getText().toString();

                activity.database = activity.dbHelper.getWritableDatabase();

                // Creating and inserting a new "Folder" to the database
                ContentValues contentValues = new ContentValues();
                contentValues.put("NAME", newFolder);
                // The returned row id, which is -1 if the insert fails, is kept as the activity's
                // folderId.
                activity.folderId = activity.database.insert("FOLDER", null, contentValues);

                activity.folderButton.setText(newFolder);
                // Flag in the preferences that the adapter has to be updated
                SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getString(R.string.app_prefs), Context.MODE_PRIVATE).edit();
                editor.putBoolean("updateAdapter", true);
                // apply() queues the preference write in the background rather than blocking the
                // click.
                editor.apply();
                // Dismissal happens only on the success path, so an empty entry can be corrected
                // without reopening the dialog.
                dialog.dismiss();
            } else {
                newFolderEditText.setHintTextColor(ContextCompat.getColor(activity, R.color.colorHintError));
            }
        }
    }
}
