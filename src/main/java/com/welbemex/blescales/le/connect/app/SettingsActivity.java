/*
 * Shows the preference screen from XML inside a custom layout, with a toolbar added on top and two
 * buttons that delete stored data after a yes/no dialog. Each button's label shows how many items
 * it would delete, counted once when the screen is created. Changing the language preference calls
 * setLocale, which switches the resource locale, saves the choice and opens a new instance of this
 * screen. Both the Back button and the toolbar's navigation icon start SplashActivity and close
 * this screen.
 */
package com.welbemex.blescales.le.connect.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welbemex.blescales.le.connect.R;
import com.welbemex.blescales.le.connect.app.database.MesskartenReop;
import com.welbemex.blescales.le.connect.app.database.TinyDB;

import java.util.Locale;

public class SettingsActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);
        // Returning true lets the preference save newValue; setLocale gets the same value cast to
        // String.
        findPreference("pref_language").setOnPreferenceChangeListener((preference, newValue) -> { setLocale((String) newValue); return true; });
        // The layout must contain android.R.id.list and both delete buttons, because findViewById
        // looks them up below.
        setContentView(R.layout.layout_settings);

        // This count is read only here, so the label is not updated after a delete until the
        // screen is created again.
        int countMK = new MesskartenReop(getApplicationContext()).getMesskartenList().size();

        Button ButtonDeleteAllMesskarten = (Button) findViewById(R.id.delete_messkarten);
        // Appends the count to the label from the layout, so a label "Delete" with 3 Messkarten
        // becomes "Delete (3)".
        ButtonDeleteAllMesskarten.setText((ButtonDeleteAllMesskarten.getText()+" ("+ countMK)+")");

        ButtonDeleteAllMesskarten.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                onDBDelete();
            }
        });


        // onScaleGroupDelete clears the same store, DataPool.DATABASE_NAME, so the count and the
        // delete refer to the same data.
        TinyDB knownScales = new TinyDB(getApplicationContext(), DataPool.DATABASE_NAME);

        // Counts only the integer list stored under TABLENAME_LISTINTEGERS, while clear() in
        // onScaleGroupDelete removes every entry in the store.
        int countKnownGroups = knownScales.getListInt(DataPool.TABLENAME_LISTINTEGERS).size();

        Button ButtonDeleteAllKnownScales = (Button) findViewById(R.id.delete_scalegroups);
        ButtonDeleteAllKnownScales.setText((ButtonDeleteAllKnownScales.getText()+" ("+ countKnownGroups)+")");

        ButtonDeleteAllKnownScales.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                onScaleGroupDelete();
            }
        });








        // Climbs three parents up from the list view, so this depends on the exact view hierarchy.
        // The cast fails if that ancestor is not a LinearLayout.
        LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar_preference, root, false);
        root.addView(bar, 0); // insert at top
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens SplashActivity and finishes this screen, the same as onBackPressed.
                Intent intent = new Intent(SettingsActivity.this, SplashActivity.class);
                startActivity(intent);
                finish();

            }
        });


    }

    @Override
    public void onBackPressed() {
        // Replaces the default Back behaviour, so leaving this screen always leads to
        // SplashActivity.
        Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);
        finish();

    }

    /**
     * After the user confirms, clears the entire TinyDB store named DataPool.DATABASE_NAME. The
     * success toast reuses the Messkarten delete message.
     */
    private void onScaleGroupDelete(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        //ALert Dialog Einstellungen
        builder.setMessage(getString(R.string.settings_deleteAllKnowenScalesConfirm));
        builder.setPositiveButton(getString(R.string.general_dialogYes), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                TinyDB knownScales =  new TinyDB(getApplicationContext(),DataPool.DATABASE_NAME);

                knownScales.clear();

                Toast.makeText(getApplication(), getString(R.string.messkartenlist_messkartenDeleteSuccess), Toast.LENGTH_LONG).show();
                dialog.dismiss();

            }
        });
        builder.setNegativeButton(getString(R.string.general_dialogNo), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                //Action for 'NO' Button
            }
        });
        builder.setIcon(R.drawable.ic_info_black_48dp);
        AlertDialog alert = builder.create();
        alert.show();



    }

    /**
     * After the user confirms, removes all Messkarten through MesskartenReop.deleteAll. Choosing
     * No only closes the dialog.
     */
    private void onDBDelete(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        //ALert Dialog Einstellungen
        builder.setMessage(getString(R.string.messkartenlist_messkartenDeleteMessage));
        builder.setPositiveButton(getString(R.string.general_dialogYes), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                new MesskartenReop(getApplication()).deleteAll();
                Toast.makeText(getApplication(), getString(R.string.messkartenlist_messkartenDeleteSuccess), Toast.LENGTH_LONG).show();
                dialog.dismiss();

            }
        });
        builder.setNegativeButton(getString(R.string.general_dialogNo), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                //Action for 'NO' Button
            }
        });
        builder.setIcon(R.drawable.ic_info_black_48dp);
        AlertDialog alert = builder.create();
        alert.show();



    }





    /**
     * Saves the code in DataPool.selectedLanguage and in the "localsettings" preferences under
     * "locale", and updates the base context's resources. Then it starts a new SettingsActivity
     * without finishing this one. commit() writes at once, so the saved value is there before the
     * new screen starts.
     */
    public void setLocale(String lang){

        DataPool.selectedLanguage = lang;
        // The preference value is used as a language code, so "de" gives Locale("de") with no
        // country.
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        Intent refresh = new Intent(this,SettingsActivity.class);

        SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("localsettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =  sharedpreferences.edit();
        editor.putString("locale", lang);
        editor.commit();
        startActivity(refresh);
    }

    /**
     * Reads the locale from the current resource configuration, which setLocale changes.
     */
    public Locale getLocale(){

        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        return conf.locale;

    }


}
