package tools.log;

import android.util.Log;

/**
 * Replacement for the logging library: static calls over android.util.Log under one tag.
 */
public class Logger {
    private static final String TAG = "CallMaster";

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
