// Host glue for Robolectric, the app's host here (not app code): an online device with mounted
// external storage, the app's download folder inside that storage, the options menu as the user
// opens it, and a wait for the app's background work.
package com.pelvitro.rutrackerrss;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

public final class Device {
    private Device() {
    }

    /** Where the device keeps the app's downloads: /sdcard/TrackerRSS/ on the emulated storage. */
    public static String torrentPath() {
        return new File(Environment.getExternalStorageDirectory(), "TrackerRSS") + "/";
    }

    public static void goOnline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Starts MainActivity and waits until its first screen has loaded. */
    public static MainActivity launch() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        controller.get().getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentPreAttached(FragmentManager fm, Fragment f, Context context) {
                if (f instanceof FragmentTempList) {
                    ((FragmentTempList) f).TORRENT_PATH = torrentPath();
                } else if (f instanceof FragmentFavoriteList) {
                    ((FragmentFavoriteList) f).TORRENT_PATH = torrentPath();
                }
            }
        }, false);
        controller.setup();
        settle();
        return controller.get();
    }

    /** The options menu as the user opens it. */
    public static Menu menu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Opens the options menu, picks the item with this title and waits until its screen has loaded. */
    public static void choose(Activity activity, String title) throws InterruptedException {
        pick(activity, title);
        settle();
    }

    /** Opens the options menu and picks the item with this title; its screen's loading goes on. */
    public static void pick(Activity activity, String title) {
        Menu menu = menu(activity);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(String.valueOf(item.getTitle()))) {
                activity.onOptionsItemSelected(item);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new IllegalArgumentException("no menu item " + title);
    }

    /** Runs the main looper until the app's progress dialog has closed. */
    public static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (busy() && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean busy() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }
}
