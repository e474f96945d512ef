/*
 * Robolectric tests of finding, choosing and connecting the four scales and of how UartManager
 * handles their answers. Tests scan and tick stubs through TestSupport, then check DataPool's
 * selected devices and manager, and the group of addresses TinyDB keeps for automatic connection.
 * They also cover the power-on command sequence, the count of answering scales, and how received
 * chunks are joined and judged complete. The last two tests drive the main menu, whose connection
 * display goes offline, switches Bluetooth off and unlinks every scale, both after the user's
 * disconnect and when only some scales answer.
 */
package com.welbemex.blescales.le.connect.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import com.welbemex.blescales.le.connect.R;
import com.welbemex.blescales.le.connect.app.database.TinyDB;
import com.welbemex.blescales.le.connect.ui.Item;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import stubs.StandIns;
import stubs.StubScale;

@RunWith(RobolectricTestRunner.class)
public class ScalesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private List<StubScale> scales;

    @Before
    public void setUp() {
        TestSupport.freshProcess();
        scales = StandIns.scales(true, 20.5f, 21f, 19.75f, 22.25f);
    }

    private static List<String> addresses(List<StubScale> scales) {
        // Addresses in stub order, compared with selectedAddresses to check that the selection
        // keeps that order.
        List<String> addresses = new ArrayList<>();
        scales.forEach(scale -> addresses.add(scale.address));
        return addresses;
    }

    private static List<String> selectedAddresses() {
        List<String> addresses = new ArrayList<>();
        // Addresses of DataPool's selected devices, in their stored order.
        DataPool.mSelectedDevices.forEach(data -> addresses.add(data.device.getAddress()));
        return addresses;
    }

    @Test
    public void scanSwitchesBluetoothOnAndListsTheFourScales() {
        selectActivity activity = TestSupport.scanAndCheck(scales);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // A repeated advertisement of the first stub must not add a fifth row.
        scales.get(0).advertise();
        ListView list = activity.findViewById(R.id.deviceList);
        assertEquals(4, list.getAdapter().getCount());
        Item item = (Item) list.getAdapter().getItem(1);
        assertEquals("Scale 2", item.getTitle());
        assertEquals(scales.get(1).address, item.getDescription());
        // Row 1 is the second stub, showing its name, its address and an RSSI line.
        assertEquals("RSSI -51 dBm", item.getSubdescription());

        // The tick is kept outside the row view, so a freshly built view of the same row comes up
        // checked.
        list.getAdapter().getView(1, null, list).findViewById(R.id.WaagenCheck).performClick();
        CheckBox redrawn = list.getAdapter().getView(1, null, list).findViewById(R.id.WaagenCheck);
        assertTrue(redrawn.isChecked());
    }

    @Test
    public void connectingFourCheckedScalesOpensTheMeasurementAndStoresTheGroup() {
        Intent next = TestSupport.connectAll(scales);

        assertEquals(measurementActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(DataPool.mUartManager != null);
        assertEquals(4, DataPool.ConnectetScals);
        assertEquals(1, DataPool.StatsData.Connections);
        assertEquals(addresses(scales), selectedAddresses());
        scales.forEach(scale -> assertTrue(scale.isLinked()));
        TinyDB known = new TinyDB(app, DataPool.DATABASE_NAME);
        // TinyDB keeps the list of group ids, here only 1, and under the prefix plus that id the
        // group's four addresses in connection order.
        assertEquals(Collections.singletonList(1), known.getListInt(DataPool.TABLENAME_LISTINTEGERS));
        assertEquals(addresses(scales), known.getListString(DataPool.TABLENAME_LISTSTTING_prefix + 1));
    }

    @Test
    public void threeCheckedScalesGiveAMessageAndConnectNothing() {
        // Only three of four are ticked, so connect refuses with a toast, creates no manager,
        // starts nothing and links no stub.
        selectActivity activity = TestSupport.scanAndCheck(scales, 0, 2, 3);
        activity.findViewById(R.id.connectButton).performClick();
        assertEquals(app.getString(R.string.select_chooseFour), ShadowToast.getTextOfLatestToast());
        assertNull(DataPool.mUartManager);
        assertNull(shadowOf(activity).getNextStartedActivity());
        scales.forEach(scale -> assertFalse(scale.isLinked()));
    }

    @Test
    public void aKnownGroupIsStoredOnceAndConnectsByItselfInItsOrder() {
        TestSupport.connectAll(scales);
        // The group stored by the first connection is still there after freshProcess, and with
        // auto-connect on it must be connected without any tick.
        TestSupport.freshProcess();
        DataPool.pref_AutoConnect = true;

        selectActivity activity = Robolectric.buildActivity(selectActivity.class).setup().get();
        // Stubs advertise last to first, yet the selection comes back in the stored order, and
        // connecting a known group adds no second group entry.
        for (int i = 3; i >= 0; i--) {
            scales.get(i).advertise();
        }
        TestSupport.waitFor("the automatic connection", 10000, () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(addresses(scales), selectedAddresses());
        assertEquals(1, new TinyDB(app, DataPool.DATABASE_NAME).getListInt(DataPool.TABLENAME_LISTINTEGERS).size());
    }

    @Test
    public void autoPowerOnSendsTheOnOffSequenceInCommandMode() {
        scales.forEach(scale -> scale.on = false);
        DataPool.pref_AutoPowerOn = true;
        TestSupport.connectAll(scales);
        for (StubScale scale : scales) {
            assertTrue(scale.on);
            assertEquals(0, scale.mode);
            // Every stub, off at first, receives "+++", the three AT lines and "+++" again, so it
            // ends powered on and back in mode 0.
            assertEquals(Arrays.asList("+++\n", "AT+HWGPIOMODE=14,1\n", "AT+HWGPIO=14,1\n", "AT+HWGPIO=14,0\n", "+++\n"), scale.received);
        }
    }

    @Test
    public void checkConnectionStateCountsTheAnsweringScales() throws Exception {
        TestSupport.connectAll(scales);
        // All four answer; scale index 2's reading comes back as its load, "19.75".
        assertEquals(4, DataPool.mUartManager.checkConnectionState());
        assertEquals("19.75", DataPool.mUartManager.getLastMessurment(false).get(2));
        scales.get(1).on = false;
        // One stub switched off drops the count to 3.
        assertEquals(3, DataPool.mUartManager.checkConnectionState());
        DataPool.mUartManager.workingMode = UartManager.WORKINGMODE_COMM;
        // In command working mode the check returns 0 here.
        assertEquals(0, DataPool.mUartManager.checkConnectionState());
    }

    private static void receive(UartManager manager, int scale, String text) {
        // Delivers text as a notification on the stub's RX characteristic, placed in a service
        // with the stub's service UUID, for the given scale index.
        BluetoothGattService service = new BluetoothGattService(StubScale.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(StubScale.RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        service.addCharacteristic(rx);
        rx.setValue(text.getBytes(StandardCharsets.UTF_8));
        manager.onDataAvailable(rx, scale);
    }

    @Test
    public void lastMeasurementJoinsEachScalesChunksAndDataIsCompleteWithTwoChunksFromFour() {
        // Four connected scales and a send time of now frame what dataCompleet judges.
        DataPool.ConnectetScals = 4;
        UartManager manager = new UartManager();
        DataPool.sendTime = System.currentTimeMillis();
        assertFalse(manager.dataCompleet());
        for (int scale = 0; scale < 3; scale++) {
            // Scales 0 to 2 each send two chunks that end in a newline, e.g. "10." and "5\n" for
            // scale 0.
            receive(manager, scale, "1" + scale + ".");
            receive(manager, scale, "5\n");
        }
        assertFalse(manager.dataCompleet());
        receive(manager, 3, "9.25");
        // Scale 3 counts as complete only once its newline chunk arrives; three finished scales
        // are not enough.
        assertFalse(manager.dataCompleet());
        receive(manager, 3, "\n");
        assertTrue(manager.dataCompleet());
        receive(manager, 3, "x");
        // A further chunk without a newline makes the data incomplete again.
        assertFalse(manager.dataCompleet());
        // With the send time moved 700 ms into the past, it reports complete despite the open
        // chunk.
        DataPool.sendTime = System.currentTimeMillis() - 700;
        assertTrue(manager.dataCompleet());

        Map<Integer, String> expected = new HashMap<>();
        expected.put(0, "10.5");
        expected.put(1, "11.5");
        expected.put(2, "12.5");
        // A scale's chunks are joined and the newlines dropped: "10." + "5\n" gives "10.5", and
        // "9.25", "\n", "x" give "9.25x".
        expected.put(3, "9.25x");
        assertEquals(expected, manager.getLastMessurment(false));
    }

    @Test
    public void mainMenuIsOnlineWithFourScalesAndItsDisconnectSwitchesAllOff() {
        TestSupport.connectAll(scales);
        DataPool.appIsStartet = true;
        SplashActivity menu = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With all four stubs answering, the display turns online and the first menu button shows
        // the connected label.
        TestSupport.waitFor("the online display", 8000, () ->
                TestSupport.text(menu, R.id.connectionDisplay_Text).equals(app.getString(R.string.menu_connectingDisplayOnline)));
        assertEquals(app.getString(R.string.menu_scaleconnecting2), TestSupport.text(menu, R.id.hm1));

        // That button opens the measurement screen.
        menu.findViewById(R.id.hm1).performClick();
        TestSupport.waitFor("the measurement screen", 8000, () -> shadowOf(menu).peekNextStartedActivity() != null);
        assertEquals(measurementActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // Disconnect turns the display offline, switches Bluetooth off, hides the button and
        // unlinks every stub.
        menu.findViewById(R.id.connectingDisplay_Button).performClick();
        TestSupport.waitFor("the offline display", 8000, () ->
                TestSupport.text(menu, R.id.connectionDisplay_Text).equals(app.getString(R.string.menu_connectingDisplayOffline)));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(View.GONE, menu.findViewById(R.id.connectingDisplay_Button).getVisibility());
        scales.forEach(scale -> assertFalse(scale.isLinked()));
    }

    @Test
    public void aPartialAnswerDisconnectsAllScales() {
        TestSupport.connectAll(scales);
        // One stub stays silent; three answers out of four make the menu drop the whole
        // connection.
        scales.get(3).on = false;
        DataPool.appIsStartet = true;
        SplashActivity menu = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestSupport.waitFor("Bluetooth switched off", 8000, () -> !BluetoothAdapter.getDefaultAdapter().isEnabled());
        // An extra second lets the display refresh once more after Bluetooth goes off, before the
        // offline text is checked.
        long refreshed = System.currentTimeMillis() + 1000;
        TestSupport.waitFor("the last display refresh", 8000, () -> System.currentTimeMillis() > refreshed);
        scales.forEach(scale -> assertFalse(scale.isLinked()));
        assertEquals(app.getString(R.string.menu_connectingDisplayOffline), TestSupport.text(menu, R.id.connectionDisplay_Text));
    }
}
