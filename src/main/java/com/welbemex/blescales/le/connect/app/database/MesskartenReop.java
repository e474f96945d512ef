/*
 * Stores and reads Messkarte rows, opening a database through its own DBHelper in each method and
 * closing it before returning. insert appends " | n" to the card's name, where n is one more than
 * the highest number already used for that base name compared case-insensitively, so repeated
 * saves under one name form a numbered group. getNameList and getLastGroupNumber both build on the
 * full list from getMesskartenList and split names on the same separator.
 */
package com.welbemex.blescales.le.connect.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public class MesskartenReop {

    /**
     * One helper per repository; no connection is kept open between calls.
     */
    private DBHelper dbHelper;
    private static final String TAG = "DBHelperRepo";

    public MesskartenReop(Context context)
    {

        dbHelper = new DBHelper(context);
    }


    public int insert(Messkarte messkarte){

        // Expects the plain base name. A name that already has a suffix gets a second one.
        // Example: with "Apfel | 1" and "apfel | 2" stored, inserting "Apfel" finds 2 and stores
        // "Apfel | 3". The card's id field is ignored; the table assigns one.
        int lastNumber = getLastGroupNumber(messkarte.name);
        String newName = messkarte.name + " | " + (lastNumber+1);

        long rowId = 0;

        // getLastGroupNumber has already opened and closed the database, so this is a second open.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(Messkarte.KEY_name,newName);
        //Fill other things
        values.put(Messkarte.KEY_datum,messkarte.datum);
        values.put(Messkarte.KEY_infos,messkarte.infos);
        values.put(Messkarte.KEY_M1,messkarte.m1);
        values.put(Messkarte.KEY_M2,messkarte.m2);
        values.put(Messkarte.KEY_M3,messkarte.m3);
        values.put(Messkarte.KEY_M4,messkarte.m4);


        //Let's insert That is ContentValues type data in our insert
        rowId = db.insert(Messkarte.TABLE,null,values);
        // SQLiteDatabase.insert returns -1 on failure, and the int cast keeps it as -1. The log
        // shows the base name, not the stored one.
        Log.i(TAG, "insert: messkarte "+messkarte.name +" with ID "+ rowId);
        //Don't forget close connection
        db.close();

        //return the new row id
        return (int)rowId;
    }

    //To delete all
    public void deleteAll(){
        // A null where clause deletes every row and returns the count that is logged.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        //Let's delete all
        int delCount = db.delete(Messkarte.TABLE, null,null);

        db.close();
        Log.w(TAG, "deleteAll: "+ delCount + " rows");
    }

    public void delete(int rowId){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String select = Messkarte.KEY_ID + "= ?";

        // An id that matches no row deletes nothing and raises no error.
        db.delete(Messkarte.TABLE, select,new String[] {String.valueOf(rowId)});

        Log.i(TAG, "delete: messkarte "+rowId);
        db.close();
    }


    /**
     * Writes every column, including the name exactly as given, with no suffix added. Callers must
     * pass the full "base | n" name to keep the group number. An unknown id changes nothing.
     */
    public void update(Messkarte messkarte){
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(Messkarte.KEY_name,messkarte.name);
        values.put(Messkarte.KEY_datum,messkarte.datum);
        values.put(Messkarte.KEY_infos,messkarte.infos);
        values.put(Messkarte.KEY_M1,messkarte.m1);
        values.put(Messkarte.KEY_M2,messkarte.m2);
        values.put(Messkarte.KEY_M3,messkarte.m3);
        values.put(Messkarte.KEY_M4,messkarte.m4);

        //Let's update
        Log.i(TAG, "update: messkarte "+messkarte.name);
        String whre = Messkarte.KEY_ID + "= ?";
        db.update(Messkarte.TABLE,values,whre,new String[] {String.valueOf(messkarte.id)});

        db.close();
    }



    /**
     * Returns base names without suffix, each once by exact, case-sensitive match; an empty list
     * when no cards exist.
     */
    public ArrayList<String> getNameList(){
        ArrayList<Messkarte> karten = this.getMesskartenList();
        ArrayList<String> ret = new ArrayList<String>();
        for (Messkarte karte: karten
        ) {
            String[] namesTemp = karte.name.split(" \\| ");
            // This match is case-sensitive, while getLastGroupNumber ignores case. So "Apfel" and
            // "apfel" are listed as two names but share one number sequence.
            if(!ret.contains(namesTemp[0]))
                ret.add(namesTemp[0]);
        }
        return ret;
    }


    /**
     * Only names of exactly two parts with a numeric suffix count. Non-numeric suffixes are
     * skipped by the empty catch.
     */
    private int getLastGroupNumber(String name){
        ArrayList<Messkarte> karten = this.getMesskartenList();
        ArrayList<Integer> nummern = new ArrayList<Integer>();
        for (Messkarte karte: karten
        ) {
            String[] namesTemp = karte.name.split(" \\| ");
            if(namesTemp.length == 2){
                if(namesTemp[0].equalsIgnoreCase(name)){
                    try{
                        nummern.add(Integer.parseInt(namesTemp[1]));
                    }catch (Exception e){}
                }
            }
        }
        Log.i(TAG, "getLastGroupNumber: nummern: " + nummern.toString());
        // Starting at 0 means a name with no numbered cards returns 0, so its first card gets 1.
        // Negative suffixes never raise the result.
        int hight = 0;
        for (int nummer: nummern) {
            if(nummer>hight)
                hight = nummer;
        }
        return hight;
    }


    /**
     * Reads every row with no ORDER BY, so the order is whatever SQLite returns. The readings are
     * read as strings and parsed, which relies on m1 to m4 being non-null; insert and update
     * always write all four.
     */
    public ArrayList<Messkarte> getMesskartenList(){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        //Select query

        String selectQuery =  "SELECT  " + Messkarte.KEY_ID + ","
                + Messkarte.KEY_name + ","
                + Messkarte.KEY_datum + ","
                + Messkarte.KEY_infos + ","
                + Messkarte.KEY_M1 + ","
                + Messkarte.KEY_M2 + ","
                + Messkarte.KEY_M3 + ","
                + Messkarte.KEY_M4
                + " FROM " + Messkarte.TABLE;

        ArrayList<Messkarte> messkartenList = new ArrayList<>();

        Cursor cursor = db.rawQuery(selectQuery,null);


        if(cursor.moveToFirst()) {
            do {
                ArrayList<Float> messwerte = new ArrayList<>();
                // All four readings are added, so the constructor's size checks fill m1 to m4.
                messwerte.add(  Float.parseFloat(cursor.getString(cursor.getColumnIndex(Messkarte.KEY_M1 )))  );
                messwerte.add(   Float.parseFloat( cursor.getString(cursor.getColumnIndex(Messkarte.KEY_M2 ))) );
                messwerte.add(  Float.parseFloat(  cursor.getString(cursor.getColumnIndex(Messkarte.KEY_M3 ))) );
                messwerte.add(   Float.parseFloat(  cursor.getString(cursor.getColumnIndex(Messkarte.KEY_M4 ))) );

                // Columns are found by name, so the SELECT order does not matter. The infos column
                // goes before datum to match the constructor's parameter order.
                Messkarte kard = new Messkarte(
                        Integer.parseInt(   cursor.getString(cursor.getColumnIndex(Messkarte.KEY_ID)) ),
                        cursor.getString(cursor.getColumnIndex(Messkarte.KEY_name )) ,
                        cursor.getString(cursor.getColumnIndex(Messkarte.KEY_infos)) ,
                        cursor.getString(cursor.getColumnIndex(Messkarte.KEY_datum)) ,
                        messwerte
                        );
                messkartenList.add(kard);

            }while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return messkartenList;
    }


    /**
     * id is the primary key, so at most one row matches and the loop runs at most once. Returns
     * null when no card has that id.
     */
    public Messkarte getMesskarteById(int Id){
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String selectQuery =  "SELECT  " + Messkarte.KEY_ID + ","
                + Messkarte.KEY_name + ","
                + Messkarte.KEY_datum + ","
                + Messkarte.KEY_infos + ","
                + Messkarte.KEY_M1 + ","
                + Messkarte.KEY_M2 + ","
                + Messkarte.KEY_M3 + ","
                + Messkarte.KEY_M4
                + " FROM " + Messkarte.TABLE

                + " WHERE "
                + Messkarte.KEY_ID + "=?";// It's a good practice to use parameter ?, instead of concatenate string

        Messkarte kard = null;

        Cursor cursor = db.rawQuery(selectQuery,new String[] { String.valueOf(Id)} );
        /*
         * if returned cursor has (cursor.moveToFirst()) this means that there is data to be shown and the default location is -1,
        *  so you need to iterate with moveToFirst() and moveToNext() from the first location of the cursor (-1),
        *  to the maximum lets say 2, until cursor.moveToNext() returns none.
        *
        * if you call cursor.moveToPosition(3) you will move the cursor to the 4th record of the data retrieved. */
        if(cursor.moveToFirst()) {
            do {

                ArrayList<Float> messwerte = new ArrayList<>();

                messwerte.add(  Float.parseFloat(cursor.getString(cursor.getColumnIndex(Messkarte.KEY_M1 )))  );
                messwerte.add(   Float.parseFloat( cursor.getString(cursor.getColumnIndex(Messkarte.KEY_M2 ))) );
                messwerte.add(  Float.parseFloat(  cursor.getString(cursor.getColumnIndex(Messkarte.KEY_M3 ))) );
                messwerte.add(   Float.parseFloat(  cursor.getString(cursor.getColumnIndex(Messkarte.KEY_M4 ))) );

                 kard = new Messkarte(
                        Integer.parseInt(   cursor.getString(cursor.getColumnIndex(Messkarte.KEY_ID)) ),
                        cursor.getString(cursor.getColumnIndex(Messkarte.KEY_name )) ,
                        cursor.getString(cursor.getColumnIndex(Messkarte.KEY_infos)) ,
                        cursor.getString(cursor.getColumnIndex(Messkarte.KEY_datum)) ,
                        messwerte


                );


            }while (cursor.moveToNext()); // Caution moveToNext
        }


        cursor.close();
        db.close();

        //Now it's time to return selected messkarte object
        return kard;
    }

}
