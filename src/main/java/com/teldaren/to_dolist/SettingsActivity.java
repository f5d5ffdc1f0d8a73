/*
 * Backs up and restores the to-do database from settings. onRequestPermissionsResult sends a
 * granted request to exportData (code 1) or importData (code 2). Each of these opens its own
 * MyDBHelper connection and closes it in finally. Export flushes the write-ahead log and copies
 * the raw database file to to_do_list.db in the external storage root. Import attaches that file,
 * replaces the FOLDER, TASK and SUBTASK rows in one transaction, then sets flags in the app prefs;
 * both report the outcome with a success or failure toast.
 */
package com.teldaren.to_dolist;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.listeners.SettingsFragment;

import com.teldaren.to_dolist.utils.MyDBHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

/**
 * Hosts SettingsFragment. Export copies the app's database to a file on external storage, and
 * import reads that file back into the app's database.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The less-fun pref picks between the two window background colours; it defaults to false,
        // so the regular colour shows until the pref is set.
        boolean isLessFun = getSharedPreferences(getString(R.string.app_prefs), Context.MODE_PRIVATE)
                .getBoolean(getString(R.string.less_fun_pref_key), false);
        getWindow().setBackgroundDrawableResource(isLessFun ? R.color.colorBackgroundLessFun : R.color.colorBackground);
        // On recreation the fragment manager restores the fragment itself, so adding it only on a
        // fresh start keeps a second copy from being stacked over the first.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the last entry of grantResults decides; an empty array, which an interrupted
        // request delivers, counts as a refusal and nothing runs.
        if (grantResults.length == 0 || grantResults[grantResults.length - 1] != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (requestCode == 1) {
            exportData();
        } else if (requestCode == 2) {
            importData();
        }
    }

    /**
     * Export and import share this one path, so an import reads exactly the file the last export
     * wrote.
     */
    public File getBackupFile() {
        return new File(Environment.getExternalStorageDirectory(), "to_do_list.db");
    }

    public void exportData() {
        SQLiteDatabase database = new MyDBHelper(this).getWritableDatabase();
        // A copy of the database file, which every API level can make; the checkpoint first moves
        // what a write-ahead log still holds into that file.
        try (FileChannel in = new FileInputStream(getDatabasePath("to_do_list.db")).getChannel();
             FileChannel out = new FileOutputStream(getBackupFile()).getChannel()) {
            // The checkpoint runs after both channels have opened, so a missing database file or
            // an unwritable backup location fails first and lands in the catch with a failure
            // toast.
            DatabaseUtils.longForQuery(database, "PRAGMA wal_checkpoint(FULL)", null);
            // Copies from offset 0 for the file's whole current size; opening the FileOutputStream
            // has already truncated any earlier backup.
            in.transferTo(0, in.size(), out);
            Toast.makeText(this, R.string.success, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.failure, Toast.LENGTH_SHORT).show();
        } finally {
            database.close();
        }
    }

    public void importData() {
        File backup = getBackupFile();
        // With no backup there is nothing to attach, so failure is reported before the database is
        // opened.
        if (!backup.exists()) {
            Toast.makeText(this, R.string.failure, Toast.LENGTH_SHORT).show();
            return;
        }
        SQLiteDatabase database = new MyDBHelper(this).getWritableDatabase();
        try {
            // SQLite rejects ATTACH inside an open transaction, so it comes before
            // beginTransaction; the path is bound as a parameter rather than pasted into the SQL.
            database.execSQL("ATTACH DATABASE ? AS backup", new Object[]{backup.getPath()});
            database.beginTransaction();
            try {
                // Each table is emptied and refilled from the backup table of the same name;
                // SELECT * needs the backup tables to have the same columns in the same order,
                // otherwise the insert throws and the transaction rolls back.
                for (String table : new String[]{"FOLDER", "TASK", "SUBTASK"}) {
                    database.execSQL("DELETE FROM main." + table);
                    database.execSQL("INSERT INTO main." + table + " SELECT * FROM backup." + table);
                }
                // Reached only after all three tables are copied; any exception skips it, so
                // endTransaction rolls back and the old rows stay.
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
                // DETACH comes after endTransaction because SQLite will not detach a database
                // while a transaction still holds it.
                database.execSQL("DETACH DATABASE backup");
            }
            // These flags are written only after a committed import, recording in the app prefs
            // that the data changed.
            SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.app_prefs), Context.MODE_PRIVATE).edit();
            editor.putBoolean(getString(R.string.need_to_recreate_pref_key), true);
            editor.putBoolean("updateAdapter", true);
            editor.apply();
            Toast.makeText(this, R.string.success, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.failure, Toast.LENGTH_SHORT).show();
        } finally {
            database.close();
        }
    }
}
