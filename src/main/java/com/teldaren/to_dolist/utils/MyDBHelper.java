/*
 * Opens to_do_list.db at schema version 1. When the file is first created, it builds the SUBTASK,
 * TASK and FOLDER tables and fills FOLDER with six localized default names. The constructor reads
 * those names from string resources before SQLiteOpenHelper calls onCreate on the first database
 * open, and they stay as stored if the locale later changes.
 */
package com.teldaren.to_dolist.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.teldaren.to_dolist.R;

public class MyDBHelper extends SQLiteOpenHelper {


    public String doneLabel;
    public String allLabel;
    public String workLabel;
    public String shoppingLabel;
    public String wishlistLabel;
    public String meetingsLabel;


    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {


        sqLiteDatabase.execSQL("CREATE TABLE SUBTASK (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "NAME TEXT, FOLDER_ID INTEGER, TASK_ID INTEGER, STATE INTEGER);");

        // MyAlarmController reads TASK and SUBTASK columns by position, so the column order here
        // must not change. REMIND_OPTION and REPEAT_PERIOD use -1 for none.
        sqLiteDatabase.execSQL("CREATE TABLE TASK (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "NAME TEXT, FOLDER_ID INTEGER, PRIORITY INTEGER, DUE_DATE TEXT, DUE_TIME TEXT, "
                + "REMIND_OPTION INTEGER, REPEAT_PERIOD INTEGER, COMMENT TEXT, SECONDS INTEGER);");


        sqLiteDatabase.execSQL("CREATE TABLE FOLDER (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "NAME TEXT);");



        //DEFAULT FOLDERS
        sqLiteDatabase.execSQL("INSERT INTO FOLDER (NAME) VALUES " +
                "(?);", new Object[] {allLabel});

        // On a new table, AUTOINCREMENT ids start at 1, so the allLabel folder gets id 1 and this
        // one gets id 2. The FOLDER_ID > 2 filters in MyAlarmController skip both.
        sqLiteDatabase.execSQL("INSERT INTO FOLDER (NAME) VALUES " +
                "(?);", new Object[] {doneLabel});

        sqLiteDatabase.execSQL("INSERT INTO FOLDER (NAME) VALUES " +
                "(?);", new Object[] {workLabel});

        sqLiteDatabase.execSQL("INSERT INTO FOLDER (NAME) VALUES " +
                "(?);", new Object[] {shoppingLabel});

        sqLiteDatabase.execSQL("INSERT INTO FOLDER (NAME) VALUES " +
                "(?);", new Object[] {wishlistLabel});

        sqLiteDatabase.execSQL("INSERT INTO FOLDER (NAME) VALUES " +
                "(?);", new Object[] {meetingsLabel});

    }






    /**
     * This is empty, so raising the version in the constructor would run it without changing any
     * table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {


        //in case of version change put code here!



    }



    public MyDBHelper(Context context){

        super(context, "to_do_list.db", null, 1);

        //customized folder names in different languages
        doneLabel = context.getString(R.string.action_done);
        allLabel = context.getString(R.string.all);
        workLabel = context.getString(R.string.work);
        shoppingLabel = context.getString(R.string.shopping);
        wishlistLabel = context.getString(R.string.wishlist);
        meetingsLabel = context.getString(R.string.meetings);


    }
}
