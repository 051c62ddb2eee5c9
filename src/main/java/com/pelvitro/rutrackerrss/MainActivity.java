/*
 * Hosts one fragment at a time in content_frame and switches between them from an options menu
 * that is rebuilt each time it opens. The menu holds the fixed entries plus one entry for each
 * section MyDB stores for the tracker in "prefSeltracker", which defaults to rutracker.org.
 * Picking a section or the new-topics entry opens FragmentTempList for that section's url, or for
 * all sections. The other entries open the favourites list, the section picker or
 * SettingsActivity.
 */
package com.pelvitro.rutrackerrss;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

public class MainActivity extends Activity {
    private static final int MENU_NEW = 1;
    private static final int MENU_FAVORITES = 2;
    private static final int MENU_SECTIONS = 3;
    private static final int MENU_SETTINGS = 4;
    /**
     * Section items get ids from 100 up, so the fixed ids 1 to 4 must stay below 100. For example,
     * the third section, at index 2, gets id 102 and maps back to sections[2].
     */
    private static final int MENU_SECTION_FIRST = 100;

    // Разделы выбранного трекера, как их показывает меню: [i][5] имя, [i][6] адрес
    private String[][] sections = new String[0][];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // When the activity is recreated, the fragment manager restores the fragment that was
        // shown, so the default list is added only on a first start.
        if (savedInstanceState == null) {
            openTempList("true");
        }
    }

    // FragmentTempList reads BASE_URL and ALL_LIST under the key that BASE_URL holds now, so the
    // one value goes under that key: "true" for all sections, else the section's url.
    private void openTempList(String baseUrl) {
        Bundle args = new Bundle();
        args.putString(FragmentTempList.BASE_URL, baseUrl);
        Fragment fragment = new FragmentTempList();
        fragment.setArguments(args);
        show(fragment);
    }

    private void show(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    // Read each time the menu opens, so a section just ticked shows
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        menu.add(Menu.NONE, MENU_NEW, Menu.NONE, R.string.draver_new);
        String seltracker = PreferenceManager.getDefaultSharedPreferences(this).getString("prefSeltracker", "rutracker.org");
        // onOptionsItemSelected indexes this same array, so each menu id and its row stay aligned
        // until the menu is rebuilt.
        sections = new MyDB(this).selectRazdelAll(seltracker);
        for (int i = 0; i < sections.length; i++) {
            menu.add(Menu.NONE, MENU_SECTION_FIRST + i, Menu.NONE, sections[i][5]);
        }
        menu.add(Menu.NONE, MENU_FAVORITES, Menu.NONE, R.string.app_favorites);
        menu.add(Menu.NONE, MENU_SECTIONS, Menu.NONE, R.string.menu_sections);
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.menu_settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == MENU_NEW) {
            openTempList("true");
        } else if (id == MENU_FAVORITES) {
            show(new FragmentFavoriteList());
        } else if (id == MENU_SECTIONS) {
            show(new FragmentTorrentList());
        } else if (id == MENU_SETTINGS) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id >= MENU_SECTION_FIRST) {
            openTempList(sections[id - MENU_SECTION_FIRST][6]);
        } else {
            // Any other id, one that none of the branches above matches, goes to the platform's
            // default handling.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
