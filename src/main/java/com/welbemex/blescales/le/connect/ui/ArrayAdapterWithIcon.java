/*
 * Shows a string array in the platform's select-dialog rows and puts, left of each row's text, the
 * drawable resource at the same index of the parallel icons array, 12 dp from the text.
 */
package com.welbemex.blescales.le.connect.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welbemex.blescales.le.connect.ui.utils.MetricsUtils;

/**
 * Dialog list adapter: each row shows its text with the icon of the same index on its left.
 */
public class ArrayAdapterWithIcon extends ArrayAdapter<String> {

    private final Integer[] icons;

    public ArrayAdapterWithIcon(Context context, String[] items, Integer[] icons) {
        super(context, android.R.layout.select_dialog_item, items);
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The super call inflates or reuses the row and sets its text; only the icon and its gap
        // are added here.
        View view = super.getView(position, convertView, parent);
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        // The icons array needs an entry for every position the list can show.
        textView.setCompoundDrawablesWithIntrinsicBounds(icons[position], 0, 0, 0);
        textView.setCompoundDrawablePadding((int) MetricsUtils.convertDpToPixel(getContext(), 12));
        return view;
    }
}
