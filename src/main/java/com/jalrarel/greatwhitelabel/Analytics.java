/*
 * Reports app events to Google Analytics, to Flurry and through logNarrative. Each output is used
 * only when its key is non-empty: AppConfig settings for the first two, and string resources for
 * logNarrative. The class is a lazily created singleton. getInstance must run while context is set
 * before any event method, because that is where the tracker is built and appName fixed. Every
 * event method re-checks the settings on each call.
 */
package com.jalrarel.greatwhitelabel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Analytics {
    @SuppressLint("StaticFieldLeak")
    private static Analytics instance = null;

    Context context;
    private Tracker tracker;
    private String appName;

    /**
     * While context is non-null, each call builds the Flurry agent when its key is set, but the
     * tracker is built only once. appName is the display name plus a device suffix picked from
     * ArticleCache.busy. For example, "News" on a phone gives "News Android Phone App", which is
     * used as both the category and the label of every hit.
     */
    public static Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }

        if (instance.context != null) {
            if (!AppConfig.getInstance().settings.get("google_analytics_id").equals("") && (instance.tracker == null)) {
                GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(instance.context);
                instance.tracker = googleAnalytics.newTracker(AppConfig.getInstance().settings.get("google_analytics_id"));
                instance.appName = AppConfig.getInstance().settings.get("app_display_name");
                instance.appName = (ArticleCache.getInstance().busy) ? instance.appName + " Android Tablet App" : instance.appName + " Android Phone App";
            }

            if (!AppConfig.getInstance().settings.get("android_flurry_api_key").equals("")) {
                new FlurryAgent.Builder().build(instance.context, AppConfig.getInstance().settings.get("android_flurry_api_key"));
            }
        }

        return instance;
    }

    /**
     * The action text tells push-opened articles apart from ordinary loads, and the same text goes
     * to all three outputs.
     */
    void onArticleLoaded(boolean fromPush) {
        String message = (fromPush) ? "Loaded article from notification" : "Loaded article";

        if (!AppConfig.getInstance().settings.get("google_analytics_id").equals("")) {
            tracker.send(new HitBuilders.EventBuilder().setCategory(this.appName).setAction(message).setLabel(this.appName).build());
        }

        if (!AppConfig.getInstance().settings.get("android_flurry_api_key").equals("")) {
            FlurryAgent.logEvent(message);
        }

        logNarrative(message);
    }

    /**
     * The action names the section that ArticleCache holds as current at the moment of the call.
     */
    void onNewsLoaded() {
        String message = "Loaded \"" + ArticleCache.getInstance().currentSection + "\" news";

        if (!AppConfig.getInstance().settings.get("google_analytics_id").equals("")) {
            tracker.send(new HitBuilders.EventBuilder().setCategory(this.appName).setAction(message).setLabel(this.appName).build());
        }

        if (!AppConfig.getInstance().settings.get("android_flurry_api_key").equals("")) {
            FlurryAgent.logEvent(message);
        }

        logNarrative(message);
    }

    /**
     * All three outputs get the fixed action "Loaded media item".
     */
    void onMediaItemLoaded(String message) {
        if (!AppConfig.getInstance().settings.get("google_analytics_id").equals("")) {
            tracker.send(new HitBuilders.EventBuilder().setCategory(this.appName).setAction("Loaded media item").setLabel(this.appName).build());
        }

        if (!AppConfig.getInstance().settings.get("android_flurry_api_key").equals("")) {
            FlurryAgent.logEvent("Loaded media item");
        }

        logNarrative("Loaded media item");
    }

    /**
     * Only when both resource strings are non-empty are the context, account ID, fixed journey
     * "de-rebus", category, uid and true passed to e.a.d.a_2.b, with e() then called on the
     * result. The verbose log line is written in every case.
     */
    void logNarrative(String category) {
        String uid = context.getResources().getString(R.string.narrative_uid);
        String accountID = context.getResources().getString(R.string.narrative_account_id);

        if (!uid.equals("") && !accountID.equals("")) {
            String journey = "de-rebus";

            e.a.d.a_2 narrative = e.a.d.a_2.b(this.context, accountID, journey, category, uid, true);
            narrative.e();
        }

        Log.v(ArticleCache.getInstance().tag, "NARATIIVE: " + category);
    }

    /**
     * Besides the GA event, these start and end the Flurry session with the stored context;
     * neither calls logNarrative.
     */
    void onAppStarted() {
        if (!AppConfig.getInstance().settings.get("google_analytics_id").equals("")) {
            tracker.send(new HitBuilders.EventBuilder().setCategory(this.appName).setAction("App Started").setLabel(this.appName).build());
        }

        if (!AppConfig.getInstance().settings.get("android_flurry_api_key").equals("")) {
            FlurryAgent.onStartSession(context);
        }
    }

    void onAppStopped() {
        if (!AppConfig.getInstance().settings.get("google_analytics_id").equals("")) {
            tracker.send(new HitBuilders.EventBuilder().setCategory(this.appName).setAction("App Stopped").setLabel(this.appName).build());
        }

        if (!AppConfig.getInstance().settings.get("android_flurry_api_key").equals("")) {
            FlurryAgent.onEndSession(context);
        }
    }
}
