/*
 * Reads all cards from MesskartenReop once in onCreate, keeps those passing the filter in
 * messkarten, and shows them through ListAdapter_Messkarte. The hosting context must implement
 * OnListItemSelectedListener.
 */
package com.welbemex.blescales.le.connect.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.welbemex.blescales.le.connect.app.database.Messkarte;
import com.welbemex.blescales.le.connect.app.database.MesskartenReop;
import com.welbemex.blescales.le.connect.ui.ListAdapter_Messkarte;

import java.util.ArrayList;

/**
 * Lists the saved cards. While DataPool.MesskartenDisplayFilter is on, only cards whose name
 * without group number equals DataPool.MesskartenDisplayFilterName are shown. A click hands the
 * card to the activity.
 */
public class save_itemslistfragment extends ListFragment {

    public interface OnListItemSelectedListener {
        void onItemSelected(Messkarte messkarte);
    }

    private OnListItemSelectedListener listener;
    private ArrayList<Messkarte> messkarten;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement the interface, so the
        // mismatch shows at attach, not at the first click.
        listener = (OnListItemSelectedListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messkarten = new ArrayList<Messkarte>();
        for (Messkarte karte : new MesskartenReop(getActivity()).getMesskartenList()) {
            // The filter is read only here, so a change to it shows only in a newly created
            // fragment.
            if (!DataPool.MesskartenDisplayFilter || karte.getNameClear().equals(DataPool.MesskartenDisplayFilterName)) {
                messkarten.add(karte);
            }
        }
        setListAdapter(new ListAdapter_Messkarte(getActivity(), messkarten));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // position indexes messkarten directly, which holds because the adapter was given this
        // same list.
        listener.onItemSelected(messkarten.get(position));
    }

    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // Single choice keeps the clicked row marked, and none turns marking off.
        getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }
}
