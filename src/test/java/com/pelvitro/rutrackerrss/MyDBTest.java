/*
 * Calls MyDB directly on Robolectric's SQLite, with no screen involved. The tests cover the
 * section, parameter, new-topic and favourite tables, including how rows from several trackers are
 * kept apart by tracker key, and a version upgrade. Each lookup by url returns a two-dimensional
 * array, and a miss shows up as a single row of nulls.
 */
package com.pelvitro.rutrackerrss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MyDBTest {
    private static final String RT = "http://rutracker.org/forum/viewforum.php?f=";
    private static final String TOPIC = "http://rutracker.org/forum/viewtopic.php?t=";
    private final MyDB db = new MyDB(RuntimeEnvironment.getApplication());

    @Test
    public void changeRazdelTogglesAndSelectionKeepsTheTrackersSections() {
        // changeRazdel toggles: the first call for a url inserts the row, and a second call for
        // the same url, made further down, deletes it.
        db.changeRazdel(0, 1, "Наше кино", RT + "22");
        db.changeRazdel(0, 0, "Зарубежное кино", RT + "7");
        // This nnmclub.to section must not be counted or listed for rutracker.org.
        db.changeRazdel(1, 0, "Рок", "http://nnmclub.to/forum/viewforum.php?f=640");
        assertEquals("Наше кино", db.selectRazdel_url(RT + "22")[0][2]);

        assertEquals(2, db.getRazdelCount("rutracker.org"));
        String[][] sections = db.selectRazdelAll("rutracker.org");
        // selectRazdelAll uses a different column layout from selectRazdel_url: name at [5] and
        // url at [6], against name at [2]. "Зарубежное кино" comes first although it was stored
        // second.
        assertEquals("Зарубежное кино", sections[0][5]);
        assertEquals(RT + "7", sections[0][6]);
        assertEquals("Наше кино", sections[1][5]);

        db.changeRazdel(0, 1, "Наше кино", RT + "22");
        assertNull(db.selectRazdel_url(RT + "22")[0][0]);
        assertEquals(1, db.getRazdelCount("rutracker.org"));
        assertEquals(1, db.getRazdelCount("nnmclub.to"));
    }

    @Test
    public void paramsStartAtTheMonthAndUpdateOrInsert() {
        // The four seeded trackers start at midnight on the first day of the current month, while
        // a tracker without a row, here rutor.org, reads as "".
        String monthStart = new SimpleDateFormat("yyyy-MM-01 00:00:00").format(new Date());
        for (String tracker : new String[]{"rutracker.org", "tfile.me", "nnmclub.to", "mediastore.in.ua"}) {
            assertEquals(monthStart, db.selectParam(tracker));
        }
        assertEquals("", db.selectParam("rutor.org"));

        // updateParam inserts when the tracker has no row (rutor.org) and overwrites when it has
        // one (rutracker.org).
        db.updateParam("rutor.org", "2014-11-01 00:00:00");
        db.updateParam("rutracker.org", "2014-12-01 00:00:00");
        assertEquals("2014-11-01 00:00:00", db.selectParam("rutor.org"));
        assertEquals("2014-12-01 00:00:00", db.selectParam("rutracker.org"));

        // updateAllParam sets every tracker's row at once, as the nnmclub.to read shows.
        db.updateAllParam("2015-01-01 00:00:00");
        assertEquals("2015-01-01 00:00:00", db.selectParam("nnmclub.to"));
    }

    @Test
    public void tempListStoresEachUrlOnceGroupsByNameAndClears() {
        db.insertTempList(RT + "7", TOPIC + "1", "Фильм [2014]", "", "", "", "");
        // A second insert for an existing topic url adds nothing, and the first title stays.
        db.insertTempList(RT + "7", TOPIC + "1", "Другое имя", "", "", "", "");
        db.insertTempList(RT + "7", TOPIC + "2", "Фильм [2014]", "", "", "", "");
        db.insertTempList(RT + "7", TOPIC + "3", "", "", "", "", "");
        db.insertTempList(RT + "22", TOPIC + "4", "Сериал [2014]", "", "", "", "");
        db.insertTempList("http://nnmclub.to/forum/viewforum.php?f=218", "http://nnmclub.to/forum/viewtopic.php?t=5", "Гравитация", "", "", "", "");

        assertEquals("Фильм [2014]", db.selectTempList_url(TOPIC + "1")[0][3]);
        // Trace for f=7: topic 1 and topic 2 share a title and topic 3 has an empty one, and the
        // three rows count as 1.
        assertEquals(1, db.getTempListCountParentUrl(RT + "7"));
        assertEquals("Фильм [2014]", db.selectTempListParentUrl(RT + "7")[0][3]);
        // The 2 is the f=7 group plus the f=22 row; the nnmclub.to row is left out.
        assertEquals(2, db.getTempListAllCount("rutracker.org"));
        assertEquals(2, db.selectTempListAll("rutracker.org").length);

        // The last four arguments land in columns 4 to 7 of the row, in the order given.
        db.updateTempList(TOPIC + "4", "", "http://rutracker.org/pic/1.png;", "4", "1.4 GB");
        assertArrayEquals(new String[]{"", "http://rutracker.org/pic/1.png;", "4", "1.4 GB"},
                Arrays.copyOfRange(db.selectTempList_url(TOPIC + "4")[0], 4, 8));

        // clearTempList removes by section url, so only the f=22 row is left for rutracker.org.
        db.clearTempList(RT + "7");
        assertNull(db.selectTempList_url(TOPIC + "2")[0][0]);
        assertEquals(1, db.getTempListAllCount("rutracker.org"));
        // Clearing by tracker leaves the other trackers' rows, hence the single nnmclub.to row.
        db.clearAllTempList("rutracker.org");
        assertEquals(0, db.getTempListAllCount("rutracker.org"));
        assertEquals(1, db.getTempListAllCount("nnmclub.to"));
    }

    @Test
    public void favoritesToggleAndUpdatedOnesComeFirst() {
        // changeFavorites toggles and reports the action as "ins" or "del"; a new favourite's flag
        // in column 6 starts as "false".
        assertEquals("ins", db.changeFavorites(TOPIC + "1", "Первый", "", "", "1"));
        assertEquals("ins", db.changeFavorites(TOPIC + "2", "Второй", "", "", "2"));
        assertEquals("false", db.selectFavorites_url(TOPIC + "1")[0][6]);

        // The flag becomes "true" and the row is listed first, even though it was added second.
        db.updateFavorite_upd(TOPIC + "2");
        String[][] favorites = db.selectFavoriteAll("rutracker.org");
        assertEquals(2, db.getFavoriteCount("rutracker.org"));
        assertEquals("Второй", favorites[0][2]);
        assertEquals("true", favorites[0][6]);

        // The fourth argument is stored as the torrent id in column 5.
        db.updateFavoriteList(TOPIC + "1", "", "http://rutracker.org/pic/1.png;", "11");
        assertEquals("11", db.selectFavorites_url(TOPIC + "1")[0][5]);

        // clearAllFavorite resets the flags without deleting rows: topic 1 still exists, so the
        // next toggle deletes it and leaves a count of 1.
        db.clearAllFavorite("rutracker.org");
        assertEquals("false", db.selectFavorites_url(TOPIC + "2")[0][6]);
        assertEquals("del", db.changeFavorites(TOPIC + "1", "Первый", "", "", "1"));
        assertEquals(1, db.getFavoriteCount("rutracker.org"));
    }

    @Test
    public void tfileRowsAreFoundUnderItsTrackerKey() {
        // Rows stored under the tfile.co host are selected and cleared under the key "tfile.me".
        db.insertRazdel(0, 0, "Зарубежные фильмы", "http://tfile.co/forum/viewforum.php?f=1001");
        db.insertTempList("http://tfile.co/forum/viewforum.php?f=1001", "http://tfile.co/forum/viewtopic.php?t=77001", "Отель [BDRip]", "", "", "", "");
        db.insertFavorites("http://tfile.co/forum/viewtopic.php?t=77001", "Отель [BDRip]", "", "", "77001");

        assertEquals(1, db.selectRazdelAll("tfile.me").length);
        assertEquals(1, db.selectTempListAll("tfile.me").length);
        assertEquals(1, db.selectFavoriteAll("tfile.me").length);
        db.clearAllTempList("tfile.me");
        assertEquals(0, db.getTempListAllCount("tfile.me"));
    }

    @Test
    public void upgradeAddsTheParamsAgainAndCompletesWithTsize() {
        // Closing after lowering the version makes the next helper reopen the file and run its
        // upgrade from DB_VERS - 1.
        SQLiteDatabase old = db.getWritableDatabase();
        old.setVersion(MyDB.DB_VERS - 1);
        old.close();

        SQLiteDatabase upgraded = new MyDB(RuntimeEnvironment.getApplication()).getWritableDatabase();
        assertEquals(MyDB.DB_VERS, upgraded.getVersion());
        try (Cursor rows = upgraded.rawQuery("SELECT * FROM tblParams WHERE name = ?", new String[]{"rutracker.org"})) {
            // The upgrade inserts the parameter rows again, so rutracker.org ends up with two
            // rows.
            assertEquals(2, rows.getCount());
        }
        upgraded.close();
    }
}
