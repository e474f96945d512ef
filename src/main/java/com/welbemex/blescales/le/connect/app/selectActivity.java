/*
 * Drives the connection step. An LE scan fills devices and the list items side by side, and
 * checkboxes write selectionList. The connect button or autoConnect then hands four devices to
 * connectScales. Each slot reports through onServicesDiscovered. Once all four have reported, a
 * UartManager is created and the group is stored in TinyDB. The scales may then be powered on, and
 * measurementActivity replaces this screen.
 */
package com.welbemex.blescales.le.connect.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.welbemex.blescales.le.connect.R;
import com.welbemex.blescales.le.connect.app.database.TinyDB;
import com.welbemex.blescales.le.connect.ble.multicon.Ble2Manager;
import com.welbemex.blescales.le.connect.ble.multicon.Ble3Manager;
import com.welbemex.blescales.le.connect.ble.multicon.Ble4Manager;
import com.welbemex.blescales.le.connect.ble.multicon.BleManager;
import com.welbemex.blescales.le.connect.ui.Item;
import com.welbemex.blescales.le.connect.ui.ListAdapter_Devices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Scans for scales, lists them, and connects the four checked ones to the slots 0 to 3 in list
 * order. With pref_AutoConnect a known group connects in its stored order as soon as the scan has
 * found all four of its scales.
 */
public class selectActivity extends AppCompatActivity implements BleManager.BleManagerListener {
    private final static String TAG = selectActivity.class.getSimpleName();

    /**
     * Holds a scan result together with the name and signal strength read at its first sighting.
     */
    public static class BluetoothDeviceData {
        public BluetoothDevice device;
        public String name;
        public int rssi;

        public BluetoothDeviceData(BluetoothDevice device, String name, int rssi) {
            this.device = device;
            this.name = name;
            this.rssi = rssi;
        }
    }

    /**
     * Device address to checked state; ListAdapter_Devices writes it when a checkbox is clicked.
     */
    public static Map<String, Boolean> selectionList = new ConcurrentHashMap<String, Boolean>();

    /**
     * devices and items grow together, one entry per address, so their indexes match.
     */
    private final ArrayList<BluetoothDeviceData> devices = new ArrayList<BluetoothDeviceData>();
    private final ArrayList<Item> items = new ArrayList<Item>();
    /**
     * Holds the slots whose services are discovered. Because it is a set, a slot reporting twice
     * counts once toward four.
     */
    private final Set<Integer> discoveredScales = new HashSet<Integer>();
    private ListAdapter_Devices adapter;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * This is set when connecting starts, so later scan results add nothing and cannot start
     * autoConnect again.
     */
    private boolean connecting = false;

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            // Moving to the UI thread puts addDevice in line with the adapter and with the connect
            // button's reads of devices.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addDevice(device, rssi);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);
        setSupportActionBar((Toolbar) findViewById(R.id.my_toolbar));
        getSupportActionBar().setTitle(getString(R.string.select_title));

        // The map is static, so checks left from an earlier visit are dropped before the list is
        // built.
        selectionList.clear();
        adapter = new ListAdapter_Devices(this, items);
        ((ListView) findViewById(R.id.deviceList)).setAdapter(adapter);
        findViewById(R.id.connectButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<BluetoothDeviceData> selected = new ArrayList<BluetoothDeviceData>();
                for (BluetoothDeviceData data : devices) {
                    // An address with no entry or with false counts as not selected.
                    if (Boolean.TRUE.equals(selectionList.get(data.device.getAddress()))) {
                        selected.add(data);
                    }
                }
                // Exactly four are needed because connectScales reads selected.get(i) for slots 0
                // to 3.
                if (selected.size() != 4) {
                    Toast.makeText(selectActivity.this, getString(R.string.select_chooseFour), Toast.LENGTH_LONG).show();
                } else {
                    connectScales(selected, DataPool.ConnectionModus.MODUS_NEW);
                }
            }
        });

        // The main menu's disconnect switches Bluetooth off.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
        bluetoothAdapter.startLeScan(mLeScanCallback);
    }

    @Override
    protected void onDestroy() {
        // Stopping here covers leaving without connecting; connectScales stops the scan earlier
        // when it runs.
        bluetoothAdapter.stopLeScan(mLeScanCallback);
        super.onDestroy();
    }

    private void addDevice(BluetoothDevice device, int rssi) {
        // Advertisers without a name are skipped. Duplicates are skipped by address below, so the
        // shown RSSI stays that of the first sighting.
        if (device.getName() == null || connecting) {
            return;
        }
        for (BluetoothDeviceData data : devices) {
            if (data.device.getAddress().equals(device.getAddress())) {
                return;
            }
        }
        if (DataPool.logScann) {
            Log.i(TAG, "found " + device.getName() + " " + device.getAddress() + " " + rssi + " dBm");
        }
        devices.add(new BluetoothDeviceData(device, device.getName(), rssi));
        items.add(new Item(device.getName(), device.getAddress(), false, "RSSI " + rssi + " dBm"));
        adapter.notifyDataSetChanged();
        // autoConnect reruns on each new device, so a group connects on the scan result that
        // completes it.
        if (DataPool.pref_AutoConnect) {
            autoConnect();
        }
    }

    /**
     * Connects the first known group whose four scales the scan has all found.
     */
    private void autoConnect() {
        TinyDB knownScales = new TinyDB(this, DataPool.DATABASE_NAME);
        // Groups are tried in stored serial order, and the first complete one connects.
        for (int serial : knownScales.getListInt(DataPool.TABLENAME_LISTINTEGERS)) {
            ArrayList<BluetoothDeviceData> group = new ArrayList<BluetoothDeviceData>();
            // The group is built by walking the stored addresses, so their stored order, not scan
            // order, decides the slots.
            for (String address : knownScales.getListString(DataPool.TABLENAME_LISTSTTING_prefix + serial)) {
                for (BluetoothDeviceData data : devices) {
                    if (data.device.getAddress().equals(address)) {
                        group.add(data);
                    }
                }
            }
            // A group with fewer than four found scales is skipped, and the next serial is tried.
            if (group.size() == 4) {
                connectScales(group, DataPool.ConnectionModus.MODUS_AUTO);
                return;
            }
        }
    }

    private void connectScales(ArrayList<BluetoothDeviceData> selected, int connectionModus) {
        Log.i(TAG, "connectScales, modus " + connectionModus);
        // Together with stopping the scan, this keeps later results from changing devices or
        // starting a second connect.
        connecting = true;
        bluetoothAdapter.stopLeScan(mLeScanCallback);
        // storeScaleGroup later reads the addresses from here.
        DataPool.mSelectedDevices = selected;
        synchronized (discoveredScales) {
            // Clearing before any connect starts means only reports from this attempt count.
            discoveredScales.clear();
        }
        BleManager[] managers = {BleManager.getInstance(this), Ble2Manager.getInstance(this),
                Ble3Manager.getInstance(this), Ble4Manager.getInstance(this)};
        for (int i = 0; i < managers.length; i++) {
            // The listener must be set before connect, which calls onConnecting on it at once.
            // Slot i connects to selected.get(i).
            managers[i].setBleListener(this);
            managers[i].connect(this, selected.get(i).device.getAddress());
        }
    }

    @Override
    public void onServicesDiscovered(int scaleNummer) {
        // Reports from four connections can arrive on other threads, so the set is locked. Each
        // call that finds all four slots present goes on; when each slot reports once, that is the
        // last call.
        synchronized (discoveredScales) {
            discoveredScales.add(scaleNummer);
            if (discoveredScales.size() != 4) {
                return;
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // ConnectetScals and the new UartManager are set before the worker thread and the
                // measurement screen use them.
                DataPool.ConnectetScals = 4;
                DataPool.mUartManager = new UartManager();
                DataPool.StatsData.Connections++;
                storeScaleGroup();
                // powerOnScales sleeps for seconds, so it runs off the UI thread. The screen
                // switch is posted back after it ends.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (DataPool.pref_AutoPowerOn) {
                            powerOnScales();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(new Intent(selectActivity.this, measurementActivity.class));
                                finish();
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Stores the connected addresses in slot order under a new serial, unless the group is known.
     */
    private void storeScaleGroup() {
        TinyDB knownScales = new TinyDB(this, DataPool.DATABASE_NAME);
        ArrayList<String> addresses = new ArrayList<String>();
        for (BluetoothDeviceData data : DataPool.mSelectedDevices) {
            addresses.add(data.device.getAddress());
        }
        // The lists are compared as sets, so the same four addresses in another order count as
        // known and keep their stored order.
        ArrayList<Integer> serials = knownScales.getListInt(DataPool.TABLENAME_LISTINTEGERS);
        for (int serial : serials) {
            if (new HashSet<String>(knownScales.getListString(DataPool.TABLENAME_LISTSTTING_prefix + serial)).equals(new HashSet<String>(addresses))) {
                return;
            }
        }
        // The new serial is one above the largest stored: stored 1, 2 and 5 give 6, and none
        // stored gives 1.
        int serial = serials.isEmpty() ? 1 : Collections.max(serials) + 1;
        knownScales.putListString(DataPool.TABLENAME_LISTSTTING_prefix + serial, addresses);
        serials.add(serial);
        knownScales.putListInt(DataPool.TABLENAME_LISTINTEGERS, serials);
    }

    /**
     * Command mode, the on/off sequence with its delays, back to data mode. Blocks for seconds.
     */
    private void powerOnScales() {
        try {
            // "+++" is sent before and after the sequence, each time followed by
            // kResponsCommandTime.
            DataPool.mUartManager.uartSendData("+++", false);
            Thread.sleep(DataPool.kResponsCommandTime);
            // The commands and delays arrays share one index, so there must be a delay for every
            // command.
            for (int i = 0; i < DataPool.commandsequenzes.sequenzonoff_commands.length; i++) {
                DataPool.mUartManager.uartSendData(DataPool.commandsequenzes.sequenzonoff_commands[i], false);
                Thread.sleep(DataPool.commandsequenzes.sequenzonoff_delays[i]);
            }
            DataPool.mUartManager.uartSendData("+++", false);
            Thread.sleep(DataPool.kResponsCommandTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onConnecting() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onDataAvailable(BluetoothGattCharacteristic characteristic, int scaleNummer) {
    }
}
