/*
 * Static helpers that write to the Android log under one fixed tag, at the info, warning, error
 * and debug levels.
 */
package logging;

import android.util.Log;

public final class Log2 {
    private static final String TAG = "MapEngine";

    private Log2() {
    }

    public static void log(String message) {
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
