/*
 * Holds process-wide static state shared by the app's screens: the single UartManager used to
 * reach the scales, the selected devices, the connected-scale count, and the timing, logging,
 * preference and storage-name constants. Nested holders group the on/off command sequence, usage
 * counters and mode constants.
 */
package com.welbemex.blescales.le.connect.app;

import java.util.ArrayList;

public class DataPool {

    /**
     * ComandActivity reads this without null checks, so it must be assigned before that screen
     * opens.
     */
    public static UartManager mUartManager;
    public static ArrayList<selectActivity.BluetoothDeviceData> mSelectedDevices;

    public static final int kTimeoutTime = 650;
    public static final int kResponsCommandTime = 400;
    public static final int kSuspentTime = 10;

    public static final int kMinimalLoad = 5;

    public static final boolean logProcess = false;
    public static final boolean logReceives = false;


    public static final boolean logScann = true;


    public static int kmaxValueDiff = 1;
    public static int kmessloops = 8;

    public static boolean pref_AutoPowerOn = false;
    public static boolean pref_AutoConnect = false;

    public static String selectedLanguage = "de";

    public static String MesskartenDisplayFilterName = null;
    public static boolean MesskartenDisplayFilter = false;

    public static boolean appIsStartet = false;


    public static boolean inAnalyseMode = true;
    public static boolean inSimulationCaseMode = false;


    public static final int kShowConnectionHelp = 60000;
    public static long sendTime = 0;

    /**
     * checkATFeedback counts each connected scale with no reply as being in data mode, so this
     * must match the scales actually connected.
     */
    public static int ConnectetScals = 0; // Anzahl der verbundenen Waagen


    public static final String TABLENAME_LISTINTEGERS = "knownGroupsSerials";
    public static final String TABLENAME_LISTSTTING_prefix = "ScaleGroup_";


    public static final String DATABASE_NAME = "knownScaleDB";

    public static final String kSettings_Main = "ScalePreferences";


    /**
     * The two arrays are index-matched: sequenzOnOff sends command i and then sleeps
     * sequenzonoff_delays[i] ms. With these values the sequence waits 1000 + 1300 + 0 = 2300 ms.
     */
    public static class commandsequenzes {

        public static String[] sequenzonoff_commands = {"AT+HWGPIOMODE=14,1", "AT+HWGPIO=14,1", "AT+HWGPIO=14,0"};
        // in millis
        public static int[] sequenzonoff_delays = {1000, 1300, 0};



    }


    public static class StatsData {

        public static int SHARE_PICTURE = 0;
        public static int SHARE_TEXT = 0;
        public static int SHARE_PRINTIN = 0;
        public static int AppStarts = 0;
        public static int Connections = 0;
        public static int RecoredMessArrays = 0;

    }




    public static class ConnectionModus {
        public static final int MODUS_AUTO = 1;
        public static final int MODUS_NEW = 2;
    }

    public static class MessModis {
        public static final int MODUS_LIVE = 1;
        public static final int MODUS_PREP = 2;
        public static final int MODUS_ALLOC = 3;
        public static final int MODUS_PAUSE = 4;
        public static final int MODUS_STOP = 5;
    }


    public static int lastDisconnect = -1;
    public static int lastDiscovered = -1;


}
