/*
 * Holds slot 2's BleManager as one lazily created instance; the private constructor allows no
 * other instance.
 */
package com.welbemex.blescales.le.connect.ble.multicon;

import android.content.Context;

/**
 * The GATT connection of slot 2.
 */
public class Ble3Manager extends BleManager {

    private static Ble3Manager mInstance;

    private Ble3Manager() {
        super(2);
    }

    public static Ble3Manager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new Ble3Manager();
        }
        return mInstance;
    }
}
