package com.welbemex.blescales.le.connect.app;

import java.util.ArrayList;

/**
 * State of the measurement polling loop, shared with UartManager and ComandActivity: the reply
 * times of each scale since sendMillis, and stoploop, which ends the loop when the command console
 * opens; the live screen clears it when it resumes.
 */
public class UartActivity {

    public static ArrayList<Long> respons0 = new ArrayList<Long>();
    public static ArrayList<Long> respons1 = new ArrayList<Long>();
    public static ArrayList<Long> respons2 = new ArrayList<Long>();
    public static ArrayList<Long> respons3 = new ArrayList<Long>();

    public static long sendMillis = 0;

    public static boolean stoploop = false;
}
