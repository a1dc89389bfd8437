// Stand-in for Google Analytics' Tracker: logs each hit it is sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * Only logs the hit; the library dispatches it to Google Analytics.
     */
    public void send(Map<String, String> hit) {
        Log.i("GoogleAnalytics", trackingId + " " + hit);
    }
}
