/*
 * Robolectric tests that read analytics output back from the log. Tracker events are logged under
 * "GoogleAnalytics", session and event lines under "AnalyticsAgent", and narrative lines under
 * "GreatWhiteLabel". One test walks a notification launch through an article, its media item, the
 * favourites screen and a stop. The others check the tablet label and that nothing is sent when no
 * ids are set. The device label comes from the screen size qualifier.
 */
package com.jalrarel.greatwhitelabel;

import static com.jalrarel.greatwhitelabel.AppTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

/** Events reach the analytics stand-ins; the narrative line is always logged. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    @Before
    public void setUp() throws Exception {
        resetSingletons();
        startFeedServer();
        AppConfig.initialize(RuntimeEnvironment.getApplication()).loadConfig();
    }

    @Test
    public void eventsReachTrackerAndAgentWithPhoneLabel() {
        // Ids go in before launch, so the app-start event already has them.
        ids();
        ActivityController<Activity_Main> main = PushTest.toMain(PushTest.launch("103"));
        waitForLoad();
        Activity article = Robolectric.buildActivity(Activity_ArticleView.class, PushTest.opened(main.get())).setup().get();
        idleUntil(() -> article.findViewById(R.id.thumbnail_container) != null);
        ((ViewGroup) article.findViewById(R.id.thumbnail_container)).getChildAt(0).performClick();
        Intent media = nextStarted(article, Activity_ArticleMediaPlayer.class);
        // Registers the attachment with ShadowMediaPlayer (1000 ms long, no preparation delay) so
        // the player can prepare it and fire onPrepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media.getStringExtra("attachment_filename")), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Robolectric.buildActivity(Activity_ArticleMediaPlayer.class, media).setup();
        // Waits for the prepared callback's analytics call to reach the log.
        idleUntil(() -> logs("AnalyticsAgent").contains("event Loaded media item"));
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_favorites));
        follow(main.get(), Activity_Favourites.class);
        // Pausing and stopping the main screen produces "App Stopped".
        main.pause().stop();

        String[] events = {"App Started", "Loaded \"News\" news", "Loaded article", "Loaded article from notification", "Loaded media item", "App Stopped"};
        // Every event goes to the tracker. The agent logs "session start" for the first, "session
        // end" for the last, and "event ..." for the rest. Narrative lines appear only for indexes
        // 1 to 4, so "App Started" and "App Stopped" have none.
        for (int i = 0; i < events.length; i++) {
            assertSent("Phone", events[i]);
            assertTrue(logs("AnalyticsAgent").contains(i == 0 ? "session start" : i == 5 ? "session end" : "event " + events[i]));
            assertEquals(i > 0 && i < 5, logs("GreatWhiteLabel").contains("NARATIIVE: " + events[i]));
        }
        assertTrue(logs("GreatWhiteLabel").contains("NARATIIVE: Opened Favourites"));
        // the shipped narrative ids are empty, so the narrative service is never called
        assertEquals(List.of(), logs("Narrative"));
    }

    @Test
    @Config(qualifiers = "w600dp-h960dp")
    public void tabletLabel() throws Exception {
        ids();
        launchToMain();
        assertSent("Tablet", "App Started");
    }

    @Test
    public void withoutIdsNothingIsSentButNarrativeIsLogged() {
        Robolectric.buildActivity(Activity_Main.class).setup().pause().stop();
        waitForLoad();
        assertEquals(List.of(), logs("GoogleAnalytics"));
        assertEquals(List.of(), logs("AnalyticsAgent"));
        assertTrue(logs("GreatWhiteLabel").contains("NARATIIVE: Loaded \"News\" news"));
    }

    static void ids() {
        AppConfig.getInstance().settings.put("google_analytics_id", "UA-T12");
        AppConfig.getInstance().settings.put("android_flurry_api_key", "KEY-T12");
    }

    static void assertSent(String device, String event) {
        // For example, "JalriDex Android Phone App", used as both the category and the label.
        String label = "JalriDex Android " + device + " App";
        assertTrue(event, logs("GoogleAnalytics").contains("UA-T12 {category=" + label + ", action=" + event + ", label=" + label + "}"));
    }

    static List<String> logs(String tag) {
        // Keeps only the message text of each entry ShadowLog recorded under the tag.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).toList();
    }
}
