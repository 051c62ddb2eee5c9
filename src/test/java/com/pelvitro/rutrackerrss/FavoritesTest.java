/*
 * Tests the favourites screen against rows seeded straight into MyDB. Opening the screen refreshes
 * each favourite from its topic page, filling in the picture list and torrent id. Updated
 * favourites are listed first and highlighted, tapping the star removes a favourite, and a
 * download saves into a folder named after the favourites title.
 */
package com.pelvitro.rutrackerrss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class FavoritesTest extends AppTest {
    private static final String INTERSTELLAR = "http://rutracker.org/forum/viewtopic.php?t=4801";
    private static final String LEVIATHAN = "http://rutracker.org/forum/viewtopic.php?t=4802";

    /**
     * The tests read the row colour from a ColorDrawable background, so the list must set a plain
     * colour as each row's background.
     */
    private static int background(View item) {
        return ((ColorDrawable) item.getBackground()).getColor();
    }

    @Test
    public void favouritesAreRefreshedUpdatedOnesComeFirstHighlightedAndToggle() throws Exception {
        db.insertFavorites(INTERSTELLAR, "Интерстеллар / Interstellar [2014, фантастика, BDRip] [2.18 GB]", "", "", "");
        db.insertFavorites(LEVIATHAN, "Левиафан [2014, драма, WEB-DL] [1.46 GB]", "", "", "");
        // This flag puts Leviathan at position 0 with the highlight colour, even though it was
        // inserted second.
        db.updateFavorite_upd(LEVIATHAN);
        MainActivity activity = Device.launch();
        Device.choose(activity, "Избранное");

        assertEquals(app.getString(R.string.app_favorites), activity.getActionBar().getTitle());
        // Pictures are stored as one string with a ";" after each url, and column 5 holds the
        // torrent id taken from the page.
        assertEquals("http://rutracker.org/pic/4801-1.png;http://rutracker.org/pic/4801-2.png;", db.selectFavorites_url(INTERSTELLAR)[0][4]);
        assertEquals("4801", db.selectFavorites_url(INTERSTELLAR)[0][5]);
        // The stored title is split on screen: the name is the part before the first bracket and
        // the description is the first bracket group, so "[1.46 GB]" is not part of the
        // description.
        assertEquals("Левиафан", text(item(activity, 0), R.id.razdelName));
        assertEquals("[2014, драма, WEB-DL]", text(item(activity, 0), R.id.razdelDesc));
        assertEquals(app.getColor(R.color.color_templist_item_background), background(item(activity, 0)));
        assertEquals(app.getColor(R.color.color_transparent), background(item(activity, 1)));

        item(activity, 1).findViewById(R.id.iconfavorite).performClick();
        // A lookup that finds no row still returns one row whose fields are null, which is why the
        // test checks [0][0] and not the length.
        assertNull(db.selectFavorites_url(INTERSTELLAR)[0][0]);
        assertEquals(app.getString(R.string.toast_action_delfavorite), toast());
    }

    @Test
    public void aRemovedNnmclubFavouriteStillLeavesTheListShown() throws Exception {
        set("prefSeltracker", "nnmclub.to");
        // Per the test's name, this first row is a removed topic; the check is that its refresh
        // does not stop the second row from being listed.
        db.insertFavorites("http://nnmclub.to/forum/viewtopic.php?t=9199", "Удалённая раздача [DVDRip]", "", "", "");
        db.insertFavorites("http://nnmclub.to/forum/viewtopic.php?t=9101", "Гравитация / Gravity (2013) [BDRip 720p]", "", "", "");
        MainActivity activity = Device.launch();
        Device.choose(activity, "Избранное");
        assertEquals(2, items(activity).size());
    }

    @Test
    public void downloadSavesIntoTheFavouritesFolder() throws Exception {
        set("prefUserName", "demo.user");
        set("prefUserPass", "demo-pass");
        db.insertFavorites(INTERSTELLAR, "Интерстеллар / Interstellar [2014, фантастика, BDRip] [2.18 GB]", "", "", "");
        MainActivity activity = Device.launch();
        Device.choose(activity, "Избранное");
        item(activity, 0).findViewById(R.id.icondownload).performClick();
        Device.settle();

        assertEquals(app.getString(R.string.true_download_torrentfile), toast());
        // The folder is the favourites title under the torrent path, and the file is named by the
        // torrent id, 4801.
        File saved = new File(Device.torrentPath() + app.getString(R.string.app_favorites) + "/4801.torrent");
        assertArrayEquals(trackers.torrentFile("rutracker.org", "4801"), Files.readAllBytes(saved.toPath()));
    }
}
