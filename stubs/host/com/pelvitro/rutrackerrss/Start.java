// The app's start under Robolectric, its host here (not app code). It starts the tracker
// stand-in, launches MainActivity on an online device with mounted storage, lets the loading
// finish and prints what the screen shows. -Dactions lists what the user then does, comma-separated,
// each followed by the screen:
//   set:KEY=VALUE   a setting, stored as the settings screen stores it
//   menu:TITLE      an item of the options menu
//   click:TEXT[#N]  the N-th view (from 1) that shows TEXT
//   seed            stores the stand-in's topics of the chosen sections as new topics through
//                   MyDB.insertTempList, as the app's new-topic check does
package com.pelvitro.rutrackerrss;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvitro.rutrackerrss.stubs.TrackerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private Toast lastToast;

    @Test
    public void start() throws Exception {
        try (TrackerStandIn trackers = TrackerStandIn.start()) {
            Device.goOnline();
            MainActivity activity = Device.launch();
            print("start", activity);
            String actions = System.getProperty("actions", "");
            for (String action : actions.isEmpty() ? new String[0] : actions.split(",")) {
                String[] a = action.split(":", 2);
                switch (a[0]) {
                    case "set":
                        set(activity, a[1].split("=", 2));
                        break;
                    case "menu":
                        Device.choose(activity, a[1]);
                        break;
                    case "click":
                        String[] target = a[1].split("#");
                        List<View> views = new ArrayList<>();
                        find(activity.findViewById(android.R.id.content), target[0], views);
                        int n = target.length > 1 ? Integer.parseInt(target[1]) : 1;
                        if (views.size() < n) {
                            throw new IllegalArgumentException("the screen shows " + views.size() + " × " + target[0]);
                        }
                        views.get(n - 1).performClick();
                        break;
                    case "seed":
                        seed(activity, trackers);
                        break;
                    default:
                        throw new IllegalArgumentException(action);
                }
                Device.settle();
                print(action, activity);
            }
        }
    }

    private static void set(Activity activity, String[] keyValue) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        // Only the exact texts true and false are stored as booleans, and every other value as a
        // string; an EditTextPreference whose text is true would therefore be stored as a boolean
        // here, unlike Android's settings screen, which always stores an EditTextPreference's text
        // as a string.
        if (keyValue[1].equals("true") || keyValue[1].equals("false")) {
            editor.putBoolean(keyValue[0], Boolean.parseBoolean(keyValue[1]));
        } else {
            editor.putString(keyValue[0], keyValue[1]);
        }
        editor.commit();
    }

    private static void seed(Activity activity, TrackerStandIn trackers) {
        String seltracker = PreferenceManager.getDefaultSharedPreferences(activity).getString("prefSeltracker", "rutracker.org");
        MyDB db = new MyDB(activity);
        for (String[] topic : trackers.topics(seltracker)) {
            if (db.selectRazdel_url(topic[0])[0][0] != null) {
                db.insertTempList(topic[0], topic[1], topic[2], "", "", "", "");
            }
        }
    }

    private static void find(View view, String text, List<View> found) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    private void print(String action, Activity activity) {
        StringBuilder out = new StringBuilder("=== ").append(action).append(" — ").append(activity.getActionBar().getTitle()).append('\n');
        describe(activity.findViewById(android.R.id.content), out);
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
            lastToast = toast;
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            out.append("opens ").append(started.getComponent().getShortClassName());
            if (started.getComponent().getClassName().equals(TorrentInfo.class.getName())) {
                Activity info = Robolectric.buildActivity(TorrentInfo.class, started).setup().get();
                WebView page = (WebView) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
                out.append(", which loads ").append(shadowOf(page).getLastLoadedUrl());
            }
            out.append('\n');
        }
        System.out.print(out);
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == R.id.item && view.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) view.getBackground()).getColor() == view.getResources().getColor(R.color.color_templist_item_background)) {
            out.append("  (обновлено)\n");
        }
        if (view instanceof CheckBox) {
            out.append(((CheckBox) view).isChecked() ? "  [x] " : "  [ ] ").append(((CheckBox) view).getText()).append('\n');
        } else if (view.getId() == R.id.iconfavorite) {
            boolean favourite = shadowOf(view.getBackground()).getCreatedFromResId() == R.drawable.ic_favorite_true;
            out.append("  (").append(((TextView) view).getText()).append(favourite ? " ★" : " ☆").append(")\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            out.append("  [картинка]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
