/*
 * Tests the new-topics list that MainActivity opens on launch. For each tracker it checks the
 * refresh from topic pages, the shown split of title, description and size, the favourite star,
 * and downloads with folders, without folders, with a wrong password and without writable storage.
 * It also checks that logins send no password or rutracker.org session over plain requests.
 * Launching without picking a menu entry shows the all-sections list of the tracker in
 * "prefSeltracker".
 */
package com.pelvitro.rutrackerrss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class NewListTest extends AppTest {
    private static final String RT = "http://rutracker.org/forum/viewforum.php?f=";
    private static final String INTERSTELLAR = "http://rutracker.org/forum/viewtopic.php?t=4801";

    @Test
    public void eachTrackersTopicsAreRefreshedFromTheirPagesAndShown() throws Exception {
        // Columns 4 to 6 are compared with the stored row's columns 5 to 7, and columns 7 to 9 are
        // compared with the three texts shown in the first list row.
        String[][] cases = {
            // tracker, section, section url, topic url, pictures, torrent, size; shown: title, description, size
            {"rutracker.org", "Зарубежное кино", RT + "7", INTERSTELLAR,
                "http://rutracker.org/pic/4801-1.png;http://rutracker.org/pic/4801-2.png;", "4801", "",
                "Интерстеллар / Interstellar (Кристофер Нолан)", "[2014, фантастика, BDRip]", "[2.18 GB]"},
            {"nnmclub.to", "Зарубежные фильмы", "http://nnmclub.to/forum/viewforum.php?f=218", "http://nnmclub.to/forum/viewtopic.php?t=9101",
                "http://nnmclub.to/pic/9101-1.png;", "9101", "4.37 GB", "Гравитация / Gravity (2013)", "[BDRip 720p]", "[4.37 GB]"},
            {"tfile.me", "Зарубежные фильмы", "http://tfile.co/forum/viewforum.php?f=1001", "http://tfile.co/forum/viewtopic.php?t=77001",
                "http://tfile.co/pic/77001-1.png;", "77001", "1.45 GB",
                "Отель «Гранд Будапешт» / The Grand Budapest Hotel (2014)", "[BDRip]", "[1.45 GB]"},
            {"mediastore.in.ua", "Фильмы", "http://mediastore.in.ua/torrents/films/", "http://mediastore.in.ua/torrents/films/501.html",
                "http://mediastore.in.ua/pic/501-1.png;", "http://mediastore.in.ua/files/501.torrent", "",
                "Звёздные войны ", "[ Star Wars (1977)", ""},
        };
        for (String[] c : cases) {
            // Rows from earlier trackers remain in the database, but the list shows only the
            // tracker just chosen, so its topic is at position 0.
            chooseWithTopics(c[0], c[1], c[2]);
            MainActivity activity = Device.launch();
            // The stored size is empty for rutracker.org and mediastore.in.ua; for rutracker.org
            // the shown size "[2.18 GB]" still appears, taken from the title.
            assertArrayEquals(c[0], Arrays.copyOfRange(c, 4, 7), Arrays.copyOfRange(db.selectTempList_url(c[3])[0], 5, 8));
            View item = item(activity, 0);
            assertArrayEquals(c[0], Arrays.copyOfRange(c, 7, 10),
                    new String[]{text(item, R.id.razdelName), text(item, R.id.razdelDesc), text(item, R.id.razdelSize)});
            // A drawable in the first screenshot view shows that the first picture url was loaded.
            assertNotNull(((ImageView) item.findViewById(R.id.screenshot0)).getDrawable());
        }
    }

    /**
     * Identifies the star by the drawable resource its background was created from, so the test
     * can tell ic_favorite from ic_favorite_true.
     */
    private static int star(View item) {
        return shadowOf(item.findViewById(R.id.iconfavorite).getBackground()).getCreatedFromResId();
    }

    @Test
    public void theStarShowsAFavouriteAndATapTogglesIt() throws Exception {
        chooseWithTopics("rutracker.org", "Зарубежное кино", RT + "7");
        chooseWithTopics("rutracker.org", "Наше кино", RT + "22");
        // Topic 4802 is already a favourite, so the second row starts with the filled star, while
        // Interstellar, at row 0, starts empty.
        db.insertFavorites("http://rutracker.org/forum/viewtopic.php?t=4802", "Левиафан", "", "", "4802");
        MainActivity activity = Device.launch();
        assertEquals(R.drawable.ic_favorite, star(item(activity, 0)));
        assertEquals(R.drawable.ic_favorite_true, star(item(activity, 1)));

        // The first tap adds Interstellar, storing torrent id 4801, and the second tap removes it;
        // each tap changes the star and shows its own toast.
        item(activity, 0).findViewById(R.id.iconfavorite).performClick();
        assertEquals(R.drawable.ic_favorite_true, star(item(activity, 0)));
        assertEquals(app.getString(R.string.toast_action_addfavorite), toast());
        assertEquals("4801", db.selectFavorites_url(INTERSTELLAR)[0][5]);

        item(activity, 0).findViewById(R.id.iconfavorite).performClick();
        assertEquals(R.drawable.ic_favorite, star(item(activity, 0)));
        assertEquals(app.getString(R.string.toast_action_delfavorite), toast());
        assertNull(db.selectFavorites_url(INTERSTELLAR)[0][0]);
    }

    @Test
    public void downloadSavesTheTrackersFileInTheSectionsFolder() throws Exception {
        set("prefUserName", "demo.user");
        set("prefUserPass", "demo-pass");
        set("prefOpenToast", true);
        chooseWithTopics("rutracker.org", "Зарубежное кино", RT + "7");
        MainActivity activity = Device.launch();
        File saved = new File(Device.torrentPath() + "Зарубежное кино/4801.torrent");
        byte[] torrent = trackers.torrentFile("rutracker.org", "4801");

        // The all-sections list and the section's own list must both save into the section's
        // folder; the file is deleted after each pass so the next read checks a new write.
        for (String list : new String[]{"Новые", "Зарубежное кино"}) {
            Device.choose(activity, list);
            item(activity, 0).findViewById(R.id.icondownload).performClick();
            Device.settle();
            assertArrayEquals(list, torrent, Files.readAllBytes(saved.toPath()));
            assertEquals(app.getString(R.string.true_download_torrentfile) + "\n" + Device.torrentPath() + "Зарубежное кино/4801.torrent", toast());
            saved.delete();
        }
    }

    @Test
    public void downloadWithAWrongPasswordSaysTheFileFailed() throws Exception {
        set("prefUserName", "demo.user");
        set("prefUserPass", "wrong");
        chooseWithTopics("rutracker.org", "Зарубежное кино", RT + "7");
        MainActivity activity = Device.launch();
        item(activity, 0).findViewById(R.id.icondownload).performClick();
        Device.settle();
        assertEquals(app.getString(R.string.toast_error_downloadtorrentfile), toast());
        // A failed login must leave no torrent file behind.
        assertFalse(new File(Device.torrentPath() + "Зарубежное кино/4801.torrent").exists());
    }

    @Test
    public void eachTrackersDownloadGoesIntoTorrentPathWithoutFolders() throws Exception {
        String[][] cases = {
            {"nnmclub.to", "Зарубежные фильмы", "http://nnmclub.to/forum/viewforum.php?f=218", "9101", "9101.torrent"},
            {"tfile.me", "Зарубежные фильмы", "http://tfile.co/forum/viewforum.php?f=1001", "77001", "77001.torrent"},
            {"mediastore.in.ua", "Фильмы", "http://mediastore.in.ua/torrents/films/", "501", "501.torrent"},
        };
        set("prefUserName_nnmclub", "demouser");
        set("prefUserPass_nnmclub", "nnm-pass");
        set("prefSaveFolders", false);
        for (String[] c : cases) {
            chooseWithTopics(c[0], c[1], c[2]);
            MainActivity activity = Device.launch();
            item(activity, 0).findViewById(R.id.icondownload).performClick();
            Device.settle();
            assertEquals(c[0], app.getString(R.string.true_download_torrentfile), toast());
            byte[] expected = trackers.torrentFile(c[0], c[3]);
            assertArrayEquals(c[0], expected, Files.readAllBytes(new File(Device.torrentPath() + c[4]).toPath()));
        }
    }

    @Test
    public void aRemovedTfileTopicIsSkippedByTheRefreshAndItsDownloadFails() throws Exception {
        String section = "http://tfile.co/forum/viewforum.php?f=1001";
        // Stored before the section is chosen, this topic comes first in the list, and its
        // download fails, while topic 77001 at position 1 is refreshed and downloads.
        db.insertTempList(section, "http://tfile.co/forum/viewtopic.php?t=77099", "Архив / Archive (2014) [DVDRip]", "", "", "", "");
        chooseWithTopics("tfile.me", "Зарубежные фильмы", section);
        MainActivity activity = Device.launch();
        assertEquals("77001", db.selectTempList_url("http://tfile.co/forum/viewtopic.php?t=77001")[0][6]);

        item(activity, 1).findViewById(R.id.icondownload).performClick();
        Device.settle();
        assertEquals(app.getString(R.string.true_download_torrentfile), toast());
        item(activity, 0).findViewById(R.id.icondownload).performClick();
        Device.settle();
        assertEquals(app.getString(R.string.toast_error_downloadtorrentfile), toast());
    }

    @Test
    public void passwordsAndRutrackersSessionNeverGoOverPlainHttp() throws Exception {
        set("prefUserName", "demo.user");
        set("prefUserPass", "demo-pass");
        set("prefUserName_nnmclub", "demouser");
        set("prefUserPass_nnmclub", "nnm-pass");
        chooseWithTopics("rutracker.org", "Зарубежное кино", RT + "7");
        MainActivity activity = Device.launch();
        // Opening the section picker runs the rutracker.org login before the download, so that
        // login's requests are checked too.
        Device.choose(activity, "Разделы");
        Device.choose(activity, "Новые");
        item(activity, 0).findViewById(R.id.icondownload).performClick();
        Device.settle();
        assertEquals(app.getString(R.string.true_download_torrentfile), toast());
        chooseWithTopics("nnmclub.to", "Зарубежные фильмы", "http://nnmclub.to/forum/viewforum.php?f=218");
        activity = Device.launch();
        item(activity, 0).findViewById(R.id.icondownload).performClick();
        Device.settle();
        assertEquals(app.getString(R.string.true_download_torrentfile), toast());

        for (String request : trackers.plainRequests()) {
            // && binds tighter than ||, so a plain request fails the test if it contains
            // "password" anywhere, or if it contains both "rutracker.org" and "session=".
            assertFalse(request, request.contains("password") || request.contains("rutracker.org") && request.contains("session="));
        }
    }

    @Test
    public void downloadWithoutWritableStorageSaysSo() throws Exception {
        set("prefUserName", "demo.user");
        set("prefUserPass", "demo-pass");
        chooseWithTopics("rutracker.org", "Зарубежное кино", RT + "7");
        MainActivity activity = Device.launch();
        // Storage becomes read-only only after the launch, so the list still loads, and the
        // download must report toast_error_sd without creating the section folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        item(activity, 0).findViewById(R.id.icondownload).performClick();
        Device.settle();
        assertEquals(app.getString(R.string.toast_error_sd), toast());
        assertFalse(new File(Device.torrentPath() + "Зарубежное кино").exists());
    }
}
