/*
 * Wraps android.util.Log under one tag. A static debugMode flag gates debug, info and log, while
 * warning, error and exception always write. log is an alias for debug, and exception for error.
 */
package mobi.oneway.sdk.common.util;

import android.util.Log;

/**
 * The SDK's log; debug and info lines are written only in debug mode.
 */
public class Logger {

    private static final String TAG = "OnewaySdk";

    private static boolean debugMode = false;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void debug(Object message) {
        // String.valueOf turns null into "null", so any object, null included, may be passed.
        debug(String.valueOf(message), null);
    }

    public static void debug(String message, Throwable tr) {
        if (debugMode) {
            Log.d(TAG, message, tr);
        }
    }

    public static void info(String message) {
        if (debugMode) {
            Log.i(TAG, message);
        }
    }

    public static void log(String message) {
        debug(message);
    }

    public static void warning(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        error(message, null);
    }

    public static void error(String message, Throwable tr) {
        Log.e(TAG, message, tr);
    }

    public static void exception(String message, Throwable tr) {
        error(message, tr);
    }
}
