/*
 * Help page fragment that inflates activity_help_view unattached, letting the pager attach it;
 * help_pageAdapter creates it for position 0.
 */
package com.welbemex.blescales.le.connect.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welbemex.blescales.le.connect.R;

public class help_de extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.activity_help_view, container, false);
    }
}
