/*
 * Base for the Robolectric screen tests. Before each test it starts the tracker fixture, puts
 * Device online and opens MyDB on the application context; after each test it closes the fixture.
 * Subclasses seed preferences and database rows through set and chooseWithTopics, launch
 * MainActivity through Device, and then read the screen by walking the view tree from the content
 * root. The walk returns views in depth-first, parent-first order, which views, texts, checkBox
 * and items all rely on.
 */
package com.pelvitro.rutrackerrss;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelvitro.rutrackerrss.stubs.TrackerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The app on an online device, with the tracker stand-in running. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Opened in startDevice and closed in stopTrackers, so each test gets its own run of the
     * fixture.
     */
    protected TrackerStandIn trackers;
    protected Context app;
    /**
     * Built on the same application context the activity uses, so rows seeded here are the ones
     * the screens read.
     */
    protected MyDB db;

    @Before
    public void startDevice() throws Exception {
        trackers = TrackerStandIn.start();
        Device.goOnline();
        app = RuntimeEnvironment.getApplication();
        db = new MyDB(app);
    }

    @After
    public void stopTrackers() throws Exception {
        trackers.close();
    }

    /**
     * Only Boolean and String values are expected: anything that is not a Boolean is cast to
     * String and throws otherwise. commit writes synchronously, so the value is in place before
     * the next step launches a screen.
     */
    protected void set(String key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.commit();
    }

    /** Stores a tracker's stand-in topics of this section as new topics, and the section as chosen. */
    protected void chooseWithTopics(String seltracker, String sectionName, String sectionUrl) {
        set("prefSeltracker", seltracker);
        // The section row is stored before its topics; each fixture topic row is [section url,
        // topic url, title], and only rows whose first field equals sectionUrl are copied.
        db.insertRazdel(0, 0, sectionName, sectionUrl);
        for (String[] topic : trackers.topics(seltracker)) {
            if (topic[0].equals(sectionUrl)) {
                // The four trailing fields start empty; NewListTest checks that a launch fills
                // them from the topic pages.
                db.insertTempList(topic[0], topic[1], topic[2], "", "", "", "");
            }
        }
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The views of this type on the screen, in the order shown. */
    protected static <T extends View> List<T> views(Activity activity, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(activity.findViewById(android.R.id.content), type, out);
        return out;
    }

    /**
     * A view can both match the type and be a group, so it is added first and then its children
     * are walked, which keeps a parent ahead of its children.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }

    protected static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        for (TextView view : views(activity, TextView.class)) {
            // CheckBox extends TextView, so check boxes appear here too, with a four-character
            // "[x] " or "[ ] " prefix that SectionsTest strips with substring(4).
            out.add((view instanceof CheckBox ? (((CheckBox) view).isChecked() ? "[x] " : "[ ] ") : "") + view.getText());
        }
        return out;
    }

    protected static CheckBox checkBox(Activity activity, String text) {
        for (CheckBox box : views(activity, CheckBox.class)) {
            if (box.getText().toString().equals(text)) {
                return box;
            }
        }
        // The failure message lists every text on the screen, which shows what was shown instead
        // of the expected box.
        throw new AssertionError("no check box " + text + " in " + texts(activity));
    }

    /** The list items, as fragment_temp_list_item shows them. */
    protected static List<View> items(Activity activity) {
        List<View> items = new ArrayList<>();
        // Asking for View.class returns every view, which is then filtered down to those with the
        // item id from the list row layout.
        for (View view : views(activity, View.class)) {
            if (view.getId() == R.id.item) {
                items.add(view);
            }
        }
        return items;
    }

    protected static View item(Activity activity, int position) {
        // Positions follow screen order; asking past the end throws IndexOutOfBoundsException.
        return items(activity).get(position);
    }

    protected static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }
}
