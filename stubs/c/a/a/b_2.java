// Stand-in for an analytics agent: logs its events, sessions and start-up key.
package c.a.a;

import android.content.Context;
import android.util.Log;

public class b_2 {
    private static final String TAG = "AnalyticsAgent";
    private static String apiKey;

    public static void h(String event) {
        Log.i(TAG, "event " + event);
    }

    public static void j(Context context) {
        Log.i(TAG, "session start");
    }

    public static void i(Context context) {
        Log.i(TAG, "session end");
    }

    public static class c_2 {
        public void a(Context context, String key) {
            if (!key.equals(apiKey)) {
                apiKey = key;
                Log.i(TAG, "init " + key);
            }
        }
    }
}
