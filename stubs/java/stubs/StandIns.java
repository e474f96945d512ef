package stubs;

import android.app.Application;
import android.provider.Settings;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/**
 * Sets up what a device would give the app (not app code): an ANDROID_ID, the process id that
 * the stub logcat reports, the /sdcard/DCIM/ folder, and four stand-in scales.
 */
public final class StandIns {
    private StandIns() {
    }

    public static void device() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                String.format("%016x", new Random().nextLong()));
        // stubs/bin/logcat prints the app's log under the pid of the JVM that runs it.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        new File("/sdcard/DCIM").mkdirs();
    }

    /** Four scales, installed, with the given power state and loads in kg. */
    public static List<StubScale> scales(boolean on, float... loads) {
        List<StubScale> scales = new ArrayList<>();
        for (int i = 0; i < loads.length; i++) {
            StubScale scale = new StubScale(String.format("C0:FF:EE:00:00:%02X", i + 1), "Scale " + (i + 1), -50 - i, loads[i], on);
            scale.install();
            scales.add(scale);
        }
        return scales;
    }
}
