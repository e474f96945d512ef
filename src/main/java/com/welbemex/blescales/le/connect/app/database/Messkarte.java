/*
 * Holds one measurement card: an id, a name, info and date text, and up to four float readings,
 * together with the table and column names the database code uses. Stored names carry a group
 * number as a "base | n" suffix, and getNameClear and getNameNumber split it back apart.
 */
package com.welbemex.blescales.le.connect.app.database;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

public class Messkarte implements Serializable {

    private static final long serialVersionUID = -1213949467658913456L;
    public int id;
    public String name;
    public String infos;
    public String datum;

    public float m1;
    public float m2;
    public float m3;
    public float m4;


    public static final String TABLE = "Messkarte";


    public static final String KEY_ID = "id";
    public static final String KEY_name ="name";
    public static final String KEY_datum = "datum";
    public static final String KEY_infos = "infos";
    public static final String KEY_M1 = "m1";
    public static final String KEY_M2 = "m2";
    public static final String KEY_M3 = "m3";
    public static final String KEY_M4 = "m4";




    /**
     * A non-null ms must have at least one element. m2 and m3 are filled when the list reaches
     * that length, and m4 only when the size is exactly four. For example, [1.5, 2.0] gives
     * m1=1.5, m2=2.0, m3=0, m4=0.
     */
    public Messkarte(int id, String name, String info, String datum, ArrayList<Float> ms)
    {
        this.id = id;
        this.name = name;
        this.infos = info;
        this.datum = datum;
        if(ms != null)
            this.m1 = ms.get(0);

        if(ms != null && ms.size()>=2)
            this.m2 = ms.get(1);
        else
            this.m2 = 0;

        if(ms != null && ms.size()>=3)
            this.m3 = ms.get(2);
        else
            this.m3 = 0;


        if(ms != null && ms.size()==4)
            this.m4 = ms.get(3);
        else
            this.m4 = 0;
    }


    /**
     * Opens a new repository on each call and reads the whole table.
     */
    public static ArrayList<Messkarte> getMesskarten(Context context) {
        return new MesskartenReop(context).getMesskartenList();
    }


    public String getNameClear(){
        // "Apfel | 3" gives "Apfel". A name without the separator is returned whole.
        return this.name.split(" \\| ")[0];
    }
    public int getNameNumber(){
        String[] temp = this.name.split(" \\| ");
        // "Apfel | 3" gives 3. "Apfel", "Apfel | x" and "Apfel | 1 | 2" (three parts) all give -1.
        if(temp.length == 2){
            try{
                return Integer.parseInt(temp[1]);
            }catch(Exception e){

            }
        }
        return -1;
    }


}
