/*
 * Renames the FOLDER row whose id was given at construction to the text in the supplied name
 * field. It then reloads the main screen's folder spinner and closes the dialog. An empty field
 * leaves the dialog open and marks the hint with the error color, and a null field makes the click
 * do nothing.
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

public class RenameFolderClickListener implements View.OnClickListener {

    public final MainActivity activity;
    public final EditText nameField;
    public final long folderId;
    public final AlertDialog dialog;

    public RenameFolderClickListener (MainActivity activity, EditText nameField, long folderId, AlertDialog dialog) {
        this.activity = activity;
        this.nameField = nameField;
        this.folderId = folderId;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (nameField != null) {
            if (!TextUtils.isEmpty(nameField.getText())) {
                String newFolder = nameField.getText().toString();

                activity.database = activity.dbHelper.getWritableDatabase();

                // Updating the Folder name in the database
                ContentValues contentValues = new ContentValues();
                contentValues.put("NAME", newFolder);
                // The id is bound as a parameter, so only the row with that _id changes; an id
                // with no row updates nothing.
                activity.database.update("FOLDER", contentValues, "_id = ?",
                        new String[]{Long.toString(folderId)});

                activity.loadFolderSpinner();
                dialog.dismiss();
            } else {
                nameField.setHintTextColor(ContextCompat.getColor(activity, R.color.colorHintError));
            }
        }
    }
}
