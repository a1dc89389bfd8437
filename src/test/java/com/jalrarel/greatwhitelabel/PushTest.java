/*
 * Drives push messages through MyFirebaseMessagingService and follows each notification's intent
 * through the splash and main screens. Unread counts are observed in two places: the last launcher
 * badge broadcast and the badge label on the main screen's third tab. setUp registers an activity
 * for the badge action, so the app finds a launcher that shows badges. One test covers opening an
 * article once, clearing counts from the alert tab and keeping the cleared count; the other covers
 * missing or empty ids and the "99+" cap.
 */
package com.jalrarel.greatwhitelabel;

import static com.jalrarel.greatwhitelabel.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.*;
import android.view.View;
import android.widget.TextView;
import com.google.firebase.messaging.RemoteMessage;
import com.jalrarel.fcm.MyFirebaseMessagingService;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import za.org.jalridex.JalriDex.Activity_Launcher;

/** Push notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The broadcast action whose latest "badge_count" extra launcherBadge reads.
     */
    static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = app.getSystemService(NotificationManager.class);

    @Before
    public void setUp() throws Exception {
        resetSingletons();
        startFeedServer();
        // a launcher that shows badges
        ResolveInfo launcher = new ResolveInfo();
        // An empty ActivityInfo is enough for a query of the badge intent to resolve to something.
        launcher.activityInfo = new ActivityInfo();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(BADGE), launcher);
    }

    @Test
    public void pushOpensItsArticleOnceAndAlertTabClearsBadges() throws Exception {
        // Two pushes raise the launcher badge to 2; only the first notification's intent is kept
        // to open.
        Intent open = push("301");
        push("302");
        assertEquals(2, launcherBadge());
        ActivityController<Activity_Main> main = toMain(open);
        assertEquals("301", opened(main.get()).getStringExtra("articleID"));
        // Opening the "301" notification leaves one unread, shown as "1" on the tab and 1 on the
        // launcher.
        assertEquals("1", badge(main.get()).getText() + "");
        assertEquals(1, launcherBadge());
        // Pausing and resuming main must not open the article a second time.
        assertNull(opened(main.pause().resume().get()));

        // Tab 2 is the alert tab. Selecting it hides the tab badge, sends 0 to the launcher and
        // cancels every notification.
        main.get().getActionBar().getTabAt(2).select();
        assertEquals(View.GONE, badge(main.get()).getVisibility());
        assertEquals(0, launcherBadge());
        assertEquals(0, shadowOf(nm).size());
        waitForLoad();
        // An article id arriving through the launcher also ends at the article view once the
        // splash has run.
        assertEquals("302", nextStarted(splash(launch("302")), Activity_ArticleView.class).getStringExtra("articleID"));
        // the cleared count stays cleared at the next start, and the next message counts from 0
        resetSingletons();
        shadowOf(main.get()).clearNextStartedActivities();
        assertEquals(View.GONE, badge(launchToMain()).getVisibility());
        push(null);
        assertEquals(1, launcherBadge());
    }

    @Test
    public void missingOrEmptyIdOpensNothingAndBadgeShows99Plus() {
        // 99 pushes without an id plus one with an empty id make 100 unread, which the tab shows
        // as "99+".
        for (int i = 0; i < 99; i++) {
            push(null);
        }
        ActivityController<Activity_Main> main = toMain(push(""));
        assertNull(opened(main.get()));
        assertEquals("99+", badge(main.get()).getText() + "");
        waitForLoad();
        assertNull(opened(follow(splash(launch("")), Activity_Main.class)));
    }

    /** Hands a message over as the push service does; returns its notification's intent. */
    Intent push(String id) {
        // A null id sends an empty data map, while an empty string sends the key with an empty
        // value.
        Map<String, String> data = id == null ? Map.of() : Map.of("defaultArticleID", id);
        // Snapshots the notifications before the call; the new one is whatever is left after
        // removing those, and the intent saved in its PendingIntent is returned.
        List<Notification> old = List.copyOf(shadowOf(nm).getAllNotifications());
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        List<Notification> now = new ArrayList<>(shadowOf(nm).getAllNotifications());
        now.removeAll(old);
        return shadowOf(now.get(0).contentIntent).getSavedIntent();
    }

    static Activity splash(Intent intent) {
        return Robolectric.buildActivity(Activity_SplashScreen.class, intent).setup().get();
    }

    /** Activity_Main, once the splash opens it. */
    static ActivityController<Activity_Main> toMain(Intent intent) {
        Activity splash = splash(intent);
        // Waits for the splash's timed start, then builds main from that exact intent so its
        // extras reach main.
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(Activity_Main.class, nextStarted(splash, Activity_Main.class)).setup();
    }

    static Intent launch(String id) {
        // Returns the intent the launcher passes to the splash, carrying the id as
        // "defaultArticleID".
        return nextStarted(Robolectric.buildActivity(Activity_Launcher.class, new Intent().putExtra("defaultArticleID", id)).setup().get(), Activity_SplashScreen.class);
    }

    /** The article view started (past the loading overlay), or null. */
    static Intent opened(Activity activity) {
        Intent i = shadowOf(activity).getNextStartedActivity();
        // Pops started intents recursively, skipping others such as the loading overlay, until it
        // finds an article view or runs out and returns null. Every intent it passes over is
        // consumed.
        return i == null || i.getComponent().getClassName().endsWith("ArticleView") ? i : opened(activity);
    }

    static TextView badge(Activity_Main main) {
        return main.getActionBar().getTabAt(2).getCustomView().findViewById(R.id.tabBadgeLabel);
    }

    int launcherBadge() {
        // Uses the latest badge broadcast. get() throws if none was sent, and -1 means the extra
        // was missing.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> BADGE.equals(i.getAction())).reduce((a, b) -> b).get().getIntExtra("badge_count", -1);
    }
}
