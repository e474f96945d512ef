package com.welbemex.blescales.le.connect.app;

import java.util.ArrayList;

/**
 * State of the measurement polling loop, shared with UartManager and ComandActivity: the reply
 * times of each scale since sendMillis, and stoploop, which pauses the loop while the command
 * console is open.
 */
public class UartActivity {

    public static ArrayList<Long> respons0 = new ArrayList<Long>();
    public static ArrayList<Long> respons1 = new ArrayList<Long>();
    public static ArrayList<Long> respons2 = new ArrayList<Long>();
    public static ArrayList<Long> respons3 = new ArrayList<Long>();

    public static long sendMillis = 0;

    public static boolean stoploop = false;
}
