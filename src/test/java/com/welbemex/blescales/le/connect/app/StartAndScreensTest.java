/*
 * Robolectric tests of the start-up screens: the timed splash leading into the offline main menu
 * and the demo card it seeds, a splash closed early, the usage-stats POST, the help tabs, the
 * about screen, and the settings screen's deletions and language choice. Each test first calls
 * TestSupport.freshProcess, so static DataPool values and manager singletons left by an earlier
 * test cannot leak in. Timed steps run only when a test moves the main looper clock with idleFor.
 * The stats test instead polls in real time, because the loopback server records the POST on its
 * own thread.
 */
package com.welbemex.blescales.le.connect.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import com.welbemex.blescales.le.connect.R;
import com.welbemex.blescales.le.connect.app.database.Messkarte;
import com.welbemex.blescales.le.connect.app.database.MesskartenReop;
import com.welbemex.blescales.le.connect.app.database.TinyDB;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import stubs.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class StartAndScreensTest {
    /**
     * The shared Robolectric application; preferences and databases written through it before an
     * activity starts are what that activity finds.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Static fields are not reset by Robolectric between tests, so they are put back to their
        // start values here.
        TestSupport.freshProcess();
    }

    @Test
    public void startShowsVersionThenOfflineMenuAndSeedsDemoCard() {
        // setup() runs the whole create/start/resume sequence, yet the about text is still empty
        // because it is filled only by a delayed step.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("", TestSupport.text(splash, R.id.about));
        // idleFor moves the paused looper clock 1000 ms ahead and runs everything scheduled up to
        // then; the version line appears within this window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("App Version: 0.9.5", TestSupport.text(splash, R.id.about));
        // A further 2000 ms, 3000 ms in all, carries the splash on into the main menu.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

        assertEquals(app.getString(R.string.menu_connectingDisplayOffline), TestSupport.text(splash, R.id.connectionDisplay_Text));
        assertEquals(app.getString(R.string.menu_scaleconnecting), TestSupport.text(splash, R.id.hm1));
        assertEquals(View.GONE, splash.findViewById(R.id.connectingDisplay_Button).getVisibility());
        // Read straight from the database: a start on an empty store leaves exactly one card, the
        // demo card with this name.
        List<Messkarte> cards = new MesskartenReop(app).getMesskartenList();
        assertEquals(1, cards.size());
        assertEquals("Dieter M\u00fcller | 1", cards.get(0).name);
    }

    @Test
    public void aSplashClosedBeforeItsEndNeitherOpensTheMenuNorWarns() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The activity is torn down before any of its delayed steps had a chance to run.
        splash.pause().stop().destroy();
        // 3000 ms is the full span the first test needs to reach the menu, so every pending step
        // has had its time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // A null here means the menu layout was never set on the destroyed activity; a null dialog
        // means no warning was shown either.
        assertNull(splash.get().findViewById(R.id.hm1));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void startPostsUsageCountersToTheStatsServer() throws Exception {
        try (StatsServer stats = new StatsServer()) {
            stats.pointAppAt(app);
            // commit writes synchronously, so these counters are stored before the splash reads
            // them.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("stats_share_text", 3)
                    .putInt("stats_connections", 2).putInt("stats_appstarts", 7).commit();
            TinyDB known = new TinyDB(app, DataPool.DATABASE_NAME);
            // Two known group ids, expected back as knownWaagengruppen "2"; the single card
            // inserted below matches knownMesskarten "1".
            known.putListInt(DataPool.TABLENAME_LISTINTEGERS, new ArrayList<>(Arrays.asList(1, 2)));
            new MesskartenReop(app).insert(new Messkarte(0, "Probe", "", "01.01.2026", null));

            Robolectric.buildActivity(SplashActivity.class).setup();
            // The POST arrives on the server's thread, so waitFor polls for up to 8000 ms of real
            // time.
            TestSupport.waitFor("the stats POST", 8000, () -> !stats.posts.isEmpty());

            // The stored counters come back as text (3, 7, 2); counters that were never set are
            // sent as "0".
            Map<String, String> fields = stats.posts.get(0);
            assertEquals("2", fields.get("knownWaagengruppen"));
            assertEquals("1", fields.get("knownMesskarten"));
            assertEquals("3", fields.get("share_text"));
            assertEquals("0", fields.get("share_image"));
            assertEquals("7", fields.get("appStarts"));
            assertEquals("2", fields.get("scaleConnections"));
            assertEquals("0", fields.get("recordedMessArrays"));
            assertEquals("24", fields.get("appVersion"));
            // deviceID must equal the random ANDROID_ID that freshProcess set through
            // StandIns.device.
            assertEquals(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID), fields.get("deviceID"));
        }
    }

    @Test
    public void helpShowsFourTabsAndEachPage() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        TabLayout tabs = help.findViewById(R.id.tabLayout);
        ViewPager pager = help.findViewById(R.id.viewPager);
        assertEquals(4, tabs.getTabCount());
        int[] texts = {R.string.help_textDe, R.string.help_textEn, R.string.help_textHard, R.string.help_textVideo};
        for (int i = 0; i < 4; i++) {
            // Selecting a tab and then idling lets the pager switch pages and create that page's
            // fragment.
            tabs.getTabAt(i).select();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, pager.getCurrentItem());
            // contains is used rather than equality because neighbouring pages can also have
            // views, so shownText may return several texts.
            assertTrue(shownText(help.getSupportFragmentManager().getFragments()).contains(app.getString(texts[i])));
        }
        // The reverse direction: turning the pager also moves the selected tab.
        pager.setCurrentItem(1);
        assertEquals(1, tabs.getSelectedTabPosition());
    }

    /**
     * Needs an AlertDialog to have just been shown; the idle runs whatever work the click handler
     * posts.
     */
    private static void answerDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Assumes each fragment's root view is a ViewGroup whose first child is a TextView, otherwise
     * the casts throw; fragments without a view yet are skipped.
     */
    private static List<String> shownText(List<Fragment> fragments) {
        List<String> texts = new ArrayList<>();
        for (Fragment fragment : fragments) {
            if (fragment.getView() != null) {
                texts.add(((TextView) ((ViewGroup) fragment.getView()).getChildAt(0)).getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void aboutShowsNameAndVersion() {
        AboutView about = Robolectric.buildActivity(AboutView.class).setup().get();
        assertEquals("Version 0.9.5", TestSupport.text(about, R.id.aboutVersion));
    }

    @Test
    public void settingsCountAndDeleteCardsAndGroupsAndStoreTheLanguage() {
        MesskartenReop reop = new MesskartenReop(app);
        reop.insert(new Messkarte(0, "Probe", "", "01.01.2026", null));
        reop.insert(new Messkarte(0, "Probe", "", "02.01.2026", null));
        TinyDB known = new TinyDB(app, DataPool.DATABASE_NAME);
        known.putListInt(DataPool.TABLENAME_LISTINTEGERS, new ArrayList<>(Arrays.asList(1)));
        // The names of a group are stored under the prefix followed by the group id, here "1".
        known.putListString(DataPool.TABLENAME_LISTSTTING_prefix + 1, new ArrayList<>(Arrays.asList("A", "B", "C", "D")));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Button cards = settings.findViewById(R.id.delete_messkarten);
        Button groups = settings.findViewById(R.id.delete_scalegroups);
        // Each button label ends with its count in parentheses: 2 cards and 1 group.
        assertEquals(app.getString(R.string.settings_deleteAllMesskarten) + " (2)", cards.getText().toString());
        assertEquals(app.getString(R.string.settings_deleteAllKnowenScales) + " (1)", groups.getText().toString());

        cards.performClick();
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, reop.getMesskartenList().size());
        groups.performClick();
        // Answering no must leave the one group id in place.
        answerDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, known.getListInt(DataPool.TABLENAME_LISTINTEGERS).size());
        groups.performClick();
        // Answering yes must clear both the id list and that group's name list.
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, known.getListInt(DataPool.TABLENAME_LISTINTEGERS).size());
        assertEquals(0, known.getListString(DataPool.TABLENAME_LISTSTTING_prefix + 1).size());

        ListPreference language = (ListPreference) settings.findPreference("pref_language");
        // The listener is called directly, bypassing the preference's dialog; it must store the
        // locale in "localsettings" and restart SettingsActivity.
        language.getOnPreferenceChangeListener().onPreferenceChange(language, "en");
        assertEquals("en", app.getSharedPreferences("localsettings", Context.MODE_PRIVATE).getString("locale", null));
        assertEquals(SettingsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
