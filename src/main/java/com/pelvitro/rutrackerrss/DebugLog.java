package com.pelvitro.rutrackerrss;

import android.content.Context;
import android.util.Log;

/**
 * The app's error record: each failure goes to the log under the class and method that met it,
 * with its stack trace.
 */
public class DebugLog {
    public static final String TAG = "DebugLog";

    public DebugLog(Context context, String className, String methodName, String stackTrace) {
        Log.e(TAG, className + "." + methodName + ": " + stackTrace);
    }
}
