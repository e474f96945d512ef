/*
 * Keeps string and integer lists under keys in a private SharedPreferences file. Each list is
 * joined into one string and split back on read. Integer lists share the string form and are
 * parsed entry by entry.
 */
package com.welbemex.blescales.le.connect.app.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Small key-value store on the SharedPreferences file of the given name. A list is kept as one
 * string, its entries joined by SEPARATOR.
 */
public class TinyDB {

    private static final String SEPARATOR = "\u201a\u2017\u201a";
    private final SharedPreferences preferences;

    public TinyDB(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public ArrayList<String> getListString(String key) {
        String joined = preferences.getString(key, "");
        // An absent key reads as empty text, so a missing list and an empty list both come back as
        // a new empty list.
        if (joined.isEmpty()) {
            return new ArrayList<String>();
        }
        return new ArrayList<String>(Arrays.asList(TextUtils.split(joined, SEPARATOR)));
    }

    public void putListString(String key, ArrayList<String> list) {
        // commit writes synchronously before returning.
        preferences.edit().putString(key, TextUtils.join(SEPARATOR, list)).commit();
    }

    public ArrayList<Integer> getListInt(String key) {
        ArrayList<Integer> ret = new ArrayList<Integer>();
        for (String item : getListString(key)) {
            // An entry that is not an integer makes parseInt throw NumberFormatException.
            ret.add(Integer.parseInt(item));
        }
        return ret;
    }

    public void putListInt(String key, ArrayList<Integer> list) {
        preferences.edit().putString(key, TextUtils.join(SEPARATOR, list)).commit();
    }

    public void clear() {
        preferences.edit().clear().commit();
    }
}
