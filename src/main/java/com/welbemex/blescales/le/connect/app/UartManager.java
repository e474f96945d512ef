/*
 * Connects to up to four BLE scales through BleManager and Ble2Manager–Ble4Manager, sends them
 * newline-terminated text commands, and collects their UART replies by scale index. The
 * constructor takes as many managers as DataPool.ConnectetScals asks for, restores the buffers,
 * enables RX notifications and registers this instance as their listener. Each send clears the
 * "last" lists and logs one TX chunk per scale. onDataAvailable then appends RX chunks and reply
 * times. dataCompleet and getLastMessurment read those lists, and checkConnectionState chains
 * send, poll and read. Preferences are saved on pause and buffers are handed to a retained
 * fragment on destroy.
 */
package com.welbemex.blescales.le.connect.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welbemex.blescales.le.connect.R;
import com.welbemex.blescales.le.connect.ble.multicon.Ble2Manager;
import com.welbemex.blescales.le.connect.ble.multicon.Ble3Manager;
import com.welbemex.blescales.le.connect.ble.multicon.Ble4Manager;
import com.welbemex.blescales.le.connect.ble.multicon.BleManager;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;

public class UartManager extends UartInterfaceActivity {
    // Log
    private final static String TAG = UartManager.class.getSimpleName();

    private static final int kActivityRequestCode_ConnectedSettingsActivity = 0;
    private static final int kActivityRequestCode_MqttSettingsActivity = 1;

    private static final boolean kUseColorsForData = true;

    // Shared Preferences
    private static final String kPreferences = "UartActivity_prefs";
    /**
     * Keys in the "UartActivity_prefs" file written by onPause; the ascii key stores the inverse
     * of mShowDataInHexFormat.
     */
    private static final String kPreferences_echo = "echo";
    private static final String kPreferences_eol = "eol";
    private static final String kPreferences_asciiMode = "ascii";
    private static final String kPreferences_timestampDisplayMode = "timestampdisplaymode";

    // Colors
    private int mTxColor;
    private int mRxColor;
    private int mInfoColor = Color.parseColor("#F21625");

    // Data
    private boolean mShowDataInHexFormat;
    private boolean mIsTimestampDisplayMode;

    /**
     * mDataBuffer keeps every TX and RX chunk of the session, while the three "last" lists hold
     * only the latest command and its replies. volatile covers the references alone, and the list
     * contents are only touched inside synchronized methods of this instance.
     */
    private volatile ArrayList<UartDataChunk> mDataBuffer;
    private volatile ArrayList<UartDataChunk> lastSent;
    private volatile ArrayList<UartDataChunk> lastReceived;
    private volatile ArrayList<UartDataChunk> lastReceivedDisplay;
    private volatile SpannableStringBuilder mTextSpanBuffer;
    private volatile int mSentBytes;
    private volatile int mReceivedBytes;

    private DataFragment mRetainedDataFragment;

    private boolean mIsEchoEnabled;
    private boolean mIsEolEnabled;
    private int maxPacketsToPaintAsText;

    public int loopCounterInteger = 0;
    public int errorTotalcounter = 0;
    public int errorcounter = 0;
    public HashMap<Integer, String> lastDataPack = new HashMap<Integer, String>();




    public boolean stoploop = false;

    /**
     * checkConnectionState only queries the scales while workingMode is WORKINGMODE_DATA and
     * otherwise reports 0 without sending.
     */
    static final int WORKINGMODE_DATA = 0;
    static final int WORKINGMODE_COMM = 1;

    public static int scaleOperatingMode = 0;

    public int workingMode = WORKINGMODE_DATA;


    /**
     * Order matters here: the managers are fetched first, then the buffers are restored so the
     * lists exist before enableRxNotifications can let replies arrive, and then the listeners are
     * set. With ConnectetScals at 1 only mBleManager is fetched, and m4BleManager only when the
     * count is exactly 4.
     */
    public UartManager() {
        stoploop = false;
        mBleManager = BleManager.getInstance(this);
        if (DataPool.ConnectetScals >= 2) {
            m2BleManager = Ble2Manager.getInstance(this);
        }
        if (DataPool.ConnectetScals >= 3) {
            m3BleManager = Ble3Manager.getInstance(this);
        }

        if (DataPool.ConnectetScals == 4) {
            m4BleManager = Ble4Manager.getInstance(this);
        }
        // Restore buffered data
        restoreRetainedDataFragment();
        onServicesDiscovered(0);
        setBleListeners();
    }

    /**
     * Uses the same gating by ConnectetScals as the constructor, so each manager that was fetched
     * gets this instance as its listener.
     */
    public void setBleListeners() {

        mBleManager.setBleListener(this);
        if (DataPool.ConnectetScals >= 2) {
            m2BleManager.setBleListener(this);
        }
        if (DataPool.ConnectetScals >= 3) {
            m3BleManager.setBleListener(this);
        }
        if (DataPool.ConnectetScals == 4) {
            m4BleManager.setBleListener(this);
        }
    }


    /**
     * apply() commits the four flags asynchronously, so onPause does not block on disk I/O.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG, "onPause");

        // Save preferences
        final SharedPreferences preferences = getSharedPreferences(kPreferences, MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(kPreferences_echo, mIsEchoEnabled);
        editor.putBoolean(kPreferences_eol, mIsEolEnabled);
        editor.putBoolean(kPreferences_asciiMode, !mShowDataInHexFormat);
        editor.putBoolean(kPreferences_timestampDisplayMode, mIsTimestampDisplayMode);
        editor.apply();
    }


    /**
     * The buffers are copied into the retained fragment before super.onDestroy so that a recreated
     * instance can pick them up in restoreRetainedDataFragment.
     */
    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestory");
        saveRetainedDataFragment();
        super.onDestroy();
    }


    /**
     * Sends to the one scale given by ScaleNumber. It still logs a TX chunk for every scale index
     * from 0 to ConnectetScals-1, with the text only at ScaleNumber and an empty string elsewhere.
     * mSentBytes counts characters: "w" becomes "w\n" and adds 2.
     */
    public synchronized void uartSendDataTo1(String data, int ScaleNumber) {
        String dataFinal = data + "\n";

        sendData(dataFinal, ScaleNumber, false);
        mSentBytes += dataFinal.length();
        // Append to dataBuffer
        lastSent.clear();
        lastReceived.clear();
        lastReceivedDisplay.clear();
        for (int i = 0; i < DataPool.ConnectetScals; i++) {
            if (i==ScaleNumber) {
                final UartDataChunk dataChunk = new UartDataChunk(UartDataChunk.TRANSFERMODE_TX, i, dataFinal);
                mDataBuffer.add(dataChunk);
                lastSent.add(dataChunk);
            }else{
                final UartDataChunk dataChunk = new UartDataChunk(UartDataChunk.TRANSFERMODE_TX, i, "");
                mDataBuffer.add(dataChunk);
                lastSent.add(dataChunk);
            }
        }
    }


    /**
     * When wasReceivedFromMqtt is true nothing is sent or counted, but the "last" lists are still
     * reset and TX chunks are logged. Clearing lastReceived and lastReceivedDisplay here means
     * later reads only see replies to this command.
     */
    public synchronized void uartSendData(String data, boolean wasReceivedFromMqtt) {
        String dataFinal = data + "\n";

        if (!wasReceivedFromMqtt) {
            sendData(dataFinal, 0, true);
            mSentBytes += dataFinal.length();
        }

        // Append to dataBuffer
        lastSent.clear();
        lastReceived.clear();
        lastReceivedDisplay.clear();
        for (int i = 0; i < DataPool.ConnectetScals; i++) {
            final UartDataChunk dataChunk = new UartDataChunk(UartDataChunk.TRANSFERMODE_TX, i, dataFinal);
            mDataBuffer.add(dataChunk);
            lastSent.add(dataChunk);
        }
    }

    public void disconnectedToAll() {
        mBleManager.disconnect();
        m2BleManager.disconnect();
        m3BleManager.disconnect();
        m4BleManager.disconnect();
        Log.i(TAG, "disconnectedToAll scales");
    }

    /**
     * Indexes 0 to 3 map to mBleManager and Ble2Manager–Ble4Manager in that order, and any other
     * value does nothing; closeOne uses the same mapping.
     */
    public void disconnectOne(int scaleNummer) {
        switch (scaleNummer) {
            case 0:
                mBleManager.disconnect();
                break;
            case 1:
                m2BleManager.disconnect();
                break;
            case 2:
                m3BleManager.disconnect();
                break;
            case 3:
                m4BleManager.disconnect();
                break;

            default:
                break;
        }
    }


    public void closeOne(int scaleNummer) {
        switch (scaleNummer) {
            case 0:
                mBleManager.close();
                break;
            case 1:
                m2BleManager.close();
                break;
            case 2:
                m3BleManager.close();
                break;
            case 3:
                m4BleManager.close();
                break;

            default:
                break;
        }
    }

    public void closeToAll() {
        mBleManager.close();
        m2BleManager.close();
        m3BleManager.close();
        m4BleManager.close();
        Log.i(TAG, "closeToAll scales");
    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();
        Log.i(TAG, "Disconnected. Back to previous activity STOP");
    }

    /**
     * RX notifications are enabled on every services-discovered callback, including the explicit
     * call with 0 from the constructor.
     */
    @Override
    public void onServicesDiscovered(int scalenummer) {
        super.onServicesDiscovered(scalenummer);
        enableRxNotifications();
    }


    /**
     * Only values from the one service and characteristic UUID pair below are recorded, and any
     * other characteristic is left to the superclass. synchronized keeps appends from interleaving
     * with the reads in dataCompleet and getLastMessurment.
     */
    @Override
    public synchronized void onDataAvailable(BluetoothGattCharacteristic characteristic, int scaleNummerUUID) {
        super.onDataAvailable(characteristic, scaleNummerUUID);

        // UART RX
        if (characteristic.getService().getUuid().toString().equalsIgnoreCase("6e400001-b5a3-f393-e0a9-e50e24dcca9e") && characteristic.getUuid().toString().equalsIgnoreCase("6e400003-b5a3-f393-e0a9-e50e24dcca9e")) {
            final byte[] bytes = characteristic.getValue();
            final String data = new String(bytes, Charset.forName("UTF-8"));


            // Counts raw bytes before UTF-8 decoding, whereas mSentBytes counts characters.
            mReceivedBytes += bytes.length;

            // The reply time is measured from UartActivity.sendMillis into the list for that
            // scale. An index outside 0 to 3 records no time, but its chunk is still stored.
            switch (scaleNummerUUID) {
                case 0:
                    UartActivity.respons0.add(System.currentTimeMillis() - UartActivity.sendMillis);
                    break;
                case 1:
                    UartActivity.respons1.add(System.currentTimeMillis() - UartActivity.sendMillis);
                    break;
                case 2:
                    UartActivity.respons2.add(System.currentTimeMillis() - UartActivity.sendMillis);
                    break;
                case 3:
                    UartActivity.respons3.add(System.currentTimeMillis() - UartActivity.sendMillis);
                    break;
            }


             // The same chunk object goes into all three lists, so clearing one list leaves the
             // others intact.
             UartDataChunk dataChunk = new UartDataChunk(UartDataChunk.TRANSFERMODE_RX, scaleNummerUUID, data);
            mDataBuffer.add(dataChunk);
            lastReceived.add(dataChunk);
            lastReceivedDisplay.add(dataChunk);
        }
    }


    // -------------------------------------------------------------------------------------------

    private String convertLineSeparators(String text) {
        //convert \r\n and single \r
        return text.replaceAll("(\\r\\n|\\r)", "\n");
    }

    /**
     * Only the range just appended gets the color, and SPAN_EXCLUSIVE_EXCLUSIVE keeps later
     * appended text from taking the same color.
     */
    private void addTextToSpanBuffer(SpannableStringBuilder spanBuffer, String text, int color) {
        int from = spanBuffer.length();
        spanBuffer.append(text);
        spanBuffer.setSpan(new ForegroundColorSpan(color), from, from + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public synchronized void clearLastResivesDisplay() {
        if (lastReceivedDisplay != null) {
            lastReceivedDisplay.clear();
        }
    }


    public synchronized void clearLastResives() {
        if (lastReceived != null) {
            lastReceived.clear();
        }
    }

    /**
     * Works on a copy of the chosen list and joins each scale's chunks in arrival order with the
     * "\n" removed. For example, scale 1 chunks "12." and "5\n" give {1:"12.5"}. An empty list
     * yields an empty map, never null.
     */
    public synchronized HashMap<Integer, String> getLastMessurment(boolean fromDisplayList) {
        ArrayList<UartDataChunk> data = new ArrayList<UartDataChunk>();
        if (fromDisplayList) {
            data.addAll(lastReceivedDisplay);
        } else {
            data.addAll(lastReceived);
        }
        HashMap<Integer, String> ret = new HashMap<Integer, String>();

        if (!data.isEmpty()) {
            HashMap<Integer, Integer> sccales = new HashMap<Integer, Integer>();
            try {
                for (UartDataChunk item : data) {
                    if (ret.containsKey(item.getScaleNummer())) {
                        int pos = sccales.get(item.getScaleNummer());
                        pos++;
                        sccales.put(item.getScaleNummer(), pos);
                        String tem = ret.get(item.getScaleNummer());
                        tem = tem + item.getData().replace("\n", "");
                        ret.put(item.getScaleNummer(), tem);
                    } else {
                        sccales.put(item.getScaleNummer(), 1);
                        String tem = item.getData().replace("\n", "");
                        ret.put(item.getScaleNummer(), tem);
                    }
                }
            } catch (ConcurrentModificationException e) {
                Log.e(TAG, "getLastMessurment: ConcurrentModificationException " + e.getMessage());
            }
        }
        return ret;
    }


    /**
     * Reports whether the replies are complete. While the time since DataPool.sendTime is within
     * kTimeoutTime, it returns true only when lastReceivedDisplay holds chunks from exactly four
     * scale indexes with exactly two chunks each, for example 8 chunks at 2 per scale. Once the
     * timeout has passed it returns true whatever has arrived, which is what ends the polling loop
     * in checkConnectionState.
     */
    public synchronized boolean dataCompleet() {
        boolean back = true;
        ArrayList<UartDataChunk> data = new ArrayList<UartDataChunk>();
        data.addAll(lastReceivedDisplay);
        if ((System.currentTimeMillis() - DataPool.sendTime) <= DataPool.kTimeoutTime) {
            if (data.isEmpty()) {
                back = false;
            } else {
                HashMap<Integer, Integer> sccales = new HashMap<Integer, Integer>();
                try {
                    for (UartDataChunk item : data) {
                        if (sccales.containsKey(item.getScaleNummer())) {
                            int pos = sccales.get(item.getScaleNummer());
                            pos++;
                            sccales.put(item.getScaleNummer(), pos);
                        } else {
                            sccales.put(item.getScaleNummer(), 1);
                        }

                    }
                } catch (ConcurrentModificationException e) {
                    Log.e(TAG, "getLastMessurment: ConcurrentModificationException " + e.getMessage());
                    return false;
                }

                // Three scales with two chunks each, or one scale with three chunks, both fail
                // this check.
                if (sccales.size() != 4) {
                    back = false;
                } else {
                    back = true;
                    for (Map.Entry<Integer, Integer> entry : sccales.entrySet()) {
                        if (entry.getValue() != 2) {
                            back = false;
                        }
                    }
                }
            }
        }
        return back;
    }


    /**
     * Each char is cut to its low byte and printed as two uppercase hex digits with a trailing
     * space, so "A\n" becomes "0x41 0x0A ".
     */
    private String asciiToHex(String ascii) {
        StringBuffer hex = new StringBuffer();

        // loop chars one by one
        for (int i = 0; i < ascii.length(); i++) {

            char ch = ascii.charAt(i);

            // format the char's low byte as hex
            String hexString = String.format("0x%02X", (byte) ch);
            hex.append(hexString + " ");
        }
        return hex.toString();
    }


    /**
     * The fragment is looked up by TAG. When none exists, fresh empty lists and a span buffer are
     * made; otherwise the hex flag, span buffer, data buffer and byte counters are taken from it.
     */
    public void restoreRetainedDataFragment() {
        Log.i(TAG, "restoreRetainedDataFragment");
        // find the retained fragment on activity restarts
        final FragmentManager fm = getFragmentManager();
        mRetainedDataFragment = (DataFragment) fm.findFragmentByTag(TAG);

        // Create the fragment and data the first time
        if (mRetainedDataFragment == null) {
            // create the fragment
            mRetainedDataFragment = new DataFragment();

            mDataBuffer = new ArrayList<>();
            mTextSpanBuffer = new SpannableStringBuilder();
            lastReceived = new ArrayList<UartDataChunk>();
            lastReceivedDisplay = new ArrayList<UartDataChunk>();
            lastSent = new ArrayList<UartDataChunk>();


        } else {
            mShowDataInHexFormat = mRetainedDataFragment.mShowDataInHexFormat;
            mTextSpanBuffer = mRetainedDataFragment.mTextSpanBuffer;
            mDataBuffer = mRetainedDataFragment.mDataBuffer;
            mSentBytes = mRetainedDataFragment.mSentBytes;
            mReceivedBytes = mRetainedDataFragment.mReceivedBytes;
        }
    }

    /**
     * Must only run after restoreRetainedDataFragment has set mRetainedDataFragment, as onDestroy
     * does.
     */
    private void saveRetainedDataFragment() {
        mRetainedDataFragment.mShowDataInHexFormat = mShowDataInHexFormat;
        mRetainedDataFragment.mTextSpanBuffer = mTextSpanBuffer;
        mRetainedDataFragment.mDataBuffer = mDataBuffer;
        mRetainedDataFragment.mSentBytes = mSentBytes;
        mRetainedDataFragment.mReceivedBytes = mReceivedBytes;
    }

    // -------------------------------------------------------------------------------------------
    private class TimestampData {
        String text;
        int textColor;

        public TimestampData(String text, int txtColor) {
            this.text = text;
            this.textColor = txtColor;
        }
    }

    private class TimestampListAdapter extends ArrayAdapter<TimestampData> {
        public TimestampListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        /**
         * Reuses convertView when one is given, and casts the inflated layout_uart_datachunkitem
         * root straight to TextView, so that layout's root has to be a TextView.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                final Context context = getContext();
                final LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.layout_uart_datachunkitem, parent, false);
            }

            final TimestampData item = getItem(position);
            final TextView textView = (TextView) convertView;
            textView.setText(item.text);
            textView.setTextColor(item.textColor);

            return convertView;
        }
    }

    // -------------------------------------------------------------------------------------------
    public static class DataFragment extends Fragment {
        /**
         * These fields hold the state that saveRetainedDataFragment writes and
         * restoreRetainedDataFragment reads back.
         */
        private boolean mShowDataInHexFormat;
        private ArrayList<UartDataChunk> mDataBuffer;
        private SpannableStringBuilder mTextSpanBuffer;
        private int mSentBytes;
        private int mReceivedBytes;

        /**
         * setRetainInstance(true) keeps this fragment instance, and so its fields, across activity
         * recreation on a configuration change.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // retain this fragment
            setRetainInstance(true);
        }
    }

    /**
     * Sends "w" to all scales and blocks the calling thread, polling dataCompleet every
     * DataPool.kSuspentTime ms. It returns 4 when four scales answered, the number of answering
     * scales when it is some other count, and 0 when none answered or the mode is not
     * WORKINGMODE_DATA.
     */
    public int checkConnectionState() throws InterruptedException {
        int scalenotconnectet = 4;
        Log.i(TAG, "checkConnectionState: 1");
        if (workingMode == UartManager.WORKINGMODE_DATA) {
            DataPool.mUartManager.uartSendData("w", false);
            // sendTime is set right after the send so the dataCompleet timeout window starts from
            // this command.
            DataPool.sendTime = System.currentTimeMillis();
            Log.i(TAG, "checkConnectionState: 2");
            // This method is not synchronized, so the lock is released between polls and
            // onDataAvailable can append replies while the loop waits.
            while (!DataPool.mUartManager.dataCompleet()) {
                Thread.sleep(DataPool.kSuspentTime);
            }
            Log.i(TAG, "checkConnectionState: 3");

            // Reads lastReceived, which onDataAvailable fills alongside lastReceivedDisplay, the
            // list that dataCompleet checked.
            HashMap<Integer, String> value = getLastMessurment(false);

            if (value == null||value.isEmpty()){
                scalenotconnectet = 0;
            }else{
                if (value.size()!=4){ // es wurden nicht alle scalen empfangen.
                    Log.w(TAG, "checkConnectionState: only "+value.size()+" Scales answers");
                    scalenotconnectet=value.size();
                }else{ //alle 4 scales sind connected.
                    Log.i(TAG,"checkConnectionState: all connected");
                }
            }
        }else{
            Log.e(TAG, "checkConnectionState: Scales not in WORKINMODE");
            scalenotconnectet = 0;
        }
        return scalenotconnectet;
    }
}
