/*
 * Tests the section picker opened from the "Разделы" menu entry. For each tracker it shows
 * category headings as plain text and each section as a check box. Ticking a box stores the
 * section and unticking removes it, and stored sections show as ticked when the picker reopens. A
 * failed login shows a toast but still shows the index and lets sections be ticked; an unreachable
 * site shows an error toast and an empty screen.
 */
package com.pelvitro.rutrackerrss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

public class SectionsTest extends AppTest {
    private static final String RT = "http://rutracker.org/forum/viewforum.php?f=";

    @Test
    public void eachTrackersMapShowsItsCategoriesWithACheckBoxPerSection() throws Exception {
        // Each entry is a tracker key, the texts expected in screen order, and the url stored for
        // that tracker's last section; for rutor.org that url is an RSS address on alt.rutor.org.
        Object[][] trackers = {
            {"rutracker.org", Arrays.asList("Кино, Видео и ТВ", "[ ] Зарубежное кино", "[ ] Классика мирового кинематографа", "[ ] Наше кино",
                    "Сериалы", "[ ] Зарубежные сериалы", "[ ] Новинки и сериалы в стадии показа"), RT + "842"},
            {"nnmclub.to", Arrays.asList("Кино", "[ ] Зарубежные фильмы", "[ ] Зарубежные фильмы HD", "[ ] Отечественные фильмы",
                    "Музыка", "[ ] Рок"), "http://nnmclub.to/forum/viewforum.php?f=640"},
            {"tfile.me", Arrays.asList("Фильмы", "[ ] Зарубежные фильмы", "[ ] Фильмы 2014", "Игры", "[ ] Игры для PC"),
                    "http://tfile.co/forum/viewforum.php?f=2001"},
            {"rutor.org", Arrays.asList("Раздачи", "[ ] Зарубежные фильмы", "[ ] Наши фильмы", "[ ] Научно-популярные фильмы", "[ ] Сериалы",
                    "[ ] Телевизор", "[ ] Мультипликация", "[ ] Аниме", "[ ] Музыка"), "http://alt.rutor.org/rss.php?category=2"},
            {"mediastore.in.ua", Arrays.asList("Торренты", "[ ] Фильмы", "[ ] Фильмы HD", "[ ] Музыка"),
                    "http://mediastore.in.ua/torrents/music/"},
        };
        MainActivity activity = Device.launch();
        // One activity serves all five trackers, because each pass reopens the picker after
        // changing "prefSeltracker".
        for (Object[] tracker : trackers) {
            set("prefSeltracker", tracker[0]);
            set("prefUserName", "demo.user");
            set("prefUserPass", "demo-pass");
            Device.choose(activity, "Разделы");
            List<String> shown = texts(activity);
            assertEquals(tracker[1], shown);

            // Strips the four-character "[ ] " prefix to get the label of the last check box,
            // which is then ticked.
            String last = shown.get(shown.size() - 1).substring(4);
            checkBox(activity, last).performClick();
            assertEquals(last, db.selectRazdel_url((String) tracker[2])[0][2]);
        }
    }

    @Test
    public void tickingStoresUntickingRemovesAndStoredSectionsShowTicked() throws Exception {
        MainActivity activity = Device.launch();
        Device.choose(activity, "Разделы");
        checkBox(activity, "Классика мирового кинематографа").performClick();
        checkBox(activity, "Зарубежное кино").performClick();
        // Each label maps to a fixed url: 187 for the classics section and 7 for the foreign films
        // section.
        assertEquals("Классика мирового кинематографа", db.selectRazdel_url(RT + "187")[0][2]);
        assertEquals("Зарубежное кино", db.selectRazdel_url(RT + "7")[0][2]);

        checkBox(activity, "Зарубежное кино").performClick();
        assertNull(db.selectRazdel_url(RT + "7")[0][0]);

        // Reopening the picker reads the stored rows, so only the section still stored shows as
        // ticked.
        Device.choose(activity, "Разделы");
        assertTrue(checkBox(activity, "Классика мирового кинематографа").isChecked());
        assertTrue(!checkBox(activity, "Зарубежное кино").isChecked());
    }

    @Test
    public void aFailedLogInSaysSoAndShowsTheIndexAsAGuestSeesIt() throws Exception {
        set("prefUserPass", "wrong");
        MainActivity activity = Device.launch();
        Device.choose(activity, "Разделы");
        assertEquals(app.getString(R.string.toast_error_list_bcookies), toast());
        // The index shown after the failed login matches the one shown to a logged-in user in the
        // first test.
        assertEquals(Arrays.asList("Кино, Видео и ТВ", "[ ] Зарубежное кино", "[ ] Классика мирового кинематографа", "[ ] Наше кино",
                "Сериалы", "[ ] Зарубежные сериалы", "[ ] Новинки и сериалы в стадии показа"), texts(activity));
        checkBox(activity, "Классика мирового кинематографа").performClick();
        assertEquals("Классика мирового кинематографа", db.selectRazdel_url(RT + "187")[0][2]);
    }

    @Test
    public void aSiteThatGivesNothingShowsToastErrorList() throws Exception {
        MainActivity activity = Device.launch();
        set("prefSeltracker", "nnmclub.to");
        // new ServerSocket(0) takes a free port and the try block closes it, so nothing listens
        // there; using it as the HTTP proxy port makes the nnmclub.to requests fail.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        Device.choose(activity, "Разделы");
        assertEquals(app.getString(R.string.toast_error_list), toast());
        // After the failure the screen shows no text at all, neither headings nor check boxes.
        assertTrue(texts(activity).isEmpty());
    }
}
