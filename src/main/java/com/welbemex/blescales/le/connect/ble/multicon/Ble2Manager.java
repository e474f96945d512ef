/*
 * Holds slot 1's BleManager as one lazily created instance. getInstance does not use its context.
 */
package com.welbemex.blescales.le.connect.ble.multicon;

import android.content.Context;

/**
 * The GATT connection of slot 1.
 */
public class Ble2Manager extends BleManager {

    private static Ble2Manager mInstance;

    private Ble2Manager() {
        super(1);
    }

    public static Ble2Manager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new Ble2Manager();
        }
        return mInstance;
    }
}
