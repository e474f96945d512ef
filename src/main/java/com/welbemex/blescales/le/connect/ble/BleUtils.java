package com.welbemex.blescales.le.connect.ble;

import android.content.Context;
import android.net.wifi.WifiManager;

public class BleUtils {
    /**
     * Switches Wi-Fi on or off, as sharing needs a network.
     */
    public static void enableWifi(boolean enable, Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(enable);
    }
}
