/*
 * Turns the search dialog's text and its two checkboxes into an SQL filter clause and stores it on
 * the main activity. It then reruns the task and subtask queries for the current folder with that
 * clause. The new cursors go into a fresh TaskAdapter that replaces the list's adapter, and the
 * calendar fragment is given the searched text. The dialog closes only when there is text and at
 * least one of name or comment is checked.
 */
package app.listeners;

import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.teldaren.to_dolist.MainActivity;
import com.teldaren.to_dolist.R;
import com.teldaren.to_dolist.utils.TaskAdapter;

public class SearchClickListener implements View.OnClickListener {

    public final MainActivity activity;
    public final AlertDialog dialog;

    public SearchClickListener (MainActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        EditText searchEditText = dialog.findViewById(R.id.et_s_search);
        CheckBox searchByNameCheckBox = dialog.findViewById(R.id.cb_s_by_name);
        CheckBox searchByCommentCheckBox = dialog.findViewById(R.id.cb_s_by_comment);
        if (searchEditText != null) {
            searchEditText.requestFocus();
            String searchString = searchEditText.getText().toString();
            // Don't search for the spelled words if there's not word set
            // Among the cases will be when no field is selected for the search (the Search Box WILL NOT close)
            if (!searchString.isEmpty() && ((searchByNameCheckBox != null && searchByNameCheckBox.isChecked()) ||
                    (searchByCommentCheckBox != null && searchByCommentCheckBox.isChecked()))) {
                // Quotes are doubled so that the search string stays inside the SQL literal
                String escapedSearchString = searchString.replace("'", "''");
                // Add the search clause
                activity.searchClause = " AND (";
                if (searchByNameCheckBox != null && searchByNameCheckBox.isChecked()) {
                    activity.searchClause = activity.searchClause
                            .concat("NAME LIKE '%" + escapedSearchString + "%'");
                }
                if (searchByCommentCheckBox != null && searchByCommentCheckBox.isChecked()) {
                    // The OR is added only when a name condition already comes before this one.
                    if (searchByNameCheckBox != null && searchByNameCheckBox.isChecked()) {
                        activity.searchClause = activity.searchClause.concat(" OR ");
                    }
                    activity.searchClause = activity.searchClause
                            .concat("COMMENT LIKE '%" + escapedSearchString + "%'");
                }
                // Example: the text Bob's with both boxes checked gives " AND (NAME LIKE
                // '%Bob''s%' OR COMMENT LIKE '%Bob''s%')"; with only comment checked the OR part
                // is left out.
                activity.searchClause = activity.searchClause.concat(")");
                Log.d("Main zulu", "querySearchVariableStr: " + activity.searchClause);
                // The old cursors are closed before they are replaced, and the adapter built on
                // them is swapped out below.
                activity.taskCursor.close();
                activity.subtaskCursor.close();
                // Folder id 1 matches tasks of every folder with an id above 2 instead of a single
                // folder; in both branches the search clause and the activity's order-by clause
                // are appended.
                if (activity.folderId == 1L) {
                    activity.taskCursor = activity.database.rawQuery(
                            "SELECT * FROM TASK WHERE FOLDER_ID > 2" + activity.searchClause + activity.orderByClause + ";", null);
                    // Subtask queries ignore the search clause and select by folder alone.
                    activity.subtaskCursor = activity.database.rawQuery("SELECT * FROM SUBTASK WHERE FOLDER_ID > 2;", null);
                } else {
                    activity.taskCursor = activity.database.rawQuery(
                            "SELECT * FROM TASK WHERE FOLDER_ID = ?" + activity.searchClause + activity.orderByClause + ";",
                            new String[]{Long.toString(activity.folderId)});
                    activity.subtaskCursor = activity.database.rawQuery(
                            "SELECT * FROM SUBTASK WHERE FOLDER_ID = ?", new String[]{Long.toString(activity.folderId)});
                }
                activity.calendarFragment.showSearchResult (searchString);
                activity.taskAdapter = new TaskAdapter(activity, activity.taskCursor, activity.subtaskCursor, activity.lessFunMode);
                activity.taskList.setAdapter(activity.taskAdapter);
                dialog.dismiss();
            } else {
                // On an empty search or with no field chosen, the name box is checked so the next
                // attempt has a field, and the hint turns to the error color; the dialog stays
                // open.
                searchByNameCheckBox.setChecked(true);
                searchEditText.setHintTextColor(ContextCompat.getColor(activity, R.color.colorHintError));
            }
        }
    }
}
