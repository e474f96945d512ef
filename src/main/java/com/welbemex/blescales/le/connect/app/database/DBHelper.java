/*
 * Creates and versions the SQLite file for measurement cards: one table whose columns come from
 * the Messkarte constants, with an auto-increment id, three text fields and four float readings.
 * Both open methods go through a class-wide lock, and a version change drops and rebuilds the
 * table, so stored cards do not survive an upgrade.
 */
package com.welbemex.blescales.le.connect.app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {


    /**
     * Raising this value makes the framework call onUpgrade on existing installs, which deletes
     * every stored card.
     */
    private static final int DATABASE_VERSION = 4;
    private  static final String DATABASE_NAME = "crud.db";


    public DBHelper(Context context)
    {
        super(context, DATABASE_NAME, null,DATABASE_VERSION);

    }



    /**
     * Opening is serialised across all helpers of the file: the start screen and its stats task
     * open it at once, and two first opens would both create the table.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        synchronized (DBHelper.class) {
            return super.getWritableDatabase();
        }
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // Takes the same class lock as getWritableDatabase, so a readable first open cannot race a
        // writable one.
        synchronized (DBHelper.class) {
            return super.getReadableDatabase();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        String CREATE_TABLE_MESSKARTE = "CREATE TABLE " + Messkarte.TABLE  + "("
                + Messkarte.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT ,"

                + Messkarte.KEY_name + " TEXT, "
                + Messkarte.KEY_infos + " TEXT, "
                + Messkarte.KEY_datum + " TEXT, "
                + Messkarte.KEY_M1 +  " FLOAT, "
                + Messkarte.KEY_M2 +  " FLOAT, "
                + Messkarte.KEY_M3 +  " FLOAT, "
                + Messkarte.KEY_M4 +  " FLOAT )" ;



        db.execSQL(CREATE_TABLE_MESSKARTE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // No migration is done: the old rows are dropped, and onCreate builds an empty table with
        // the current columns.
        db.execSQL("DROP TABLE IF EXISTS " + Messkarte.TABLE);
        onCreate(db);

    }
}
