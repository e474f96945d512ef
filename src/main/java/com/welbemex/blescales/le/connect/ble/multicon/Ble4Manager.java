/*
 * Holds slot 3's BleManager as one lazily created instance. getInstance does not use its context.
 */
package com.welbemex.blescales.le.connect.ble.multicon;

import android.content.Context;

/**
 * The GATT connection of slot 3.
 */
public class Ble4Manager extends BleManager {

    private static Ble4Manager mInstance;

    private Ble4Manager() {
        super(3);
    }

    public static Ble4Manager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new Ble4Manager();
        }
        return mInstance;
    }
}
