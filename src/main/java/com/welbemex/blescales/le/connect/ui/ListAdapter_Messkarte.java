package com.welbemex.blescales.le.connect.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welbemex.blescales.le.connect.R;
import com.welbemex.blescales.le.connect.app.database.Messkarte;

import java.util.ArrayList;

/**
 * Table-Structure:
 *
 * For each row one <Messkarte>
 * <li> "WaagenCheck" -> checkbox </p>
 * <li> "messkarte_time" -> date</p>
 * <li> "messkarte_name" -> name</p>
 * <li> "messkarte_info" -> info of measure</p>
 * <li> "messkarte_ms" -> values #1 to #4 </p>

 *
 * */
public class ListAdapter_Messkarte extends ArrayAdapter<Messkarte> {
    private final Context context;
    private final ArrayList<Messkarte> itemsArrayList;

    /**
     * Rows are read from this list by position, so it must hold every entry the adapter shows.
     */
    public ListAdapter_Messkarte(Context context, ArrayList<Messkarte> itemsArrayList) {
        super(context, R.layout.rowlayout_messkarten, itemsArrayList);
        this.context = context;
        this.itemsArrayList = itemsArrayList;
    }

    /**
     * Builds a fresh row on each call and copies date, name, info and the four values from the
     * Messkarte at position.
     */
    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {
        // 1. Create inflater
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 2. Get rowView from inflater
        rowView = inflater.inflate(R.layout.rowlayout_messkarten, parent, false);
        // 3. Get checkbox & text views from rowView
        CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.WaagenCheck);
        TextView messKarte_Datum = (TextView) rowView.findViewById(R.id.messkarte_time);
        TextView messKarte_Name = (TextView) rowView.findViewById(R.id.messkarte_name);
        TextView messKarte_Info = (TextView) rowView.findViewById(R.id.messkarte_info);
        TextView messKarte_Ms = (TextView) rowView.findViewById(R.id.messkarte_ms);

        // 4. Set the text for textView
        messKarte_Datum.setText(itemsArrayList.get(position).datum);
        messKarte_Name.setText(itemsArrayList.get(position).name);
        messKarte_Info.setText(itemsArrayList.get(position).infos);
        // All four values share one line. With values 1, 2, 3 and 4 it reads "#1: 1  | #2: 2  |
        // #3: 3  | #4: 4".
        messKarte_Ms.setText("#1: "+itemsArrayList.get(position).m1+
                "  | #2: "  +itemsArrayList.get(position).m2+
                "  | #3: "  +itemsArrayList.get(position).m3+
                "  | #4: "  +itemsArrayList.get(position).m4);

        return rowView;
    }

}//Ende ListAdapter_Messkarte
