/*
 * Writes info and warning messages to the Android log under one fixed tag, so all of this output
 * can be filtered together.
 */
package impressions.core.log;

import android.util.Log;

public class AppLogger {
    private static final String TAG = "Impressions";

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }
}
