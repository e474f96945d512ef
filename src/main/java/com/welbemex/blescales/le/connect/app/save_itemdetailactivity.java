package com.welbemex.blescales.le.connect.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.welbemex.blescales.le.connect.R;
import com.welbemex.blescales.le.connect.app.database.Messkarte;

/**
 * Shows the Messkarte passed in the "messkarte" intent extra.
 */
public class save_itemdetailactivity extends FragmentActivity{
    save_itemdetailfragment itemdetailfragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_listdetails);
        // Der Intent beinhaltet den gerade gewählten Eintrag.
        Messkarte item= (Messkarte) getIntent().getSerializableExtra("messkarte");
        // Detailfragment erzeugen und dem Container hinzufügen
        // Bei configuration changes müssen wir auf bereits existierende Instanzen
        // des Fragements zurückgreifen
        if( savedInstanceState==null) {
            // Created only on first start. After a configuration change the fragment manager
            // restores the existing fragment, and itemdetailfragment stays null.
            itemdetailfragment = save_itemdetailfragment.newInstance(item);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.flDetailContainer, itemdetailfragment); // Fragment austauschen
            ft.commit();
        }
    }
}
