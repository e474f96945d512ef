package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for one Bluetooth LE scale, a UART peripheral (not app code). It lives on Robolectric's
 * Bluetooth shadows: it advertises to the app's LE scan, accepts the GATT connection, offers the
 * UART service and answers what the app writes to TX with notifications on RX, from its own state:
 * mode (0 data, 1 command), power and load.
 *
 * <p>Data mode: "w" gives the load in kg, then "\n", while the scale is on; anything else gets no
 * answer. "+++" at the start of a write toggles the mode in either mode and answers the new mode,
 * then "OK". Command mode: "AT", "AT+HWGPIOMODE=..", "AT+HWGPIO=.." give "OK",
 * "AT+HWGETDIETEMP" the die temperature then "OK", anything else "ERROR". "AT+HWGPIO=14,1"
 * followed by "AT+HWGPIO=14,0" presses the power button.
 */
public class StubScale {
    public static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The radio: replies leave one after another, a little later than the write, as from a device. */
    private static final ScheduledExecutorService AIR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "stub-scales-air");
        thread.setDaemon(true);
        return thread;
    });
    private static final long REPLY_DELAY_MS = 15;

    public final String address;
    public final String name;
    public final int rssi;
    public volatile float load;
    public volatile boolean on;
    public volatile int mode = 0;
    public volatile float dieTemperature = 24.5f;
    /** Every write the scale received, as text. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    private BluetoothDevice device;
    private volatile boolean linked;
    private volatile boolean notifying;
    private boolean buttonDown;

    public StubScale(String address, String name, int rssi, float load, boolean on) {
        this.address = address;
        this.name = name;
        this.rssi = rssi;
        this.load = load;
        this.on = on;
    }

    /** Makes the scale known to this run's Bluetooth adapter and ready to be connected. */
    public void install() {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** One advertisement, heard by every LE scan that is running. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback
                : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, new byte[0]);
        }
    }

    public boolean isLinked() {
        return linked;
    }

    private void accept(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);

        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(rx);
        BluetoothGattCallback app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                linked = newState == BluetoothProfile.STATE_CONNECTED;
                notifying = notifying && linked;
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(g, characteristic, status);
                if (linked && TX.equals(characteristic.getUuid())) {
                    String text = new String(characteristic.getValue(), StandardCharsets.UTF_8);
                    received.add(text);
                    List<String> replies = answer(text);
                    if (!replies.isEmpty()) {
                        AIR.schedule(() -> sendNotifications(g, rx, app, replies), REPLY_DELAY_MS, TimeUnit.MILLISECONDS);
                    }
                }
            }
        });
        AIR.schedule(() -> shadowGatt.notifyConnection(address), REPLY_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private void sendNotifications(BluetoothGatt gatt, BluetoothGattCharacteristic rx, BluetoothGattCallback app, List<String> replies) {
        for (String reply : replies) {
            if (!linked || !notifying) {
                return;
            }
            rx.setValue(reply.getBytes(StandardCharsets.UTF_8));
            app.onCharacteristicChanged(gatt, rx);
        }
    }

    /** What the scale sends back for one write, by the protocol above; changes mode and power. */
    synchronized List<String> answer(String text) {
        if (text.startsWith("+++")) {
            mode = 1 - mode;
            return Arrays.asList(String.valueOf(mode), "OK");
        }
        String command = text.trim();
        if (mode == 0) {
            return command.equals("w") && on
                    ? Arrays.asList(String.format(Locale.US, "%.2f", load), "\n") : Collections.emptyList();
        }
        if (command.equals("AT") || command.startsWith("AT+HWGPIOMODE=")) {
            return Collections.singletonList("OK");
        }
        if (command.startsWith("AT+HWGPIO=")) {
            if (command.equals("AT+HWGPIO=14,0") && buttonDown) {
                on = !on;
            }
            buttonDown = command.equals("AT+HWGPIO=14,1");
            return Collections.singletonList("OK");
        }
        if (command.equals("AT+HWGETDIETEMP")) {
            return Arrays.asList(String.format(Locale.US, "%.2f", dieTemperature), "OK");
        }
        return Collections.singletonList("ERROR");
    }
}
