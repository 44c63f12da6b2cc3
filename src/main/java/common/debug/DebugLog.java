package common.debug;

import android.util.Log;

/**
 * Logs debug messages.
 */
public class DebugLog {
    public static final String TAG = "Reader";

    /** Logs the message followed by the value at debug level. */
    public static void log(String message, Object value) {
        Log.d(TAG, message + value);
    }
}
