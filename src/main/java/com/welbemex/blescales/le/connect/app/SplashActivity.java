/*
 * Shows a splash screen and then the main menu. Scale connections are handled through the shared
 * DataPool statics. On the first creation per process it loads preferences into DataPool, starts a
 * background task that posts usage counters to a stats server, and after a delay swaps in the
 * menu; later creations go straight to the menu. The menu's connect button checks through
 * DataPool.mUartManager whether all four scale slots are connected, and disconnects them all when
 * only some are. Blocking UART and network work runs on worker threads, and dialogs and views are
 * touched only through runOnUiThread.
 */
package com.welbemex.blescales.le.connect.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welbemex.blescales.le.connect.R;
import com.welbemex.blescales.le.connect.app.database.Messkarte;
import com.welbemex.blescales.le.connect.app.database.MesskartenReop;
import com.welbemex.blescales.le.connect.app.database.TinyDB;
import com.welbemex.blescales.le.connect.ui.utils.DialogUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public class SplashActivity extends Activity {

	/**
	 * Splash length in milliseconds: the version text fades in at a third of it (1000 ms) and the
	 * main menu replaces the splash at the full 3000 ms.
	 */
	private static int SPLASH_TIME_OUT = 3000;
	/**
	 * Shared by connectionCheck and both disconnect paths; each assigns a new dialog here, so a
	 * later dismiss acts on whichever dialog was created last.
	 */
	private ProgressDialog barProgressDialog;
	/** Runs the splash steps; onDestroy drops those still waiting. */
	private final Handler splashHandler = new Handler();
	private static final String TAG = "SplashActivty";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// DataPool.appIsStartet is static, so it survives recreation of this activity within the
		// same process. Only the first creation shows the splash; later ones, such as the restart
		// from loadLocale, build the menu at once and count one more app start.
		if (DataPool.appIsStartet) {
			this.setMainMenue();
			DataPool.StatsData.AppStarts++;
		} else {
			DataPool.appIsStartet = true;
			this.setContentView(R.layout.activity_splash);
			TextView about = (TextView) findViewById(R.id.about);
			about.setVisibility(View.VISIBLE);
			about.setAlpha(0.0f);
			// Loaded before the stats task starts, so the counters it sends hold the stored values
			// rather than zeros.
			loadPreferenceData();
			postUserStats stats = new postUserStats();
			stats.execute("Hallo");

			splashHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					TextView about = (TextView) findViewById(R.id.about);
					about.setVisibility(View.VISIBLE);
					about.setText("App Version: 0.9.5");
					about.animate().alpha(1.0f);
				}
			}, SPLASH_TIME_OUT / 3);

			// The phone-size warning is shown only on this first-start path, together with the
			// menu.
			splashHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setMainMenue();
					displayHandyuseWarning();
				}
			}, SPLASH_TIME_OUT);
		}
		AppLogReader.verifyStoragePermissions(this);

		MesskartenReop mdb = new MesskartenReop(getApplicationContext());
		ArrayList<Messkarte> mdbList = mdb.getMesskartenList();
		// Checked on every creation, so deleting every card brings the demo card back the next
		// time this activity is created.
		if (mdbList.size() == 0) {
			this.insertDemoDBValue();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, persisting the AppStarts increment from onCreate and any counters
		// changed by other screens.
		saveStatsData();
	}

	@Override
	protected void onDestroy() {
		// Drops pending splash runnables so they never call setContentView or show a dialog on a
		// destroyed activity.
		splashHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (DataPool.mUartManager != null) {
			this.refrashConnenctionDisplay();
		}
	}

	/**
	 * Queries the connection count off the main thread because checkConnectionState can block and
	 * be interrupted, then updates the views through runOnUiThread. An interruption leaves the
	 * count at 0, which shows offline.
	 */
	public void refrashConnenctionDisplay() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean connectedState = false;
				int connections = 0;
				try {
					connections = DataPool.mUartManager.checkConnectionState();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Online only when the count equals 4, the number of slots disconnectToAll2
				// closes; for example, 3 connected scales still shows offline.
				if (connections == 4) {
					connectedState = true;
				}
				Log.i(TAG, "connectet Scales: " + connections);
				// A partial count of 1 to 3 disconnects every slot. False is passed because this
				// already runs on a worker thread, so the blocking disconnect runs here, and that
				// path refreshes the display again when it ends.
				if (connections != 0 && connections != 4) {
					disconnectToPartly(false);
				}
				final boolean connected = connectedState;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setConnectionDisplay(connected);
					}
				});
			}
		}).start();
	}

	/**
	 * Must run on the UI thread. Connected gives a green bar and a visible disconnect button;
	 * otherwise the bar is gray and the button is gone. The hm1 button text switches along with
	 * it.
	 */
	private void setConnectionDisplay(boolean connected) {
		if (connected) {
			this.findViewById(R.id.connectionDisplay_Layout).setBackgroundColor(Color.GREEN);
			((TextView) this.findViewById(R.id.connectionDisplay_Text))
					.setText(getString(R.string.menu_connectingDisplayOnline));
			((Button) this.findViewById(R.id.hm1)).setText(getString(R.string.menu_scaleconnecting2));
			this.findViewById(R.id.connectingDisplay_Button).setVisibility(View.VISIBLE);
		} else {
			this.findViewById(R.id.connectionDisplay_Layout).setBackgroundColor(Color.GRAY);
			((TextView) this.findViewById(R.id.connectionDisplay_Text))
					.setText(getString(R.string.menu_connectingDisplayOffline));
			((Button) this.findViewById(R.id.hm1)).setText(getString(R.string.menu_scaleconnecting));
			this.findViewById(R.id.connectingDisplay_Button).setVisibility(View.GONE);
		}
	}

	/**
	 * Adds one demo card with four measurements, passing id 0.
	 */
	public void insertDemoDBValue() {
		MesskartenReop mdb = new MesskartenReop(this);
		ArrayList<Float> ms = new ArrayList<Float>();
		ms.add(15.19f);
		ms.add(11.75f);
		ms.add(30.21f);
		ms.add(34.23f);

		mdb.insert(new Messkarte(0, "Dieter M\u00fcller", "Identifikationsnummer: " + "123" + "418264812", "25.05.2017", ms));

	}

	/**
	 * Inserts three cards with ids 0 to 2 that all share the same measurement list.
	 */
	public void insertTestDBValues() {
		MesskartenReop test = new MesskartenReop(this);
		ArrayList<Float> testmess = new ArrayList<Float>();
		testmess.add(98.21f);
		testmess.add(21.12f);
		testmess.add(22f);
		testmess.add(57.97f);
		test.insert(new Messkarte(0, "Hans", "Nummer: " + "2312" + "312", "22.11.1996", testmess));
		test.insert(new Messkarte(1, "Dieter", "Nummer: " + "2313" + "1444", "12.02.1997", testmess));
		test.insert(new Messkarte(2, "Werner", "Nummer: " + "1314" + "8738", "24.12.1988", testmess));
	}

	/**
	 * Replaces the whole content view, so every view lookup and listener must be redone after each
	 * call. It starts with the offline display until refrashConnenctionDisplay reports otherwise.
	 */
	public void setMainMenue() {
		this.setContentView(R.layout.activity_mainmenue);

		this.setConnectionDisplay(false);
		Button hm1 = (Button) this.findViewById(R.id.hm1);
		Button hm2 = (Button) this.findViewById(R.id.hm2);
		Button hm3 = (Button) this.findViewById(R.id.hm3);
		Button hm4 = (Button) this.findViewById(R.id.hm4);
		Button hm5 = (Button) this.findViewById(R.id.hm5);

		registerForContextMenu(hm1);

		hm1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				connectionCheck();
			}
		});

		hm2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(SplashActivity.this, save_messkartenlist.class);
				SplashActivity.this.startActivity(i);
			}
		});

		hm5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SplashActivity.this.startActivity(new Intent(SplashActivity.this, SettingsActivity.class));
			}
		});
		hm3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent i = new Intent(SplashActivity.this, HelpActivity.class);
				SplashActivity.this.startActivity(i);
			}
		});
		hm4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(SplashActivity.this, AboutView.class);
				SplashActivity.this.startActivity(i);
			}
		});

		// Clicks arrive on the UI thread, so true is passed: the dialog shows at once and the
		// blocking disconnect gets its own thread.
		findViewById(R.id.connectingDisplay_Button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				disconnectingToScales(true);
			}
		});

	}

	/**
	 * These list values are stored as strings and parsed here; a missing key uses the string
	 * default and a parse failure uses the catch value.
	 */
	public void loadPreferenceData() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			DataPool.kmaxValueDiff = Integer.parseInt(prefs.getString("pref_kmaxValueDiff", "1"));
		} catch (Exception e) {
			DataPool.kmaxValueDiff = 1;
		}

		try {
			DataPool.kmessloops = Integer.parseInt(prefs.getString("pref_kmessloops", "8"));
		} catch (Exception e) {
			// A missing key gives the default "8", but a stored value that fails to parse gives
			// 15.
			DataPool.kmessloops = 15;
		}

		DataPool.pref_AutoPowerOn = prefs.getBoolean("pref_AutoPowerOn", false);
		DataPool.pref_AutoConnect = prefs.getBoolean("pref_autoConnect", false);

		DataPool.StatsData.SHARE_PICTURE = prefs.getInt("stats_share_picture", 0);
		DataPool.StatsData.SHARE_PRINTIN = prefs.getInt("stats_share_printing", 0);
		DataPool.StatsData.SHARE_TEXT = prefs.getInt("stats_share_text", 0);
		DataPool.StatsData.Connections = prefs.getInt("stats_connections", 0);
		DataPool.StatsData.RecoredMessArrays = prefs.getInt("stats_recordedMessArrays", 0);
		DataPool.StatsData.AppStarts = prefs.getInt("stats_appstarts", 0);

		Log.w("SplashActivity", "loadPreferenceData: " + "kmaxValueDiff = " + DataPool.kmaxValueDiff);

	}

	/**
	 * commit writes synchronously on the calling thread, so the counters are stored when it
	 * returns; the keys match those read in loadPreferenceData.
	 */
	public void saveStatsData() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("stats_share_picture", DataPool.StatsData.SHARE_PICTURE);
		editor.putInt("stats_share_printing", DataPool.StatsData.SHARE_PRINTIN);
		editor.putInt("stats_share_text", DataPool.StatsData.SHARE_TEXT);
		editor.putInt("stats_recordedMessArrays", DataPool.StatsData.RecoredMessArrays);
		editor.putInt("stats_appstarts", DataPool.StatsData.AppStarts);
		editor.putInt("stats_connections", DataPool.StatsData.Connections);
		editor.commit();
		Log.w("SplashActivity", "saveStatsData!");
	}

	private void disconnectToPartly(boolean inNewThread) {
		this.disconnectingToScales(inNewThread);

	}

	/**
	 * Shows a non-cancelable dialog, then on a worker thread reads the connection count, which
	 * stays 0 when no UART manager exists, and picks the next screen from it.
	 */
	private void connectionCheck() {

		barProgressDialog = new ProgressDialog(this);
		barProgressDialog.setTitle(getString(R.string.menu_searchForConnectionTitle));
		barProgressDialog.setCancelable(false);
		barProgressDialog.setCanceledOnTouchOutside(false);
		barProgressDialog.setIcon(R.drawable.ic_hourglass_full_black_48dp);
		barProgressDialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean connectedState = false;
				int connections = 0;

				if (DataPool.mUartManager != null) {
					try {
						connections = DataPool.mUartManager.checkConnectionState();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (connections == 4) {
					connectedState = true;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						barProgressDialog.dismiss();
					}
				});

				// For a partial connection, all slots are disconnected on this thread before the
				// select screen opens; at 700 ms per slot this waits about 2.8 s.
				if (connections != 0 && connections != 4) {
					disconnectToPartly(false);
				}

				// All four connected opens the measurement screen with withAllocation false and
				// finishes this activity. Any other count opens selectActivity with the simulation
				// and analyse flags cleared, leaving this activity on the back stack.
				if (connectedState) {
					Intent intent = new Intent(SplashActivity.this, measurementActivity.class);
					intent.putExtra("withAllocation", false);
					startActivity(intent);
					SplashActivity.this.finish();
				} else {
					Intent i = new Intent(SplashActivity.this, selectActivity.class);
					DataPool.inSimulationCaseMode = false;
					DataPool.inAnalyseMode = false;
					SplashActivity.this.startActivity(i);
				}
			}
		}).start();
	}

	/**
	 * With true, call from the UI thread: the dialog is built directly and the work moves to a new
	 * thread. With false, call from a worker thread, because disconnectToAll2 then sleeps on the
	 * calling thread.
	 */
	public void disconnectingToScales(boolean inNewThread) {

		if (inNewThread) {

			barProgressDialog = new ProgressDialog(SplashActivity.this);
			barProgressDialog.setTitle(getString(R.string.measurment_disconnectingTitle));
			barProgressDialog.setMessage(getString(R.string.measurment_disconnecting));
			barProgressDialog.setCancelable(false);
			barProgressDialog.setCanceledOnTouchOutside(false);
			barProgressDialog.setIcon(R.drawable.ic_hourglass_full_black_48dp);
			barProgressDialog.show();

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						disconnectToAll2();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// After the slots are closed, Bluetooth is switched off if it is enabled, with
					// discovery cancelled first.
					BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					if (mBluetoothAdapter.isEnabled()) {
						mBluetoothAdapter.cancelDiscovery();
						mBluetoothAdapter.disable();
					}
					SplashActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Exceptions from dismiss or the refresh are swallowed, for example
							// when the activity is already gone.
							try {
								barProgressDialog.dismiss();
								refrashConnenctionDisplay();
							} catch (Exception e) {
							}
						}
					});
				}
			}).start();

		} else {

			// Both runnables go to the same UI queue, so the dialog is shown before the later
			// dismiss runs, while disconnectToAll2 blocks this worker thread between them.
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					barProgressDialog = new ProgressDialog(SplashActivity.this);
					barProgressDialog.setTitle(SplashActivity.this.getString(R.string.measurment_disconnectingTitle));
					barProgressDialog.setMessage(SplashActivity.this.getString(R.string.measurment_disconnecting));
					barProgressDialog.setCancelable(false);
					barProgressDialog.setCanceledOnTouchOutside(false);
					barProgressDialog.setIcon(R.drawable.ic_hourglass_full_black_48dp);
					barProgressDialog.show();
				}
			});

			try {
				disconnectToAll2();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					barProgressDialog.dismiss();
					refrashConnenctionDisplay();
				}
			});

			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.cancelDiscovery();
				mBluetoothAdapter.disable();
			}

		}

	}

	public void displayHandyuseWarning() {
		// Masking screenLayout gives the size class; the warning appears for any class other than
		// large or xlarge, such as a normal phone screen.
		if ((getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_LARGE
				&& (getResources().getConfiguration().screenLayout
						& Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			AlertDialog dialog = adb.setTitle(getString(R.string.menu_handyWarningTitle))
					.setMessage(getString(R.string.menu_handyWarningMessage))
					.setPositiveButton(android.R.string.ok, null)
					.setIcon(R.drawable.ic_report_problem_black_48dp).show();
			DialogUtils.keepDialogOnOrientationChanges(dialog);
		}

	}

	/**
	 * For slot indices 0 to 3 it disconnects, waits 200 ms, closes, and waits 500 ms, about 2.8 s
	 * in all, so it must not run on the UI thread. It needs DataPool.mUartManager set, and an
	 * interrupt during a sleep ends the loop with the later slots untouched.
	 */
	public void disconnectToAll2() throws InterruptedException {
		for (int i = 0; i < 4; i++) {
			Log.i(TAG, "disconnectToAll2: loop " + i);
			DataPool.mUartManager.disconnectOne(i);
			Thread.sleep(200);
			DataPool.mUartManager.closeOne(i);
			Thread.sleep(500);
		}
	}

	/**
	 * Applies the stored language, default "de", to the process default locale and to the base
	 * context resources, then restarts SplashActivity so layouts pick it up.
	 */
	public void loadLocale() {
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("localsettings",
				Context.MODE_PRIVATE);
		String language = prefs.getString("locale", "de"); // de is the default

		DataPool.selectedLanguage = language;

		Locale myLocale = new Locale(language);
		Locale.setDefault(myLocale);
		Configuration config = new Configuration();
		config.locale = myLocale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

		// This instance is not finished; because appIsStartet is already true, the new instance
		// opens straight to the menu.
		Intent refresh = new Intent(this, SplashActivity.class);
		startActivity(refresh);
	}

	//POSTING USER STATS

	public class postUserStats extends AsyncTask<String, String, Integer> {


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Builds a form body of key=value pairs joined by "&" and writes it to the URL from
		 * pref_statsUrl or the default. setDoOutput(true) makes an HTTP connection send a POST.
		 * Any exception is swallowed and the result is always 1.
		 */
		@Override
		protected Integer doInBackground(String... arg0) {
			try {
				String url = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("pref_statsUrl", "http://203.0.113.22/o4scales/reseveData.php"); //To post to
				URL object = new URL(url);
				String data = "";
				// Both counts are read from their databases on this background thread.
				data += setDataPair("knownWaagengruppen", new TinyDB(getApplicationContext(), DataPool.DATABASE_NAME).getListInt(DataPool.TABLENAME_LISTINTEGERS).size() + "");
				data += "&";
				data += setDataPair("knownMesskarten", new MesskartenReop(getApplicationContext()).getMesskartenList().size() + "");
				data += "&";
				data += setDataPair("share_image", DataPool.StatsData.SHARE_PICTURE + "");
				data += "&";
				data += setDataPair("share_text", DataPool.StatsData.SHARE_TEXT + "");
				data += "&";
				data += setDataPair("share_print", DataPool.StatsData.SHARE_PRINTIN + "");
				data += "&";
				data += setDataPair("appStarts", DataPool.StatsData.AppStarts + "");
				data += "&";
				data += setDataPair("scaleConnections", DataPool.StatsData.Connections + "");
				data += "&";
				data += setDataPair("recordedMessArrays", DataPool.StatsData.RecoredMessArrays + "");
				data += "&";
				data += setDataPair("appVersion", "24");
				data += "&";
				data += setDataPair("deviceID", Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));


				URLConnection con = object.openConnection();    //Open The Connection
				con.setDoOutput(true);
				OutputStreamWriter streamWriter = new OutputStreamWriter(con.getOutputStream()); //Write
				streamWriter.write(data);
				streamWriter.flush();
				streamWriter.close();

				StringBuilder sb = new StringBuilder();
				// getInputStream sends the request and waits for the reply, which is then read to
				// the end.
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));  //Read Response
				String line = null;
				while ((line = bufferedReader.readLine()) != null)
					sb.append(line + "\n");

				bufferedReader.close();
			} catch (Exception ex) {
			}
			return 1;
		}

		@Override
		protected void onPostExecute(Integer res) {
			super.onPostExecute(res);
		}
	}

	//GEBE DEN ÜBERGEBENEN STIRNG URL ENCODED ZURÜCK
	public String setDataPair(String key, String value) {
		// Encodes key and value as UTF-8 form data. For example, ("appVersion", "24") gives
		// "appVersion=24", a value "a b" gives "a+b", and "&" becomes "%26", so a value cannot
		// split a pair.
		String result = "";
		try {
			result = URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}


}
