/*
 * Sends text commands to the connected scales through the shared UartManager held in DataPool and
 * shows a timestamped TX/RX log of that traffic. A 500 ms Handler loop runs on the UI thread from
 * onResume until onPause. Each pass pulls the latest per-scale replies from the manager, appends
 * them to the list and clears the manager's display buffer. Mode work sends "AT" or "+++", records
 * it in lastCommand, and starts a background thread that sleeps before calling checkATFeedback or
 * checkModeFeedback. Those checks compare each scale's reply with the target mode and send "+++"
 * to single scales that disagree. The on/off button runs an AsyncTask that syncs the mode, forces
 * command mode, then sends DataPool's command sequence with its per-step delays while a progress
 * dialog counts the steps.
 */
package com.welbemex.blescales.le.connect.app;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.welbemex.blescales.le.connect.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ComandActivity extends AppCompatActivity {

    private final static String TAG = ComandActivity.class.getSimpleName();

    /**
     * Created in sequenzOnOff.onPreExecute with a maximum of the sequence length plus 5, so the
     * three commands in DataPool give a maximum of 8. doInBackground raises it by one after the
     * first wait, after the mode switch, after the desync check, after each command and at the
     * end.
     */
    public ProgressDialog barProgressDialog;
    public EditText input;
    public Button send;
    public ImageButton sync, clear;

    public ToggleButton mode;
    public Button com1, com2;
    private ArrayAdapter<String> listAdapter;
    private ListView output;
    public ProgressDialog progress;
    /**
     * Constructed on the main thread during activity creation, so the runnables it posts run on
     * the UI thread and may touch listAdapter directly.
     */
    private Handler mUIRefreshTimerHandler = new Handler();
    /**
     * Reposts itself every 500 ms while isUITimerRunning is true. A run that finds the flag false
     * does not repost, which ends the chain.
     */
    private Runnable mUIRefreshTimerRunnable = new Runnable() {
        @Override
        public void run() {

            if (isUITimerRunning) {

                // Replaces the map with the latest replies keyed by scale number, which updateList
                // renders and then clears from the manager.
                lastDataPackDisplay = DataPool.mUartManager.getLastMessurment(true);
                updateList();
                // update TWICE a sec
                mUIRefreshTimerHandler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Set true in onResume and false in onPause; only the refresh runnable reads it.
     */
    private boolean isUITimerRunning = false;
    /**
     * Gate for the delayed checks: checkATFeedback acts only if this contains "AT", and
     * checkModeFeedback only if it contains "+++". A typed command sent before a check runs can
     * therefore cancel or keep that check, depending on its text.
     */
    public String lastCommand = "";
    /**
     * Replies read by checkModeFeedback and by the on/off sequence, keyed by scale index.
     */
    public HashMap<Integer, String> lastDataPack = new HashMap<Integer, String>();
    public HashMap<Integer, String> lastDataPackDisplay = new HashMap<Integer, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comand);
        Log.i(TAG, "onCreate: start CommandActivity");

        // Keeps the display awake while this screen is shown, so the refresh loop and long
        // sequences are not interrupted by the screen turning off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);

        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setDisplayShowHomeEnabled(true);


        send = (Button) findViewById(R.id.sendButton);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Typed commands are refused while the manager is in WORKINGMODE_DATA; the user
                // must switch with the toggle first. An empty field is refused as well.
                if (DataPool.mUartManager.workingMode == UartManager.WORKINGMODE_DATA) {
                    Toast.makeText(ComandActivity.this, "Du musst im Command Modus sein!", Toast.LENGTH_LONG).show();

                } else if (input.getText().toString().equals("")) {

                    Toast.makeText(ComandActivity.this, "Textfeld leer!", Toast.LENGTH_LONG).show();

                } else {
                    sendCommand(input.getText().toString());

                    // The field is cleared only after a successful send, so a rejected entry stays
                    // editable.
                    input.setText("");
                }
            }
        });

        input = (EditText) findViewById(R.id.sendText);
        output = (ListView) findViewById(R.id.scaleOutput);

        // Every log line is rendered with the message_detail layout, and removing the divider
        // makes the log read as continuous text.
        listAdapter = new ArrayAdapter<String>(this, R.layout.message_detail);
        output.setAdapter(listAdapter);
        output.setDivider(null);


        mode = (ToggleButton) findViewById(R.id.toggleScaleMode);
        mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A checked toggle means WORKINGMODE_COMM. checkATFeedback later sets the checked
                // state from the detected mode, so the toggle follows workingMode.
                if (mode.isChecked()) {
                    changeScaleOperationMode(UartManager.WORKINGMODE_COMM);
                } else {
                    changeScaleOperationMode(UartManager.WORKINGMODE_DATA);
                }
            }
        });

        com1 = (Button) findViewById(R.id.com1);
        com2 = (Button) findViewById(R.id.com2);
        clear = (ImageButton) findViewById(R.id.clearlist);


        com1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only fills the input field; the user still has to press send, which applies the
                // mode check above.
                input.setText("AT+HWGETDIETEMP");
            }
        });

        com2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The thread-pool executor lets the sequence run in parallel with other AsyncTasks
                // instead of queueing behind them on the default serial executor.
                new sequenzOnOff().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        });

        sync = (ImageButton) findViewById(R.id.syncmodes);

        sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                syncScaleOperationMode();

            }
        });


        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                listAdapter.clear();
            }
        });


        // Drops replies that arrived before the screen opened, so the first refresh shows only new
        // traffic.
        DataPool.mUartManager.clearLastResivesDisplay();


    }


    @Override
    public void onResume() {
        super.onResume();

        // update UI timer

        isUITimerRunning = true;
        // A delay of 0 starts the refresh chain on the next pass of the main looper.
        mUIRefreshTimerHandler.postDelayed(mUIRefreshTimerRunnable, 0);

        // syncScaleOperationMode posts its UI work through runOnUiThread, so it is safe to call
        // from this worker thread after a 400 ms pause.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {


                try {
                    Thread.sleep(400);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                syncScaleOperationMode();

            }
        });

        thread.start();

    }


    @Override
    public void onPause() {
        super.onPause();
        isUITimerRunning = false;
        mUIRefreshTimerHandler.removeCallbacksAndMessages(mUIRefreshTimerRunnable);

    }


    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
        // Resets the static flag on UartActivity whenever this screen stops.
        UartActivity.stoploop = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");

        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_manuel, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.reportProbelm) {
            // The report-problem menu item writes the app log to a file; every item is then still
            // passed to the superclass.
            AppLogReader.saveLogToFile(this);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the typed text through uartSendData rather than the per-scale uartSendDataTo1, logs it
     * as a TX line and makes it the lastCommand. For example, com1's "AT+HWGETDIETEMP" contains
     * "AT", so a pending checkATFeedback still runs after it.
     */
    private void sendCommand(String input) {
        Log.i(TAG, "sendCommand: " + input);

        DataPool.mUartManager.uartSendData(input, false);

        addListEntry(input, 1);

        lastCommand = input;


    }


    /**
     * Sends "AT", logs it and sets lastCommand. A new thread then waits 1000 ms and calls
     * checkATFeedback, which sets workingMode and the toggle from the replies. It is called from
     * the UI thread (sync button, onPreExecute) and from worker threads (onResume thread, sequence
     * doInBackground), so all list changes go through runOnUiThread.
     */
    private void syncScaleOperationMode() {

        Log.i(TAG, "syncScaleOperationMode");
        DataPool.mUartManager.uartSendData("AT", false);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addListEntry("AT (Ask Mode)", 1);
            }
        });
        lastCommand = "AT";

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Zeit für die Antwort von Waagen
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                checkATFeedback();

            }
        });

        thread.start();

    }


    /**
     * If the manager is already in newMode, it only logs a warning. Otherwise it sends "+++\n",
     * records it as lastCommand and sets workingMode at once, before any reply. After 800 ms it
     * runs checkModeFeedback, which judges the replies against this new target.
     */
    private void changeScaleOperationMode(int newMode) {
        Log.i(TAG, "changeScaleOperationMode: newMode = " + newMode);
        if (DataPool.mUartManager.workingMode == newMode) {
            Log.w(TAG, "no chanching need ?!?!?");
        } else {

            DataPool.mUartManager.uartSendData("+++\n", false);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addListEntry("+++ (Switch Mode)", 1);
                }
            });
            lastCommand = "+++";

            DataPool.mUartManager.workingMode = newMode;

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // Zeit für die Antwort von Waagen
                    try {
                        Thread.sleep(800);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    checkModeFeedback();

                }
            });

            thread.start();

        }

    }

    /**
     * Adds one RX line per reply, then clears the manager's display buffer so the same replies are
     * not shown again on the next tick. For example, {0:"OK", 1:"OK"} adds "[WG 0]: OK" and "[WG
     * 1]: OK".
     */
    private void updateList() {


        for (final Map.Entry<Integer, String> entry : lastDataPackDisplay.entrySet()) {

            addListEntry("[WG " + entry.getKey() + "]: " + entry.getValue(), 0);

        }

        DataPool.mUartManager.clearLastResivesDisplay();

    }

    /**
     * Touches the adapter and the ListView, so it must run on the UI thread. Mode 0 labels the
     * text RX, mode 1 labels it TX, and any other value (2 is used for status) gets no direction.
     * For example, "AT" with mode 1 becomes "[HH:mm:ss] TX ->: AT" with the current time, and the
     * list then scrolls to that last row.
     */
    private void addListEntry(final String text, int mode) {

        DateFormat df = new SimpleDateFormat("HH:mm:ss");
        String currentDateTimeString = df.format(Calendar.getInstance().getTime());


// mode 0 für von BT empfangen, 1 bluetooth senden
        if (mode == 0) {
            listAdapter.add("[" + currentDateTimeString + "] RX <-: " + text);
        } else if (mode == 1) {
            listAdapter.add("[" + currentDateTimeString + "] TX ->: " + text);
        } else {
            listAdapter.add("[" + currentDateTimeString + "] : " + text);
        }
        output.smoothScrollToPosition(listAdapter.getCount() - 1);

    }

    /**
     * Runs on a worker thread 1000 ms after an "AT" was sent. Replies containing "OK" count as
     * command mode (inmode1) and other replies count as data mode (inmode0). Scales missing from
     * DataPool.ConnectetScals are added to inmode0. A unanimous result sets workingMode and the
     * toggle; a mixed result switches the minority with a per-scale "+++". For example, 3 scales
     * replying {0:"OK", 1:"OK"} give inmode1 = 2 and inmode0 = 0 + 1, so the silent scale 2 is
     * switched and the mode becomes COMM.
     */
    private void checkATFeedback() {

        HashMap<Integer, String> last = DataPool.mUartManager.getLastMessurment(false);

        if (lastCommand.contains("AT") && last != null) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addListEntry("checkATFeedback", 2);
                }
            });

            int inmode0 = 0;
            int inmode1 = 0;

            Log.i(TAG, "checkATFeedback start " + last);

            for (final Map.Entry<Integer, String> entry : last.entrySet()) {

                Log.i(TAG, "XX Waage " + entry.getKey() + "  sendet  " + entry.getValue());

            }

            try {
                // Keys are read as 0 to size - 1, and a null value there counts as neither mode.
                for (int i = 0; i < last.size(); i++) {
                    if (last.get(i) != null) {
                        Log.e(TAG, "checkATFeedback: ==" + last.get(i));
                        if (last.get(i).contains("OK")) {
                            inmode1++;
                        } else {
                            inmode0++;
                        }
                    }
                }
            } catch (NullPointerException ex) {
                Log.e(TAG, "checkATFeedback() returned: " + ex.getMessage());
                return;
            }


            if (inmode0 + inmode1 != DataPool.ConnectetScals) {
                // Treats each connected scale that gave no reply as being in data mode.
                int diff = DataPool.ConnectetScals - (inmode0 + inmode1);
                Log.i(TAG, "checkATFeedback: no answer from scales, add " + diff + " to inmode0");
                inmode0 = inmode0 + diff;
            }

            Log.i(TAG, "checkATFeedback: in0" + inmode0 + " | in1" + inmode1);

            // Bei gemischten Modi gibt die Mehrheit den Modus vor, die übrigen Waagen werden umgeschaltet.
            if (inmode0 == 0 || inmode1 == 0) {

                Log.i(TAG, "checkATFeedback: Alle Waagen befinde sich in einem Modus");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addListEntry("  Alle Waagen befinden sich im selben Modus", 2);
                    }
                });

                // With no scales and no replies both counts are 0, so neither branch runs and
                // workingMode is left unchanged.
                if (inmode0 > 0) {

                    DataPool.mUartManager.workingMode = UartManager.WORKINGMODE_DATA;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mode.setChecked(false);
                        }
                    });


                } else if (inmode1 > 0) {

                    DataPool.mUartManager.workingMode = UartManager.WORKINGMODE_COMM;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mode.setChecked(true);
                        }
                    });


                }

            } else {

                // A tie goes to data mode. For example, one "OK" and one "ERROR" reply give 1:1,
                // so only the scale that answered "OK" is sent "+++".
                if (inmode0 >= inmode1) {

                    Log.w(TAG, "checkATFeedback: Nur die meisten Waagen sind in Modus 0");
                    for (int i = 0; i < last.size(); i++) {
                        // A final copy of the index for the runnable; the UI line is posted while
                        // the send happens here on the worker thread.
                        final int x = i;

                        if (last.get(i) != null && last.get(i).contains("OK")) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    addListEntry("Scale " + x + " Mode desync!", 2);
                                }
                            });


                            DataPool.mUartManager.uartSendDataTo1("+++\n", i);

                        }

                    }


                    DataPool.mUartManager.workingMode = UartManager.WORKINGMODE_DATA;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mode.setChecked(false);
                        }
                    });


                } else if (inmode1 > inmode0) {

                    // die waagen im Mode 1 ignorieren

                    Log.w(TAG, "checkATFeedback: Nur die meisten Waagen sind in Modus 1");


                    // j counts the non-"OK" repliers switched here. If inmode0 is larger than j,
                    // the rest came from silent scales, and the loop below switches every index
                    // under ConnectetScals that has no reply.
                    int j = 0;
                    for (int i = 0; i < last.size(); i++) {
                        final int x = i;

                        if (last.get(i) != null && !last.get(i).contains("OK")) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    addListEntry("Scale " + x + " Mode desync!", 2);
                                }
                            });


                            DataPool.mUartManager.uartSendDataTo1("+++\n", i);
                            j++;

                        }

                    }

                    if (inmode0 != j) {
                        for (int i = 0; i < DataPool.ConnectetScals; i++) {

                            if (last.get(i) == null) {
                                final int x = i;
                                Log.i(TAG, "checkATFeedback:   EineWaage ohne Antwort wird jetzt noch umgeschaltet");

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addListEntry("Scale " + x + " Mode desync!", 2);
                                    }
                                });


                                DataPool.mUartManager.uartSendDataTo1("+++\n", i);

                            }


                        }

                    }


                    DataPool.mUartManager.workingMode = UartManager.WORKINGMODE_COMM;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mode.setChecked(true);
                        }
                    });

                }


            }


        }

    }

    /**
     * Runs on a worker thread 800 ms after "+++" was sent, and only while lastCommand still
     * contains "+++". A reply containing "0" while the target is not DATA, or containing "1" while
     * the target is not COMM, marks that scale as out of step, and it gets its own "+++". For
     * example, with a target of COMM, scale 2 replying "0" is logged and switched. Scales that did
     * not reply are left alone.
     */
    private void checkModeFeedback() {

       // Logs the previous pack before it is replaced by the fresh replies.
       Log.e(TAG, "   start " + lastDataPack);

        lastDataPack = DataPool.mUartManager.getLastMessurment(false);

        if (lastCommand.contains("+++") && lastDataPack != null) {

            Log.e(TAG, "checkModeFeedback start " + lastDataPack);
            for (int i = 0; i < lastDataPack.size(); i++) {
                if (lastDataPack.get(i) != null) {
                    if (lastDataPack.get(i).contains("0") && DataPool.mUartManager.workingMode != UartManager.WORKINGMODE_DATA) {

                        Log.w(TAG, "checkModeFeedback: desync in scale " + i + " festgestellt! soll 1, ist 0");

                        final int x = i;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addListEntry("desync in scale " + x + " festgestellt! soll 1, ist 0", 2);
                            }
                        });


                        DataPool.mUartManager.uartSendDataTo1("+++\n", i);

                    } else if (lastDataPack.get(i).contains("1") && DataPool.mUartManager.workingMode != UartManager.WORKINGMODE_COMM) {

                        Log.w(TAG, "checkModeFeedback: desync in scale " + i + " festgestellt! soll 0, ist 1");

                        final int x = i;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addListEntry("desync in scale " + x + " festgestellt! soll 0, ist 1", 2);
                            }
                        });

                        DataPool.mUartManager.uartSendDataTo1("+++\n", i);

                    }

                }
            }


        }

    }


    /**
     * Sends "AT", waits 500 ms, then reports true only if scale 0's latest reply contains "OK".
     * Replies from other scales are not consulted.
     */
    public class isInCommandMode extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... parms) {

            Log.i(TAG, "isInCommandMode");
            DataPool.mUartManager.uartSendData("AT", false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addListEntry("AT", 1);
                }
            });
            lastCommand = "AT";

            // Zeit für die Antwort von Waagen
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            HashMap<Integer, String> last = DataPool.mUartManager.getLastMessurment(false);
            String lastmess = last.get(0);

            Log.i(TAG, "     last = " + lastmess);

            if (lastmess != null && lastmess.contains("OK")) {
                return true;
            }

            return false;

        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);


        }
    }


    /**
     * Runs the on/off command sequence. onPreExecute shows the dialog and starts a mode sync.
     * doInBackground waits for that sync, forces command mode, corrects scales out of step, sends
     * each DataPool command with its delay, and finally re-syncs.
     */
    private class sequenzOnOff extends AsyncTask<Boolean, Integer, Boolean> {

        @Override
        protected void onPreExecute() {

            Log.i(TAG, "start of on/off sequenz");

            // onPreExecute already runs on the UI thread, so this runnable runs immediately and
            // the dialog exists before doInBackground can increment it.
            runOnUiThread(new Runnable() {
                public void run() {

                    barProgressDialog = new ProgressDialog(ComandActivity.this);

                    barProgressDialog.setTitle("On/Off Switch");
                    barProgressDialog.setMessage("Sequenz On/Off wird ausgeführt...");
                    barProgressDialog.setProgressStyle(barProgressDialog.STYLE_HORIZONTAL);
                    barProgressDialog.setProgress(0);
                    barProgressDialog.setMax(DataPool.commandsequenzes.sequenzonoff_commands.length + 5);
                    barProgressDialog.show();

                }
            });

            // The sync's own check fires after 1000 ms, inside the 1500 ms wait below, so
            // workingMode reflects the scales' replies before it is read.
            syncScaleOperationMode();

        }

        @Override
        protected Boolean doInBackground(Boolean... params) {

            // Zeit der Waagen
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Empties the stored replies so the pack read after the 700 ms wait holds only answers
            // to the "+++".
            DataPool.mUartManager.clearLastResives();

            runOnUiThread(new Runnable() {
                public void run() {
                    barProgressDialog.incrementProgressBy(1);
                }
            });


            // "+++" is sent only if the manager believes it is in data mode; workingMode is then
            // set to COMM before any reply arrives.
            if (DataPool.mUartManager.workingMode == UartManager.WORKINGMODE_DATA) {
                DataPool.mUartManager.uartSendData("+++\n", false);
                DataPool.mUartManager.workingMode = UartManager.WORKINGMODE_COMM;
            }

            try {
                Thread.sleep(700);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            publishProgress(1);

            // The same out-of-step test as checkModeFeedback, but it ignores lastCommand, reports
            // through toasts and sets desync. A null pack skips the whole sequence, and the dialog
            // is still dismissed in onPostExecute.
            lastDataPack = DataPool.mUartManager.getLastMessurment(false);

            if (lastDataPack != null) {

                boolean desync = false;

                for (int i = 0; i < lastDataPack.size(); i++) {
                    if (lastDataPack.get(i) != null) {
                        if (lastDataPack.get(i).contains("0") && DataPool.mUartManager.workingMode != UartManager.WORKINGMODE_DATA) {

                            Log.w(TAG, "checkModeFeedback: desync in scale " + i + " festgestellt! soll 1, ist 0");

                            final int x = i;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ComandActivity.this, "checkModeFeedback: desync in scale " + x + " festgestellt! soll 1, ist 0", Toast.LENGTH_LONG).show();
                                }
                            });


                            DataPool.mUartManager.uartSendDataTo1("+++\n", i);
                            desync = true;

                        } else if (lastDataPack.get(i).contains("1") && DataPool.mUartManager.workingMode != UartManager.WORKINGMODE_COMM) {

                            Log.w(TAG, "checkModeFeedback: desync in scale " + i + " festgestellt! soll 0, ist 1");

                            final int x = i;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ComandActivity.this, "checkModeFeedback: desync in scale " + x + " festgestellt! soll 0, ist 1", Toast.LENGTH_LONG).show();
                                }
                            });

                            DataPool.mUartManager.uartSendDataTo1("+++\n", i);
                            desync = true;

                        }

                    }
                }


                // The extra 600 ms is spent only when at least one scale was sent its own "+++".
                if (desync) {
                    try {
                        Thread.sleep(600);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                publishProgress(1);


                // Command i is sent and then the code sleeps sequenzonoff_delays[i] ms, so the
                // delays array must be at least as long as the commands array. With DataPool's
                // values the waits are 1000, 1300 and 0 ms.
                for (int i = 0; i < DataPool.commandsequenzes.sequenzonoff_commands.length; i++) {

                    DataPool.mUartManager.uartSendData(DataPool.commandsequenzes.sequenzonoff_commands[i], false);
                    Log.i(TAG, "doInBackground:    befehl -> " + DataPool.commandsequenzes.sequenzonoff_commands[i]);
                    try {
                        Thread.sleep(DataPool.commandsequenzes.sequenzonoff_delays[i]);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    publishProgress(1);

                }

                // Clears the replies and asks again so the final mode is read fresh. The 1500 ms
                // wait outlasts the sync's 1000 ms check before the dialog closes.
                DataPool.mUartManager.clearLastResives();

                syncScaleOperationMode();

                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                publishProgress(1);
            }


            // onPostExecute receives this null and does not read it.
            return null;
        }

        /**
         * Each publishProgress call adds exactly one step, whatever value it passes.
         */
        protected void onProgressUpdate(Integer... val) {


            runOnUiThread(new Runnable() {
                public void run() {
                    barProgressDialog.incrementProgressBy(1);


                }
            });

        }

        protected void onPostExecute(Boolean res) {
            super.onPostExecute(res);


            runOnUiThread(new Runnable() {
                public void run() {
                    barProgressDialog.dismiss();
                }
            });

            Log.i(TAG, "end of on/off sequenz");
        }
    }


}
