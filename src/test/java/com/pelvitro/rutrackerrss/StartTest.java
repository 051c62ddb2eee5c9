/*
 * Robolectric tests of MainActivity's screens, driven the way a user would drive them. Each test
 * stores sections and favourites through the inherited db, then launches or builds the activity
 * and picks options-menu items through Device. It checks the action bar title, the listed items,
 * toasts, stored preferences and the intents the activity starts. Device.choose waits until the
 * latest dialog has closed, while Device.pick returns at once; rotateWhileLoading needs pick
 * because it holds the app's connection open on a local socket and recreates the activity before
 * the load can finish.
 */
package com.pelvitro.rutrackerrss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StartTest extends AppTest {
    /**
     * Forum address prefix that the tests complete with a forum id: RT + "7" gives the section
     * address ending in viewforum.php?f=7.
     */
    private static final String RT = "http://rutracker.org/forum/viewforum.php?f=";

    /**
     * Titles in menu order, read from the menu that Device.menu builds through onCreateOptionsMenu
     * and onPrepareOptionsMenu, so they reflect the sections chosen at the moment of the call.
     */
    private static List<String> menuTitles(MainActivity activity) {
        Menu menu = Device.menu(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    @Test
    public void startOpensTheNewListAndTheMenuListsEachChosenSection() throws Exception {
        // Two chosen sections on different trackers; only the rutracker.org one is expected in the
        // menu below, between "Новые" and "Избранное".
        db.insertRazdel(0, 0, "Зарубежное кино", RT + "7");
        db.insertRazdel(1, 0, "Рок", "http://nnmclub.to/forum/viewforum.php?f=640");
        MainActivity activity = Device.launch();
        assertEquals("Новые", activity.getActionBar().getTitle());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentTempList);
        assertEquals(Arrays.asList("Новые", "Зарубежное кино", "Избранное", "Разделы", "Настройки"), menuTitles(activity));

        // Ticking a box on the sections screen must show up in the next menu without a relaunch,
        // and the new section sits after the existing one.
        Device.choose(activity, "Разделы");
        checkBox(activity, "Наше кино").performClick();
        assertEquals(Arrays.asList("Новые", "Зарубежное кино", "Наше кино", "Избранное", "Разделы", "Настройки"), menuTitles(activity));
    }

    @Test
    public void eachSectionItemOpensThatSectionsListUnderItsName() throws Exception {
        chooseWithTopics("rutracker.org", "Зарубежное кино", RT + "7");
        chooseWithTopics("rutracker.org", "Наше кино", RT + "22");
        MainActivity activity = Device.launch();
        // Each section was stored with one topic, so the new-topics list starts with two items and
        // each section screen below shows one.
        assertEquals(2, items(activity).size());

        Device.choose(activity, "Зарубежное кино");
        assertEquals("Зарубежное кино", activity.getActionBar().getTitle());
        assertEquals("Интерстеллар / Interstellar (Кристофер Нолан)", text(item(activity, 0), R.id.razdelName));
        assertEquals(1, items(activity).size());

        Device.choose(activity, "Наше кино");
        assertEquals("Наше кино", activity.getActionBar().getTitle());
        assertEquals("Левиафан (Андрей Звягинцев)", text(item(activity, 0), R.id.razdelName));

        Device.choose(activity, "Новые");
        assertEquals("Новые", activity.getActionBar().getTitle());
        assertEquals(2, items(activity).size());
    }

    @Test
    public void settingsScreenWritesWhatTheFragmentsRead() throws Exception {
        MainActivity activity = Device.launch();
        Device.choose(activity, "Настройки");
        // The settings item starts SettingsActivity by intent, and the test builds that activity
        // from the same intent so its preferences write to the app's default SharedPreferences.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        ((ListPreference) screen.findPreference("prefSeltracker")).setValue("nnmclub.to");
        ((EditTextPreference) screen.findPreference("prefUserName_nnmclub")).setText("demouser");
        ((CheckBoxPreference) screen.findPreference("prefSaveFolders")).setChecked(false);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("prefSaveFolders", true));
        assertEquals("demouser", PreferenceManager.getDefaultSharedPreferences(app).getString("prefUserName_nnmclub", ""));

        // prefSeltracker now names nnmclub.to, so the sections screen is expected to list that
        // tracker's categories, with the section unchecked because none of its sections was
        // chosen.
        Device.choose(activity, "Разделы");
        assertEquals("Кино", texts(activity).get(0));
        assertTrue(texts(activity).contains("[ ] Зарубежные фильмы HD"));
    }

    @Test
    public void infoButtonOpensTorrentInfoOnTheTopicsPage() throws Exception {
        chooseWithTopics("rutracker.org", "Зарубежное кино", RT + "7");
        MainActivity activity = Device.launch();
        // Topic 4801 is the only topic of section 7, so it is item 0; its info icon must start
        // TorrentInfo with the topic page in the urlHTML extra.
        item(activity, 0).findViewById(R.id.iconinfo).performClick();

        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(TorrentInfo.class.getName(), info.getComponent().getClassName());
        assertEquals("http://rutracker.org/forum/viewtopic.php?t=4801", info.getStringExtra("urlHTML"));
        TorrentInfo page = Robolectric.buildActivity(TorrentInfo.class, info).setup().get();
        // TorrentInfo is expected to put a WebView as the first child of its content view and load
        // the same address into it.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://rutracker.org/forum/viewtopic.php?t=4801", shadowOf(web).getLastLoadedUrl());
    }

    // Holds the network while startLoading begins a screen's load or a download, rotates the device
    // meanwhile (the activity is recreated), then lets the old load end
    private static void rotateWhileLoading(ActivityController<MainActivity> controller, Runnable startLoading) throws Exception {
        // The current proxy ports are saved so that they can be put back as soon as the activity
        // has been recreated.
        String http = System.getProperty("http.proxyPort");
        String https = System.getProperty("https.proxyPort");
        // Port 0 takes any free port; the 10 s timeout makes accept throw if the app opens no
        // connection, so the test fails instead of hanging.
        try (ServerSocket proxy = new ServerSocket(0)) {
            proxy.setSoTimeout(10000);
            System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
            System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
            startLoading.run();
            // The accepted socket is never answered, which keeps the app's request open while the
            // activity is recreated; closing it at the end of this block ends the old load.
            try (Socket loading = proxy.accept()) {
                controller.recreate();
                System.setProperty("http.proxyPort", http);
                System.setProperty("https.proxyPort", https);
            }
        }
        // Runs the main looper until the recreated activity's dialog has closed, for at most 60 s.
        Device.settle();
    }

    @Test
    public void rotatingWhileAScreenOrADownloadLoadsShowsTheScreenAgain() throws Exception {
        set("prefUserName", "demo.user");
        set("prefUserPass", "demo-pass");
        chooseWithTopics("rutracker.org", "Зарубежное кино", RT + "7");
        db.insertFavorites("http://rutracker.org/forum/viewtopic.php?t=4801", "Интерстеллар [2014]", "", "", "4801");
        // no storage: the recreated screens keep the app's own TORRENT_PATH, and write nothing here
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // setup is the loading step here, so the first rotation hits the first screen while it is
        // still loading.
        rotateWhileLoading(controller, controller::setup);
        assertEquals(1, items(controller.get()).size());
        rotateWhileLoading(controller, () -> item(controller.get(), 0).findViewById(R.id.icondownload).performClick());
        assertEquals(1, items(controller.get()).size());

        // pick rather than choose, since choose would wait for a load that cannot finish while the
        // socket holds it.
        rotateWhileLoading(controller, () -> Device.pick(controller.get(), "Избранное"));
        assertEquals("Интерстеллар", text(item(controller.get(), 0), R.id.razdelName));
        rotateWhileLoading(controller, () -> item(controller.get(), 0).findViewById(R.id.icondownload).performClick());
        assertEquals(1, items(controller.get()).size());

        rotateWhileLoading(controller, () -> Device.pick(controller.get(), "Разделы"));
        assertTrue(texts(controller.get()).contains("[x] Зарубежное кино"));
    }

    @Test
    public void withoutNetworkEachScreenSaysSoAndLoadsNothing() throws Exception {
        chooseWithTopics("rutracker.org", "Зарубежное кино", RT + "7");
        db.insertFavorites("http://rutracker.org/forum/viewtopic.php?t=4802", "Левиафан [2014]", "", "", "");
        // A null active network stands for a device without any connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = Device.launch();
        assertEquals(app.getString(R.string.toast_error_internet), toast());
        assertTrue(items(activity).isEmpty());
        // The topic's stored row keeps an empty value in column 6, so no load wrote to it.
        assertEquals("", db.selectTempList_url("http://rutracker.org/forum/viewtopic.php?t=4801")[0][6]);
        // The first entry logged under DebugLog.TAG is expected to come from
        // FragmentTempList.netCheckin and to name a NullPointerException.
        assertTrue(ShadowLog.getLogsForTag(DebugLog.TAG).get(0).msg.startsWith("FragmentTempList.netCheckin: java.lang.NullPointerException"));

        // The favourites and sections screens must each show the same toast and list no text.
        for (String screen : new String[]{"Избранное", "Разделы"}) {
            Device.choose(activity, screen);
            assertEquals(app.getString(R.string.toast_error_internet), toast());
            assertTrue(texts(activity).isEmpty());
        }
    }
}
