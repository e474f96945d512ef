/*
 * Lists the saved measurement cards with an optional filter by name. On a two-pane layout, a
 * selected card is shown by save_itemdetailfragment and the share and edit menu items become
 * visible. The filter state lives in static DataPool fields. Each filter change, delete or edit
 * calls refreshAll, which finishes and restarts the activity so the list and spinner are rebuilt
 * from MesskartenReop. updateActionBar switches isDetailView and the menu items together, and
 * isDetailView decides whether delete removes one card or all cards. selectedMesskarte is set only
 * in onItemSelected, so edit, share and refreshList depend on an earlier selection.
 */
package com.welbemex.blescales.le.connect.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.welbemex.blescales.le.connect.R;
import com.welbemex.blescales.le.connect.app.database.Messkarte;
import com.welbemex.blescales.le.connect.app.database.MesskartenReop;
import com.welbemex.blescales.le.connect.ble.BleUtils;
import com.welbemex.blescales.le.connect.ui.ArrayAdapterWithIcon;

import java.util.ArrayList;

public class save_messkartenlist extends AppCompatActivity implements save_itemslistfragment.OnListItemSelectedListener {
    private boolean isTwoPane=false;
    private boolean isDetailView = false;
    private Messkarte selectedMesskarte;
    private MenuItem shareMesskarte;
    private MenuItem editMesskarte;
    /**
     * A Spinner reports a selection when it is first laid out. This flag swallows that first
     * callback, because otherwise refreshAll would restart the activity again on every start.
     */
    public boolean first = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messkartenliste);

        determinePaneLayout();
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_folder_shared_black_48dp);
        getSupportActionBar().setTitle(getString(R.string.messkartenlist_ActionBarTitle));

        // Large and extra-large screens are locked to landscape.
        if(   (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_LARGE ||
                (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                        Configuration.SCREENLAYOUT_SIZE_XLARGE)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Filter by name
        final CheckBox checkBox = (CheckBox) findViewById(R.id.displayFilterCheck);
        // The spinner entries are the names returned by MesskartenReop.getNameList.
        ArrayAdapter<String> aa = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new MesskartenReop(this).getNameList());
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner spinner = (Spinner) findViewById(R.id.displayFilterSpinner);
        spinner.setAdapter(aa);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(first){
                    first = false;
                }
                else {
                    Log.e("Messkarten","onNothingSelected: SELCET");
                    // Stores the chosen name in DataPool so that it survives the restart done by
                    // refreshAll.
                    DataPool.MesskartenDisplayFilterName = parent.getItemAtPosition(position).toString();
                    refreshAll();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.e("Messkarten","onNothingSelected: Nothing selected");
                if(first){
                    first = false;
                }
                else {
                    DataPool.MesskartenDisplayFilterName = null;
                    refreshAll();
                }

            }
        });
        // After a restart, reselects the name that was stored before it.
        if(DataPool.MesskartenDisplayFilterName!=null)
            spinner.setSelection(aa.getPosition(DataPool.MesskartenDisplayFilterName));
        checkBox.setChecked(DataPool.MesskartenDisplayFilter);
        spinner.setEnabled(DataPool.MesskartenDisplayFilter);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DataPool.MesskartenDisplayFilter = isChecked;
                spinner.setEnabled(isChecked);
                // Unchecking clears the name filter. Checking takes the current spinner item, or
                // null if the spinner has no items.
                if(!isChecked){
                    DataPool.MesskartenDisplayFilterName = null;
                    refreshAll();
                }
                else {
                    Object selected = spinner.getSelectedItem();
                    DataPool.MesskartenDisplayFilterName = selected != null ? selected.toString() : null;
                    refreshAll();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_messkarten, menu);
        // The references are kept for updateActionBar, which relies on them, so that method only
        // works after the menu has been created. Both items stay hidden until a card is selected.
        shareMesskarte = menu.findItem(R.id.shareMesskarte);
        editMesskarte = menu.findItem(R.id.editMesskarte);
        shareMesskarte.setVisible(false);
        editMesskarte.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.deleteMesskarte){
            // In detail view only the selected card is deleted by id. Otherwise every card is
            // deleted.
            if(isDetailView){
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                MesskartenReop ds = new MesskartenReop(getApplicationContext());
                                ds.delete(selectedMesskarte.id);
                                Toast.makeText(getApplicationContext(),getString(R.string.messkartenlist_messkarteDeleteSuccess), Toast.LENGTH_LONG).show();
                                // Leaves detail mode before the restart, so the title and menu go
                                // back to the list state.
                                updateActionBar(false);
                                refreshAll();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.messkartenlist_messkarteDeleteMessage))
                        .setPositiveButton(getString(R.string.general_dialogYes), dialogClickListener)
                        .setNegativeButton(getString(R.string.general_dialogNo), dialogClickListener).show();
            }
            else{
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                MesskartenReop ds = new MesskartenReop(getApplicationContext());
                                ds.deleteAll();
                                Toast.makeText(getApplicationContext(),getString(R.string.messkartenlist_messkartenDeleteSuccess), Toast.LENGTH_LONG).show();
                                refreshAll();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.messkartenlist_messkartenDeleteMessage))
                        .setPositiveButton(getString(R.string.general_dialogYes), dialogClickListener)
                        .setNegativeButton(getString(R.string.general_dialogNo), dialogClickListener).show();

            }
        }
        else if(id == R.id.shareMesskarte){
            openShareDialog();
        }
        else if(id == R.id.editMesskarte){
            // dialog for editing name and note of the selected card
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            final LayoutInflater inflater = getLayoutInflater();
            builder.setTitle(getString(R.string.measurment_saveTitle));
            builder.setCancelable(true);
            final View view = inflater.inflate(R.layout.dialog_save, null);
            builder.setView(view);
            final EditText e1 = (EditText) view.findViewById(R.id.input_name);
            final EditText e2 = (EditText) view.findViewById(R.id.input_note);
            // The dialog starts with getNameClear and the info text. On save, the name is rebuilt
            // as the entered text, " | " and the value of getNameNumber.
            e1.setText(selectedMesskarte.getNameClear());
            e2.setText(selectedMesskarte.infos);
            builder.setPositiveButton(getString(R.string.measurment_savePos), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // The weights are copied in order m1 to m4. The id and datum are kept, so
                    // update overwrites the same record rather than adding one.
                    ArrayList<Float> ms = new ArrayList<>();
                    ms.add(selectedMesskarte.m1);
                    ms.add(selectedMesskarte.m2);
                    ms.add(selectedMesskarte.m3);
                    ms.add(selectedMesskarte.m4);

                    String newName= e1.getText().toString()+" | "+selectedMesskarte.getNameNumber();

                    Messkarte karte = new Messkarte(selectedMesskarte.id, newName, e2.getText().toString(), selectedMesskarte.datum, ms);
                    new MesskartenReop(getApplicationContext()).update(karte);

                    dialog.cancel();
                    updateActionBar(true);
                    refreshAll();
                }
            });
            builder.setNegativeButton(getString(R.string.measurment_saveNeg), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.create();
            builder.show();
        }
        else if(id == R.id.home){
            Log.e("asd","onOptionsItemSelected: HOME");
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(Messkarte messkarte) {
        // Only the two-pane layout has a detail container. In single-pane mode a toast with the
        // German message "Nicht unterstützt!" is shown instead.
        if (isTwoPane) {
            selectedMesskarte=messkarte;
            updateActionBar(true);
            save_itemdetailfragment fragmentItem = save_itemdetailfragment.newInstance(messkarte);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Replacing the fragment, rather than adding one, keeps a single detail view in the
            // container.
            ft.replace(R.id.flDetailContainer, fragmentItem);
            ft.commit();
        } else{
            Toast.makeText(getApplicationContext(), "Nicht unterst\u00fctzt!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Restarts with the same intent. The selection and detail view are lost, and the filter is
     * restored from DataPool.
     */
    private void refreshAll(){
        finish();
        startActivity(getIntent());
    }

    /**
     * Reloads the selected card from the repository by id and shows it again in the detail
     * container. This needs selectedMesskarte to be non-null.
     */
    private void refreshList() {
        MesskartenReop ds = new MesskartenReop(this);
        selectedMesskarte = ds.getMesskarteById(selectedMesskarte.id);

        save_itemdetailfragment fragmentItem = save_itemdetailfragment.newInstance(selectedMesskarte);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.flDetailContainer, fragmentItem);
        ft.commit();
    }

    private void updateActionBar(boolean indetailView){
        isDetailView = indetailView;
        if(indetailView){
            // The detail title is built from the string resource with the card name as its format
            // argument.
            getSupportActionBar().setTitle(getString(R.string.messkartenlist_ActionBarDetailTitle, selectedMesskarte.name));
            shareMesskarte.setVisible(true);
            editMesskarte.setVisible(true);
        }
        else{
            getSupportActionBar().setTitle(getString(R.string.messkartenlist_ActionBarTitle));
            shareMesskarte.setVisible(false);
            editMesskarte.setVisible(false);
        }

    }


    /**
     * Two-pane mode is chosen by whether the inflated layout contains flDetailContainer. In that
     * case the list fragment keeps the clicked item activated.
     */
    private void determinePaneLayout() {
        FrameLayout fragmentItemDetail = (FrameLayout) findViewById(R.id.flDetailContainer);
        if (fragmentItemDetail != null) {
            isTwoPane = true;
            save_itemslistfragment fragmentItemsList = (save_itemslistfragment)
                    getSupportFragmentManager().findFragmentById(R.id.fragmentItemsList);
            fragmentItemsList.setActivateOnItemClick(true);
        }
    }

    public void openShareDialog(){
        // Wi-Fi is switched on through BleUtils before the dialog opens.
        BleUtils.enableWifi(true,this);
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        // The icon order must match the order of the shareDialogText array, because the click
        // handler switches on the row position 0, 1 or 2.
        Integer[] icons = {R.drawable.ic_photo_black_48dp, R.drawable.ic_format_align_left_black_48dp, R.drawable.ic_print_black_48dp};
        ListAdapter adapter = new ArrayAdapterWithIcon(this, getResources().getStringArray(R.array.shareDialogText), icons);
        adb.setTitle(getString(R.string.shareTitle))
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // ShareManager gets the detail container view and the selected card. Each
                        // choice increments its own counter in DataPool.StatsData before it
                        // shares.
                        ShareManager shareManager = new ShareManager(save_messkartenlist.this, findViewById(R.id.flDetailContainer), selectedMesskarte, null);
                        switch (item) {
                            case 0:
                                DataPool.StatsData.SHARE_PICTURE++;
                                startActivity(Intent.createChooser(shareManager.ShareAsPicture(),getString(R.string.shareTitle)));
                                break;
                            case 1:
                                DataPool.StatsData.SHARE_TEXT++;
                                startActivity(Intent.createChooser(shareManager.ShareAsText(),getString(R.string.shareTitle)));
                                break;
                            case 2:
                                DataPool.StatsData.SHARE_PRINTIN++;
                                shareManager.ShareAsPrint();
                                break;
                        }
                    }
                }).show();
    }

}
