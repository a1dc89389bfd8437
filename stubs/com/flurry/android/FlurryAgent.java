// Stand-in for Flurry Analytics' FlurryAgent: logs its events, sessions and start-up key.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
    private static final String TAG = "AnalyticsAgent";
    private static String apiKey;

    /**
     * Only logs here; Flurry itself reports events to its service.
     */
    public static void logEvent(String event) {
        Log.i(TAG, "event " + event);
    }

    public static void onStartSession(Context context) {
        Log.i(TAG, "session start");
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session end");
    }

    public static class Builder {
        public void build(Context context, String key) {
            if (!key.equals(apiKey)) {
                apiKey = key;
                Log.i(TAG, "init " + key);
            }
        }
    }
}
