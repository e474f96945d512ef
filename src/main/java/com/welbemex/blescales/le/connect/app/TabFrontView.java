/*
 * Fragment showing four text fields from the tab_frontview layout. onCreateView inflates the
 * layout and keeps the four TextViews, and displayResults writes the map's strings for keys 0 to 3
 * into them in order.
 */
package com.welbemex.blescales.le.connect.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welbemex.blescales.le.connect.R;

import java.util.HashMap;

public class TabFrontView extends Fragment {
	private TextView display1, display2, display3, display4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tab_frontview, container, false);
		display1 = (TextView) view.findViewById(R.id.display1);
		display2 = (TextView) view.findViewById(R.id.display2);
		display3 = (TextView) view.findViewById(R.id.display3);
		display4 = (TextView) view.findViewById(R.id.display4);
		return view;
	}

	/**
	 * Only valid after onCreateView, since the fields are null before it; a key missing from the
	 * map gives null text.
	 */
	public void displayResults(HashMap<Integer, String> data) {

		display1.setText(data.get(0));
		display2.setText(data.get(1));
		display3.setText(data.get(2));
		display4.setText(data.get(3));
	}


}
