/*
 * Runs the live measurement screen. Two tab fragments show the latest weights. A thread started in
 * onResume sends "w" through DataPool.mUartManager, waits for dataCompleet, and adds each scale's
 * parsed weight to a rolling window. It then posts the data to the fragments on the UI thread.
 * onPause or UartActivity.stoploop ends that loop. Saving turns each window into one averaged
 * value per scale and inserts a Messkarte. Sharing hands lastDataPack to ShareManager.
 */
package com.welbemex.blescales.le.connect.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.welbemex.blescales.le.connect.R;
import com.welbemex.blescales.le.connect.app.database.Messkarte;
import com.welbemex.blescales.le.connect.app.database.MesskartenReop;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

/**
 * Live weights of the four connected scales, shown from the front and from the top. While the
 * screen is resumed a worker loop asks every scale for its weight and keeps the last
 * DataPool.kmessloops readings of each; a measurement card is saved from their means.
 */
public class measurementActivity extends AppCompatActivity {

    /**
     * The pager adapter returns these same instances, so the loop's displayResults calls reach the
     * fragments on screen.
     */
    private final TabFrontView tabFrontView = new TabFrontView();
    private final TabTopView tabTopView = new TabTopView();
    /**
     * Holds the data of the latest loop pass, keyed by slot 0 to 3. It is replaced whole on each
     * pass and read by the share action.
     */
    public HashMap<Integer, String> lastDataPack = new HashMap<Integer, String>();
    /**
     * Holds one list of readings per slot, oldest first. Every access locks this list, because the
     * loop thread writes it and saveMesskarte reads it on the UI thread.
     */
    private final ArrayList<ArrayList<Float>> lastReadings = new ArrayList<ArrayList<Float>>();
    /**
     * This is volatile so the loop thread sees the false set by onPause without locking.
     */
    private volatile boolean running = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_measurement);
        setSupportActionBar((Toolbar) findViewById(R.id.my_toolbar));
        // All four windows must exist before the loop and saveMesskarte index them by slot.
        for (int i = 0; i < 4; i++) {
            lastReadings.add(new ArrayList<Float>());
        }

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.measurment_tabFront));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.measurment_tabTop));
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? tabFrontView : tabTopView;
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
    }

    @Override
    protected void onResume() {
        super.onResume();
        running = true;
        // Clearing stoploop lets the loop run again after the console item has set it.
        UartActivity.stoploop = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    measureLoop();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        running = false;
    }

    private void measureLoop() throws InterruptedException {
        while (running && !UartActivity.stoploop) {
            // The reply-time lists of the previous pass are emptied before the new request goes
            // out.
            UartActivity.respons0.clear();
            UartActivity.respons1.clear();
            UartActivity.respons2.clear();
            UartActivity.respons3.clear();
            // The send time is stored in both shared places before sending, so replies can be
            // timed from it.
            UartActivity.sendMillis = System.currentTimeMillis();
            DataPool.sendTime = UartActivity.sendMillis;
            DataPool.mUartManager.uartSendData("w", false);
            // The wait sleeps kSuspentTime between checks. running and stoploop are only checked
            // again after this wait ends.
            while (!DataPool.mUartManager.dataCompleet()) {
                Thread.sleep(DataPool.kSuspentTime);
            }
            final HashMap<Integer, String> data = DataPool.mUartManager.getLastMessurment(false);
            synchronized (lastReadings) {
                lastDataPack = data;
                for (int i = 0; i < 4; i++) {
                    ArrayList<Float> readings = lastReadings.get(i);
                    try {
                        // A missing slot gives null, and non-numeric text gives a
                        // NumberFormatException. Either way that slot's window is left unchanged
                        // for this pass.
                        readings.add(Float.parseFloat(data.get(i)));
                    } catch (NumberFormatException | NullPointerException e) {
                        continue;
                    }
                    // Trimming from the front keeps the newest kmessloops readings. With
                    // kmessloops 5, a sixth reading drops the oldest one.
                    while (readings.size() > DataPool.kmessloops) {
                        readings.remove(0);
                    }
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A fragment's view exists only once it is created, so a tab not built yet is
                    // skipped.
                    if (tabFrontView.getView() != null) {
                        tabFrontView.displayResults(data);
                    }
                    if (tabTopView.getView() != null) {
                        tabTopView.displayResults(data);
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_measurement, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.saveMeasurement) {
            openSaveDialog();
        } else if (id == R.id.shareMeasurement) {
            DataPool.StatsData.SHARE_TEXT++;
            ShareManager shareManager = new ShareManager(this, null, null, lastDataPack);
            startActivity(Intent.createChooser(shareManager.ShareAsText(), getString(R.string.shareTitle)));
        } else if (id == R.id.openConsole) {
            // The loop ends after its current pass. onResume clears the flag when this screen
            // returns.
            UartActivity.stoploop = true;
            startActivity(new Intent(this, ComandActivity.class));
        }
        // The superclass result is returned for every item, whether handled here or not.
        return super.onOptionsItemSelected(item);
    }

    private void openSaveDialog() {
        final View view = getLayoutInflater().inflate(R.layout.dialog_save, null);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.measurment_saveTitle))
                .setView(view)
                .setPositiveButton(getString(R.string.measurment_savePos), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Name and note are read at click time from the dialog's inflated view.
                        saveMesskarte(((EditText) view.findViewById(R.id.input_name)).getText().toString(),
                                ((EditText) view.findViewById(R.id.input_note)).getText().toString());
                    }
                })
                .setNegativeButton(getString(R.string.measurment_saveNeg), null)
                .show();
    }

    /**
     * Each scale's value is the mean of its last readings, -1 for a scale without reading. A
     * scale whose readings spread more than DataPool.kmaxValueDiff refuses the save.
     */
    private void saveMesskarte(String name, String note) {
        // Values are added in slot order, so index i of the card belongs to scale i.
        ArrayList<Float> ms = new ArrayList<Float>();
        synchronized (lastReadings) {
            for (ArrayList<Float> readings : lastReadings) {
                if (readings.isEmpty()) {
                    ms.add(-1f);
                    continue;
                }
                // Example: readings 10.0, 10.3 and 10.1 spread 0.3. With kmaxValueDiff 0.2 the
                // method returns and nothing is stored, even for scales already averaged.
                if (Collections.max(readings) - Collections.min(readings) > DataPool.kmaxValueDiff) {
                    Toast.makeText(this, getString(R.string.measurment_unsteady), Toast.LENGTH_LONG).show();
                    return;
                }
                float sum = 0;
                for (float reading : readings) {
                    sum += reading;
                }
                // Example: 10.0, 10.3 and 10.2 sum to 30.5, giving a mean of 10.1667, which is
                // stored as 10.17.
                ms.add(roundFloat(sum / readings.size(), 2));
            }
        }
        // The date text uses the device's default locale and time zone, with the literal 'um'
        // between date and time.
        String datum = new SimpleDateFormat("dd.MM.yyyy 'um' HH:mm").format(new Date());
        new MesskartenReop(this).insert(new Messkarte(0, name, note, datum, ms));
        DataPool.StatsData.RecoredMessArrays++;
        Toast.makeText(this, getString(R.string.measurment_saved), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        // Back starts SplashActivity and finishes this screen instead of returning to the previous
        // activity.
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }

    /**
     * Rounds half up to the given number of decimals: 12.34 + 7.66 to one decimal gives 20.0.
     */
    public static float roundFloat(float value, int decimals) {
        // Float.toString gives the float's short decimal text, so 1.005f rounds as 1.005 to 1.01
        // rather than through its longer binary value.
        return new BigDecimal(Float.toString(value)).setScale(decimals, RoundingMode.HALF_UP).floatValue();
    }
}
