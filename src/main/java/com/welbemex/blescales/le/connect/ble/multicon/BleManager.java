/*
 * Wraps one GATT connection. connect opens it with connectGatt. The callback then updates
 * mConnected, starts service discovery on connection and forwards each event to the single
 * listener. Writes and notification setup look up the characteristic by service and characteristic
 * UUID. They do nothing when the handle, service or characteristic is missing. Subclasses pass
 * their own slot to the protected constructor.
 */
package com.welbemex.blescales.le.connect.ble.multicon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.UUID;

/**
 * One GATT connection to one scale, the scale of slot 0. Ble2Manager, Ble3Manager and Ble4Manager
 * hold the slots 1 to 3. The GATT callback reports to the listener with the slot number.
 */
public class BleManager {
    private final static String TAG = BleManager.class.getSimpleName();

    /**
     * This is the descriptor that enableNotification writes with ENABLE_NOTIFICATION_VALUE.
     */
    private static final String UUID_CCCD = "00002902-0000-1000-8000-00805f9b34fb";

    public interface BleManagerListener {
        void onConnected();

        void onConnecting();

        void onDisconnected();

        void onServicesDiscovered(int scaleNummer);

        void onDataAvailable(BluetoothGattCharacteristic characteristic, int scaleNummer);
    }

    private static BleManager mInstance;

    /**
     * The slot is passed with onServicesDiscovered and onDataAvailable, so one listener can tell
     * the four scales apart.
     */
    private final int mSlot;
    /**
     * The listener must be set before connect, which calls onConnecting on it at once.
     */
    private BleManagerListener mBleListener;
    private BluetoothGatt mGatt;
    /**
     * This is volatile because the GATT callback writes it on a Bluetooth callback thread while
     * isConnected is read elsewhere.
     */
    private volatile boolean mConnected = false;

    protected BleManager(int slot) {
        mSlot = slot;
    }

    /**
     * The context is not used. The slot 0 instance is created once and then reused.
     */
    public static BleManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BleManager(0);
        }
        return mInstance;
    }

    public void setBleListener(BleManagerListener listener) {
        mBleListener = listener;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void connect(Context context, String address) {
        Log.i(TAG, "connect slot " + mSlot + " to " + address);
        mBleListener.onConnecting();
        // autoConnect false asks for a direct connection attempt. The returned handle is kept for
        // lookups and writes, and events arrive through mGattCallback.
        mGatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).connectGatt(context, false, mGattCallback);
    }

    public void disconnect() {
        if (mGatt != null) {
            // This only requests disconnection; the handle stays until close.
            mGatt.disconnect();
        }
    }

    public void close() {
        if (mGatt != null) {
            // Nulling the handle makes later lookups return null, so writes and notification setup
            // do nothing.
            mGatt.close();
            mGatt = null;
        }
        mConnected = false;
    }

    public void enableNotification(String serviceUUID, String characteristicUUID) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUUID, characteristicUUID);
        // setCharacteristicNotification only enables local delivery. The scale starts sending once
        // the descriptor write below reaches it.
        if (characteristic != null && mGatt.setCharacteristicNotification(characteristic, true)) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(UUID_CCCD));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mGatt.writeDescriptor(descriptor);
        }
    }

    public void writeCharacteristic(String serviceUUID, String characteristicUUID, byte[] value) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUUID, characteristicUUID);
        if (characteristic != null) {
            characteristic.setValue(value);
            // The call returns without waiting for the write to finish, and no write-completion
            // callback is handled here.
            mGatt.writeCharacteristic(characteristic);
        }
    }

    private BluetoothGattCharacteristic getCharacteristic(String serviceUUID, String characteristicUUID) {
        // The result is null when there is no handle or when discovery has not found the service.
        BluetoothGattService service = mGatt == null ? null : mGatt.getService(UUID.fromString(serviceUUID));
        return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUUID));
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only CONNECTED and DISCONNECTED change state; intermediate states are ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnected = true;
                mBleListener.onConnected();
                // Discovery starts on every connection, and its result reaches
                // onServicesDiscovered below.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnected = false;
                mBleListener.onDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A discovery with any status other than success is not forwarded to the listener.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mBleListener.onServicesDiscovered(mSlot);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Every notification is forwarded with this slot, and the characteristic carries the
            // new value.
            mBleListener.onDataAvailable(characteristic, mSlot);
        }
    };
}
