// Stand-in for the analytics service's tracker, which is not rebuilt here: the fragments report
// their starts and stops to it, and it sends nothing anywhere.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {
    private static final EasyTracker INSTANCE = new EasyTracker();

    public static EasyTracker getInstance(Context context) {
        return INSTANCE;
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}
