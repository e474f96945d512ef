package com.welbemex.blescales.le.connect.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import com.welbemex.blescales.le.connect.R;
import com.welbemex.blescales.le.connect.ble.multicon.Ble2Manager;
import com.welbemex.blescales.le.connect.ble.multicon.Ble3Manager;
import com.welbemex.blescales.le.connect.ble.multicon.Ble4Manager;
import com.welbemex.blescales.le.connect.ble.multicon.BleManager;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import stubs.StandIns;
import stubs.StubScale;

/** Puts the app's process-wide state back to a fresh start and drives the app as a user would. */
final class TestSupport {
    private TestSupport() {
    }

    static void freshProcess() {
        // Each manager singleton is fetched with a null argument only so that it can be closed.
        for (BleManager manager : new BleManager[]{BleManager.getInstance(null), Ble2Manager.getInstance(null),
                Ble3Manager.getInstance(null), Ble4Manager.getInstance(null)}) {
            manager.close();
        }
        // Fixed start values, including a non-zero kmaxValueDiff of 1 and kmessloops of 8, so that
        // a test which changed them does not affect the next one.
        DataPool.mUartManager = null;
        DataPool.mSelectedDevices = null;
        DataPool.ConnectetScals = 0;
        DataPool.appIsStartet = false;
        DataPool.MesskartenDisplayFilter = false;
        DataPool.MesskartenDisplayFilterName = null;
        DataPool.pref_AutoConnect = false;
        DataPool.pref_AutoPowerOn = false;
        DataPool.kmaxValueDiff = 1;
        DataPool.kmessloops = 8;
        DataPool.StatsData.SHARE_PICTURE = 0;
        DataPool.StatsData.SHARE_TEXT = 0;
        DataPool.StatsData.SHARE_PRINTIN = 0;
        DataPool.StatsData.Connections = 0;
        DataPool.StatsData.RecoredMessArrays = 0;
        UartActivity.stoploop = false;
        // Sets a new random ANDROID_ID, the pid and the DCIM folder.
        StandIns.device();
        // Granted up front so that no screen has to ask for storage access during a test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Runs the main looper, its clock in step with real time, until the condition holds, for at
     * most timeoutMs of real time.
     */
    static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        // Each round idles, checks, fails once the deadline is past, sleeps 10 ms, then advances
        // the looper 10 ms, so looper time follows real time; 8000 ms allows at most about 800
        // rounds.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure rather than being swallowed.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Opens the connect screen, lets the scales advertise and ticks the given rows. */
    static selectActivity scanAndCheck(List<StubScale> scales, int... rows) {
        selectActivity activity = Robolectric.buildActivity(selectActivity.class).setup().get();
        for (StubScale scale : scales) {
            // Advertisements reach only scans that are running at that moment, so they must come
            // after setup has started the screen.
            scale.advertise();
        }
        ListView list = activity.findViewById(R.id.deviceList);
        for (int row : rows) {
            // The row view is built straight from the adapter, and clicking its checkbox ticks
            // that row.
            View view = list.getAdapter().getView(row, null, list);
            view.findViewById(R.id.WaagenCheck).performClick();
        }
        // Compares the static selectionList with the number of rows ticked.
        waitFor("the ticks", 8000, () -> selectActivity.selectionList.size() == rows.length);
        return activity;
    }

    /** Connects the four scales through the connect screen; returns the started measurement intent. */
    static Intent connectAll(List<StubScale> scales) {
        // Needs at least four advertised scales to fill rows 0 to 3.
        selectActivity activity = scanAndCheck(scales, 0, 1, 2, 3);
        activity.findViewById(R.id.connectButton).performClick();
        // peek leaves the started intent in place; the get below returns it and removes it.
        waitFor("the measurement screen", 10000, () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static <T extends android.app.Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }

    static Intent intent(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    static String text(android.app.Activity activity, int id) {
        // A missing id or a view that is not a TextView throws here.
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }
}
