package common.debug;

import android.util.Log;

/**
 * Small helpers for building and logging debug messages.
 */
public class DebugLog {
    public static final String TAG = "Reader";

    /** Starts a message that the caller appends to. */
    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    /** Logs the message followed by the value at debug level. */
    public static void log(String message, Object value) {
        Log.d(TAG, message + value);
    }

    /** Joins two parts of a URL or message, e.g. "http://h" and "/register/". */
    public static String concat(String first, String second) {
        return first + second;
    }
}
