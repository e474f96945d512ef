/*
 * Robolectric tests of the live measurement screen and of the command console opened from it, run
 * against four stub scales. Each test opens measurementActivity with the intent from
 * TestSupport.connectAll and waits until the tab fragments show the stubs' loads. It then drives
 * menus, dialogs and buttons and checks the stubs, DataPool, toasts and the saved cards. Every
 * activity started through start is kept in started, and tearDown takes each one through pause,
 * stop and destroy. tearDown then waits a fixed 1.5 s so background work from one test is over
 * before the next test's setUp.
 */
package com.welbemex.blescales.le.connect.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.welbemex.blescales.le.connect.R;
import com.welbemex.blescales.le.connect.app.database.Messkarte;
import com.welbemex.blescales.le.connect.app.database.MesskartenReop;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.StandIns;
import stubs.StubScale;

@RunWith(RobolectricTestRunner.class)
public class MeasurementTest {
    /**
     * Application context, used to open MesskartenReop and to read string resources for the
     * assertions.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The four stubs in connection order; tests change their load, on and mode fields while the
     * screens run and read back what each received.
     */
    private List<StubScale> scales;
    /**
     * Controllers in start order: index 0 is the measurement screen and, once console() ran, index
     * 1 is the console, which theLiveWeightsMoveAgainAfterGoingBackFromTheConsole relies on.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.freshProcess();
        // Stub i starts with the i-th load, so display i is expected to read 20.50, 21.00, 19.75
        // and 22.25, each with two decimals.
        scales = StandIns.scales(true, 20.5f, 21f, 19.75f, 22.25f);
    }

    @After
    public void tearDown() {
        // Only controllers still in started are torn down; a test that removes one has already
        // destroyed it itself.
        started.forEach(controller -> controller.pause().stop().destroy());
        // The fixed 1.5 s pass is measured through waitFor with an 8 s limit, and gives threads
        // left by the activities time to end before the next test's setUp.
        long quiet = System.currentTimeMillis() + 1500;
        TestSupport.waitFor("the workers to end", 8000, () -> System.currentTimeMillis() > quiet);
    }

    /**
     * Starts the activity with the given intent and records its controller so tearDown can end it.
     */
    private <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = TestSupport.start(type, intent);
        started.add(controller);
        return controller.get();
    }

    private measurementActivity measure() {
        // connectAll yields the intent that opens measurementActivity with all four stubs
        // connected.
        return start(measurementActivity.class, TestSupport.connectAll(scales));
    }

    /**
     * Returns the text of one display in the first fragment of the given tab class that has a
     * view. It returns null while no such fragment is laid out, so callers write "x".equals(...)
     * and a null simply means keep waiting.
     */
    private static String shown(measurementActivity activity, Class<?> tab, int display) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment) && fragment.getView() != null) {
                return String.valueOf(((TextView) fragment.getView().findViewById(display)).getText());
            }
        }
        return null;
    }

    private static void waitForReadings(measurementActivity activity, String first) {
        // Only display1 of the top tab is awaited; once it shows the first reading, the other
        // displays are read at once.
        TestSupport.waitFor("the live weights", 8000, () -> first.equals(shown(activity, TabTopView.class, R.id.display1)));
    }

    private static void save(measurementActivity activity, String name, String note) {
        // Opens the save dialog from the menu; the lines that follow type the name and note and
        // confirm.
        shadowOf(activity).clickMenuItem(R.id.saveMeasurement);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.input_note)).setText(note);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work the dialog posted, so the caller's checks of the
        // database or the toast see the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveWeightsShowInBothTabsAndBackKeepsTheConnection() {
        measurementActivity activity = measure();
        waitForReadings(activity, "20.50");
        String[] loads = {"20.50", "21.00", "19.75", "22.25"};
        int[] displays = {R.id.display1, R.id.display2, R.id.display3, R.id.display4};
        for (int i = 0; i < 4; i++) {
            // Both tabs must show the same reading on each of the four displays.
            assertEquals(loads[i], shown(activity, TabFrontView.class, displays[i]));
            assertEquals(loads[i], shown(activity, TabTopView.class, displays[i]));
        }
        // Scale index 2 feeds display3, so its new load must appear there as 30.00.
        scales.get(2).load = 30f;
        TestSupport.waitFor("the new weight", 8000, () -> "30.00".equals(shown(activity, TabFrontView.class, R.id.display3)));

        // Back opens SplashActivity and finishes this screen, yet every stub stays linked: the
        // connection outlives the measurement screen.
        activity.onBackPressed();
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        scales.forEach(scale -> assertTrue(scale.isLinked()));
    }

    @Test
    public void saveStoresTheMeansUnderTheTypedNameWithMinusOneForASilentScale() {
        // A card already named Probe means the new save gets group number 2.
        new MesskartenReop(app).insert(new Messkarte(0, "Probe", "", "", null));
        // Scale index 3 is silent, so its mean is stored as -1 while the others keep theirs, e.g.
        // 20.5 as m1 and 19.75 as m3.
        scales.get(3).on = false;
        measurementActivity activity = measure();
        waitForReadings(activity, "20.50");
        save(activity, "Probe", "links belastet");

        // Index 1 is the new card, after the pre-inserted one.
        Messkarte card = new MesskartenReop(app).getMesskartenList().get(1);
        assertEquals("Probe | 2", card.name);
        assertEquals("links belastet", card.infos);
        // The date is day.month.year, then " um ", then hours:minutes, as the regex spells out.
        assertTrue(card.datum, card.datum.matches("\\d\\d\\.\\d\\d\\.\\d{4} um \\d\\d:\\d\\d"));
        assertEquals(20.5f, card.m1, 0.001f);
        assertEquals(19.75f, card.m3, 0.001f);
        assertEquals(-1f, card.m4, 0.001f);
        // One recorded save takes the statistics counter from 0 to 1.
        assertEquals(1, DataPool.StatsData.RecoredMessArrays);
    }

    @Test
    public void anUnsteadyScaleRefusesTheSave() {
        DataPool.kmessloops = 1000;
        measurementActivity activity = measure();
        waitForReadings(activity, "20.50");
        // The first scale's load moves from 20.5 to 22 after the screen showed 20.50; a save after
        // that must show the unsteady message and store no card.
        scales.get(0).load = 22f;
        waitForReadings(activity, "22.00");
        save(activity, "Probe", "");
        assertEquals(app.getString(R.string.measurment_unsteady), ShadowToast.getTextOfLatestToast());
        assertEquals(0, new MesskartenReop(app).getMesskartenList().size());
    }

    @Test
    public void shareSendsTheLiveReadingsAndTheirSum() {
        measurementActivity activity = measure();
        waitForReadings(activity, "20.50");
        shadowOf(activity).clickMenuItem(R.id.shareMeasurement);
        // Sharing starts a chooser whose EXTRA_INTENT holds the text intent.
        Intent text = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String body = text.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The text lists each scale's reading and the sum: 20.50 + 21.00 + 19.75 + 22.25 = 83.5.
        assertTrue(body, body.contains("Waage 1: 20.50\nWaage 2: 21.00\nWaage 3: 19.75\nWaage 4: 22.25\nGewicht Total: 83.5"));
    }

    private ComandActivity console() {
        measurementActivity activity = measure();
        // Opening the console must set UartActivity.stoploop before the console activity is
        // started from the intent the menu launched.
        shadowOf(activity).clickMenuItem(R.id.openConsole);
        assertTrue(UartActivity.stoploop);
        ComandActivity console = start(ComandActivity.class, shadowOf(activity).getNextStartedActivity());
        // The first mode-check line says all four stubs report the same mode, so the console is
        // ready.
        TestSupport.waitFor("the first mode check", 8000, () -> lines(console).contains(":   Alle Waagen befinden sich im selben Modus"));
        return console;
    }

    private static List<String> lines(ComandActivity console) {
        ListView output = console.findViewById(R.id.scaleOutput);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < output.getAdapter().getCount(); i++) {
            // Each entry begins with a bracketed run of digits and colons plus a space; stripping
            // it lets the tests compare the message text alone.
            lines.add(output.getAdapter().getItem(i).toString().replaceFirst("^\\[[0-9:]+\\] ", ""));
        }
        return lines;
    }

    @Test
    public void theLiveWeightsMoveAgainAfterGoingBackFromTheConsole() {
        console();
        ActivityController<?> live = started.get(0);
        // The console is taken out of started because this test destroys it itself, so tearDown
        // does not end it a second time.
        ActivityController<?> consoleController = started.remove(1);
        // This replays leaving the console by Back: the measurement screen was stopped while the
        // console ran, then the console pauses, and the measurement screen restarts and resumes.
        live.pause().stop();
        consoleController.pause();
        live.restart().resume();
        long pass = System.currentTimeMillis() + 300;
        TestSupport.waitFor("a short pass", 8000, () -> System.currentTimeMillis() > pass);
        // The console is stopped and destroyed only 300 ms after the live screen resumed, as
        // happens on a device.
        consoleController.stop().destroy();
        // The console's late destroy must not halt the live readings: a new load of 14.75 on the
        // first scale still reaches display1.
        scales.get(0).load = 14.75f;
        TestSupport.waitFor("the new weight", 8000,
                () -> "14.75".equals(shown((measurementActivity) live.get(), TabFrontView.class, R.id.display1)));
    }

    @Test
    public void consoleSendsTypedCommandsOnlyInCommandModeAndClears() {
        ComandActivity console = console();
        EditText input = console.findViewById(R.id.sendText);
        input.setText("AT");
        console.findViewById(R.id.sendButton).performClick();
        // In the starting mode a typed command is refused with this toast.
        assertEquals("Du musst im Command Modus sein!", ShadowToast.getTextOfLatestToast());

        ToggleButton mode = console.findViewById(R.id.toggleScaleMode);
        // The toggle switches every stub to mode 1 and the manager to workingMode 1; the first
        // stub received "+++" with two newlines as the switch.
        mode.performClick();
        TestSupport.waitFor("command mode", 8000, () -> scales.stream().allMatch(scale -> scale.mode == 1));
        assertEquals(1, DataPool.mUartManager.workingMode);
        assertTrue(scales.get(0).received.contains("+++\n\n"));

        input.setText("");
        console.findViewById(R.id.sendButton).performClick();
        // An empty field is refused even in command mode.
        assertEquals("Textfeld leer!", ShadowToast.getTextOfLatestToast());

        console.findViewById(R.id.com1).performClick();
        // The preset button fills in the command text without sending it.
        assertEquals("AT+HWGETDIETEMP", input.getText().toString());
        console.findViewById(R.id.sendButton).performClick();
        // Answers are logged as RX lines tagged with their scale, e.g. the [WG 3] answer ends in
        // 24.50OK, and the sent command is logged as a TX line.
        TestSupport.waitFor("the temperatures", 8000, () -> lines(console).stream()
                .anyMatch(line -> line.startsWith("RX <-: [WG 3]: ") && line.endsWith("24.50OK")));
        assertTrue(lines(console).contains("TX ->: AT+HWGETDIETEMP"));

        ((ImageButton) console.findViewById(R.id.clearlist)).performClick();
        // The clear button empties the log list.
        assertEquals(0, lines(console).size());
    }

    @Test
    public void syncSwitchesTheOddScaleToTheMajorityMode() {
        ComandActivity console = console();
        // Three stubs in mode 1 and index 3 in mode 0: the majority is mode 1, so sync must toggle
        // only stub 3, set workingMode and the toggle to match, and log that scale by its index.
        for (int i = 0; i < 3; i++) {
            scales.get(i).mode = 1;
        }
        console.findViewById(R.id.syncmodes).performClick();
        TestSupport.waitFor("the odd scale toggled", 8000, () -> scales.get(3).mode == 1);
        assertEquals(1, DataPool.mUartManager.workingMode);
        assertTrue(((ToggleButton) console.findViewById(R.id.toggleScaleMode)).isChecked());
        assertTrue(lines(console).contains(": Scale 3 Mode desync!"));
    }

    @Test
    public void onOffSequenceSwitchesTheScalesPower() {
        ComandActivity console = console();
        console.findViewById(R.id.com2).performClick();
        // The tap only opens the dialog; the steps and their waits run in the background.
        assertEquals(0, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
        // The 12 s limit covers the whole sequence, which ends when the progress dialog stops
        // showing; every stub is then off and in mode 1, and workingMode is 1.
        TestSupport.waitFor("the sequence", 12000, () -> !ShadowDialog.getLatestDialog().isShowing());
        scales.forEach(scale -> assertEquals(false, scale.on));
        scales.forEach(scale -> assertEquals(1, scale.mode));
        assertEquals(1, DataPool.mUartManager.workingMode);
    }

    @Test
    public void reportAProblemWritesTheLogAsCsvAndOffersIt() throws Exception {
        ComandActivity console = console();
        // The report menu writes a CSV file and offers it through a chooser; the file path is
        // taken from the inner intent's EXTRA_STREAM URI.
        shadowOf(console).clickMenuItem(R.id.reportProbelm);
        Intent share = shadowOf(console).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        File csv = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        String content = new String(Files.readAllBytes(csv.toPath()));
        // The file opens with a header line, names the reporting activity and the app code and
        // version, then has one semicolon-separated line per log entry with level, tag and
        // message, such as the console's onCreate entry.
        assertTrue(content, content.startsWith("Zeitstempel: "));
        assertTrue(content, content.contains("Meldeanwendung: app.ComandActivity\nApp Code:  24 | App Version: 0.9.5;\n"));
        assertTrue(content, content.contains(";I;ComandActivity;onCreate: start CommandActivity\n"));
        // A toast names the written file followed by " saved".
        assertEquals(csv.getName() + " saved", ShadowToast.getTextOfLatestToast());
    }
}
