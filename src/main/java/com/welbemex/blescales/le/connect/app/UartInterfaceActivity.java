/*
 * Base activity that talks to up to four scales over BLE, each through its own BleManager field.
 * Data goes out on the TX characteristic and notifications come in on RX, both within
 * UUID_SERVICE. The BleManagerListener callbacks do nothing in this class.
 */
package com.welbemex.blescales.le.connect.app;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;

import com.welbemex.blescales.le.connect.ble.multicon.BleManager;

import java.nio.charset.Charset;

/**
 * UART over BLE for up to four scales: mBleManager is slot 0, m2BleManager to m4BleManager are
 * slots 1 to 3.
 */
public class UartInterfaceActivity extends Activity implements BleManager.BleManagerListener {

    public static final String UUID_SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String UUID_TX = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String UUID_RX = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";

    protected BleManager mBleManager;
    protected BleManager m2BleManager;
    protected BleManager m3BleManager;
    protected BleManager m4BleManager;

    /**
     * The array index equals the slot number. Unset slots stay null, and callers skip them.
     */
    private BleManager[] managers() {
        return new BleManager[]{mBleManager, m2BleManager, m3BleManager, m4BleManager};
    }

    protected void enableRxNotifications() {
        // Every non-null slot is asked to switch on RX notifications, whether or not it is
        // connected yet.
        for (BleManager manager : managers()) {
            if (manager != null) {
                manager.enableNotification(UUID_SERVICE, UUID_RX);
            }
        }
    }

    /**
     * Writes the UTF-8 bytes of data to the TX characteristic of scaleNumber, or with toAll to
     * that of every connected scale.
     */
    protected void sendData(String data, int scaleNumber, boolean toAll) {
        // The string is encoded once, and the same bytes go to each targeted slot.
        byte[] value = data.getBytes(Charset.forName("UTF-8"));
        BleManager[] managers = managers();
        for (int i = 0; i < managers.length; i++) {
            // With toAll, scaleNumber is ignored and only connected slots are written. Without it,
            // only slot scaleNumber is written, connected or not. A scaleNumber outside 0 to 3
            // writes nothing.
            if (managers[i] != null && (toAll ? managers[i].isConnected() : i == scaleNumber)) {
                managers[i].writeCharacteristic(UUID_SERVICE, UUID_TX, value);
            }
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
    public void onServicesDiscovered(int scaleNummer) {
    }

    @Override
    public void onDataAvailable(BluetoothGattCharacteristic characteristic, int scaleNummer) {
    }
}
