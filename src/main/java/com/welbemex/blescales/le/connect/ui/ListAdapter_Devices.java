package com.welbemex.blescales.le.connect.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welbemex.blescales.le.connect.R;
import com.welbemex.blescales.le.connect.app.selectActivity;

import java.util.ArrayList;

/**
 * Table-Structure:
 *
 * For each row one <item>-Transmit
 * <li> "Title" -> Name of the device</p>
 * <li> "Description" -> Number of the device</p>
 * <li> "Selection" -> true/false (checkbox)</p>
 * <li> "Subdescription" -> additional text</p>
 *
 * */
public class ListAdapter_Devices extends ArrayAdapter<Item> {
    private final Context context;
    private final ArrayList<Item> itemsArrayList;

    public ListAdapter_Devices(Context context, ArrayList<Item> itemsArrayList) {
        super(context, R.layout.rowlayout_devices, itemsArrayList);
        this.context = context;
        this.itemsArrayList = itemsArrayList;
    }

    /**
     * Inflates a new row on every call and fills it from the Item at position, so position must
     * lie inside itemsArrayList.
     */
    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {
        // 1. Create inflater
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 2. Get rowView from inflater
        rowView = inflater.inflate(R.layout.rowlayout_devices, parent, false);
        // 3. Get title, description, checkbox & subdescription views from rowView
        TextView titleView = (TextView) rowView.findViewById(R.id.WaagenName);
        TextView descriptionView = (TextView) rowView.findViewById(R.id.WaagenNummer);
        final CheckBox checkView = (CheckBox) rowView.findViewById(R.id.WaagenCheck);
        final TextView subdescriptionView = (TextView) rowView.findViewById(R.id.WaagenAbfragenummer);

        // 4. Set the text for textView
        titleView.setText(itemsArrayList.get(position).getTitle());
        descriptionView.setText(itemsArrayList.get(position).getDescription());
        checkView.setChecked(itemsArrayList.get(position).getSelection());
        // Read after setText, so the key is the device number as shown in the row.
        final String waagenNumer = descriptionView.getText().toString();
        subdescriptionView.setText(itemsArrayList.get(position).getSubdescription());
        //5. react to checkbox interaction...
        checkView.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(final View checkView) {
                 // The clicked view is this checkbox, so the lookup returns it, and it has
                 // already toggled when onClick runs.
                 CheckBox chk = (CheckBox) checkView.findViewById(R.id.WaagenCheck);
                 Log.i("getView", "check!! " + chk.isChecked() + "." + position + "||" + waagenNumer);
                 // The row's Item keeps the state for the next time the row is drawn.
                 itemsArrayList.get(position).setSelected(chk.isChecked());
                 // Keyed by device number, so rows with the same description share one
                 // entry and the last click wins.
                 selectActivity.selectionList.put(waagenNumer, chk.isChecked());
             }
         }
        );
        return rowView;
    }


}//Ende ListAdapter_Devices
