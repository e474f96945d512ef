/*
 * Robolectric tests of the saved measurement cards: the list screen and its name filter, the
 * detail pane and detail activity, editing, deleting and sharing a card, and group numbering in
 * MesskartenReop. setUp inserts three cards, two with the same name, so those two become group 1
 * and group 2 and the filter has something to narrow. Screens are built with Robolectric; row
 * clicks and dialog buttons are followed by idling the main looper before the database or the
 * displays are read. The last tests check smaller helpers on their own: Messkarte name parsing,
 * ShortenerAsyncTask's listener and MetricsUtils' dp and pixel conversion.
 */
package com.welbemex.blescales.le.connect.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import com.welbemex.blescales.le.connect.R;
import com.welbemex.blescales.le.connect.app.database.Messkarte;
import com.welbemex.blescales.le.connect.app.database.MesskartenReop;
import com.welbemex.blescales.le.connect.app.shortener.ShortenerAsyncTask;
import com.welbemex.blescales.le.connect.ui.utils.MetricsUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MesskartenTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Seeds the cards and reads back what the screens changed.
     */
    private final MesskartenReop reop = new MesskartenReop(app);

    @Before
    public void setUp() {
        TestSupport.freshProcess();
        // Values are m1 to m4; this card sums to 10 + 12.34 + 10 + 7.66 = 40, the total the detail
        // checks use.
        reop.insert(card("Anna", "erste", 10f, 12.34f, 10f, 7.66f));
        reop.insert(card("Bert", "", 20f, 20f, 20f, 20f));
        reop.insert(card("Anna", "zweite", 11f, 11f, 11f, 11f));
    }

    private static Messkarte card(String name, String info, Float... ms) {
        // Every card gets id 0 and the same date text; insert turns the bare name into name plus
        // group number, as insertAppendsTheNextGroupNumberIgnoringCase shows.
        return new Messkarte(0, name, info, "01.02.2026 um 10:00", new ArrayList<>(Arrays.asList(ms)));
    }

    private static ListView list(save_messkartenlist activity) {
        return activity.findViewById(android.R.id.list);
    }

    private static save_messkartenlist openFirstCard() {
        save_messkartenlist activity = Robolectric.buildActivity(save_messkartenlist.class).setup().get();
        ListView list = list(activity);
        // Clicks row 0 through a freshly built row view, then idles the looper so the detail pane
        // is filled before the test reads it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void listShowsAllCardsAndTheNameFilterNarrowsThem() {
        save_messkartenlist activity = Robolectric.buildActivity(save_messkartenlist.class).setup().get();
        assertEquals(3, list(activity).getAdapter().getCount());

        ((CheckBox) activity.findViewById(R.id.displayFilterCheck)).performClick();
        // Ticking the filter restarts the screen through an intent, and only the activity built
        // from that intent applies the filter.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        save_messkartenlist filtered = Robolectric.buildActivity(save_messkartenlist.class, restart).setup().get();
        assertEquals("Anna", DataPool.MesskartenDisplayFilterName);
        // The filter holds the first card's name and keeps its two cards; the second of them
        // carries group 2.
        assertEquals(2, list(filtered).getAdapter().getCount());
        assertEquals("Anna | 2", ((Messkarte) list(filtered).getAdapter().getItem(1)).name);
    }

    @Test
    public void detailPaneShowsTotalPairSumsAndShares() {
        save_messkartenlist activity = openFirstCard();
        assertEquals("Anna | 1", TestSupport.text(activity, R.id.displayName));
        // The total has two decimals: 40 shows as 40.00 kg.
        assertEquals("40.00 kg", TestSupport.text(activity, R.id.display_Total));
        assertEquals("20.0 kg\n50 %", TestSupport.text(activity, R.id.displayB1_1));
        // Pair sums and their share of 40 kg: 10 + 12.34 = 22.34 shows as 22.3 kg, and 22.34 / 40
        // = 55.85 % rounds to 56 %.
        assertEquals("22.3 kg\n56 %", TestSupport.text(activity, R.id.displayB2_1));
        // A single value keeps two decimals: 12.34 / 40 = 30.85 % rounds to 31 %.
        assertEquals("12.34 kg\n31 %", TestSupport.text(activity, R.id.displayB3_2));
    }

    @Test
    public void detailActivityShowsTheCardOfItsExtraWithOffScales() {
        // -1 marks a scale that was off.
        Messkarte card = new Messkarte(7, "Probe | 1", "", "01.02.2026 um 10:00", new ArrayList<>(Arrays.asList(10f, 30f, -1f, 20f)));
        Intent intent = TestSupport.intent(save_itemdetailactivity.class).putExtra("messkarte", card);
        save_itemdetailactivity activity = Robolectric.buildActivity(save_itemdetailactivity.class, intent).setup().get();
        // The -1 is left out of the total: 10 + 30 + 20 = 60.
        assertEquals("60.00 kg", TestSupport.text(activity, R.id.display_Total));
        // These two displays are built on the off value and show -off- instead of a number.
        assertEquals("-off-", TestSupport.text(activity, R.id.displayB3_3));
        assertEquals("-off-", TestSupport.text(activity, R.id.displayB1_2));
        // 10 + 30 = 40 is 66.7 % of 60, shown as 67 %.
        assertEquals("40.0 kg\n67 %", TestSupport.text(activity, R.id.displayB2_1));
        // The stored " um " is shown as " at " on this screen.
        assertEquals("01.02.2026 at 10:00", TestSupport.text(activity, R.id.displayDate));
    }

    @Test
    public void editChangesNameAndNoteAndKeepsTheGroupNumber() {
        save_messkartenlist activity = openFirstCard();
        shadowOf(activity).clickMenuItem(R.id.editMesskarte);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.input_name)).setText("Carla");
        ((EditText) dialog.findViewById(R.id.input_note)).setText("neu");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Messkarte edited = reop.getMesskartenList().get(0);
        // Editing replaces the name and note but keeps the old group suffix " | 1"; the measured
        // values stay, e.g. m2 is still 12.34.
        assertEquals("Carla | 1", edited.name);
        assertEquals("neu", edited.infos);
        assertEquals(12.34f, edited.m2, 0.001f);
    }

    @Test
    public void deleteRemovesTheOpenCardOrAllCards() {
        save_messkartenlist activity = openFirstCard();
        shadowOf(activity).clickMenuItem(R.id.deleteMesskarte);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With a card open, delete removes only that card, leaving two of three, and confirms with
        // a toast.
        assertEquals(2, reop.getMesskartenList().size());
        assertEquals(app.getString(R.string.messkartenlist_messkarteDeleteSuccess), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        save_messkartenlist plain = Robolectric.buildActivity(save_messkartenlist.class).setup().get();
        // Without an open card, delete removes every card and restarts the screen.
        shadowOf(plain).clickMenuItem(R.id.deleteMesskarte);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, reop.getMesskartenList().size());

        Intent restart = shadowOf(plain).getNextStartedActivity();
        save_messkartenlist empty = Robolectric.buildActivity(save_messkartenlist.class, restart).setup().get();
        assertEquals(0, list(empty).getAdapter().getCount());
        // The screen rebuilt from the restart intent has an empty list and an empty filter
        // spinner.
        assertEquals(0, ((Spinner) empty.findViewById(R.id.displayFilterSpinner)).getAdapter().getCount());
    }

    private static Intent share(save_messkartenlist activity, int choice) {
        shadowOf(activity).clickMenuItem(R.id.shareMesskarte);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        // The share dialog must offer three choices: 0 picture, 1 text, 2 print.
        assertEquals(3, choices.getAdapter().getCount());
        choices.performItemClick(choices.getAdapter().getView(choice, null, choices), choice, choice);
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Returns the intent inside the started chooser, or null when the choice started no
        // activity, as printing does here.
        return chooser == null ? null : chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    public void shareSendsTheCardAsTextPictureOrPrint() throws Exception {
        save_messkartenlist activity = openFirstCard();

        Intent text = share(activity, 1);
        // Text is sent as HTML with the scale values, the total and the note.
        assertEquals("text/html", text.getType());
        String body = text.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body, body.contains("Waage 2: 12.34"));
        assertTrue(body, body.contains("Gewicht Total: 40.0"));
        assertTrue(body, body.contains("Kommentar: erste"));

        Intent picture = share(activity, 0);
        assertEquals("image/png", picture.getType());
        // The picture is written as a PNG and attached as a stream; the file must not be empty.
        File png = new File(((Uri) picture.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(png + " written", png.length() > 0);

        // Print starts no chooser; each of the three choices counts once in its own statistics
        // counter.
        assertNull(share(activity, 2));
        assertEquals(1, DataPool.StatsData.SHARE_PICTURE);
        assertEquals(1, DataPool.StatsData.SHARE_TEXT);
        assertEquals(1, DataPool.StatsData.SHARE_PRINTIN);

        // Storage that takes no file: the picture is neither attached nor printed, and each time
        // the user is told.
        ShadowEnvironment.setExternalStorageDirectory(File.createTempFile("storage", ".file").toPath());
        // With the storage root set to a plain file no PNG can be written, so the share goes out
        // without a stream and the toast names the file with ".png not saved".
        assertNull(share(activity, 0).getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith(".png not saved"));
        share(activity, 2);
        // The two failing shares raise the only two toasts of this test.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void insertAppendsTheNextGroupNumberIgnoringCase() {
        reop.deleteAll();
        reop.insert(card("Probe", "", 1f));
        reop.insert(card("probe", "", 1f));
        reop.insert(card("probe", "", 1f));
        reop.delete(reop.getMesskartenList().get(1).id);
        reop.insert(card("Probe", "", 1f));
        // Names compare without case: Probe gets 1, probe 2, probe 3; deleting the second card
        // leaves 1 and 3, and the next Probe gets 4, one above the highest left rather than the
        // freed 2.
        assertEquals(Arrays.asList("Probe | 1", "probe | 3", "Probe | 4"), Arrays.asList(
                reop.getMesskartenList().stream().map(k -> k.name).toArray()));
        // getNameList keeps one entry per spelling, so both Probe and probe appear.
        assertEquals(Arrays.asList("Probe", "probe"), reop.getNameList());
    }

    @Test
    public void nameNumberIsMinusOneWithoutANumber() {
        // The number after " | " is parsed; a name without the separator, or with a non-numeric
        // part after it, gives -1, and getNameClear returns the part before the separator.
        assertEquals(4, new Messkarte(0, "Probe | 4", "", "", null).getNameNumber());
        assertEquals(-1, new Messkarte(0, "Probe", "", "", null).getNameNumber());
        assertEquals(-1, new Messkarte(0, "Probe | x", "", "", null).getNameNumber());
        assertEquals("Probe", new Messkarte(0, "Probe | 4", "", "", null).getNameClear());
    }

    @Test
    public void shortenerHandsItsUrlToTheListener() {
        String[] got = new String[1];
        new ShortenerAsyncTask(uri -> got[0] = uri).execute("http://example.invalid/a?b=c");
        // The task finishes off the test thread, hence the wait; for this unresolvable address the
        // listener gets the input URL unchanged.
        TestSupport.waitFor("the listener", 8000, () -> got[0] != null);
        assertEquals("http://example.invalid/a?b=c", got[0]);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void metricsConvertPixelsAndDpBothWays() {
        // xhdpi is 2 pixels per dp: 48 px = 24 dp and 24 dp = 48 px.
        assertEquals(24f, MetricsUtils.convertPixelsToDp(app, 48f), 0.001f);
        assertEquals(48f, MetricsUtils.convertDpToPixel(app, 24f), 0.001f);
    }
}
