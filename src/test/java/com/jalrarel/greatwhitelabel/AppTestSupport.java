/*
 * Tests use these helpers in a fixed order: resetSingletons, then startFeedServer, then a config
 * load. Later, the started activities are driven by hand. idleUntil turns asynchronous network
 * callbacks into a bounded poll of the main looper. nextStarted and follow consume the intents an
 * activity queued and build the target activity from them, so the launch chain can be walked step
 * by step.
 */
package com.jalrarel.greatwhitelabel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import feedserver.FeedServer;

/** Shared by the tests and the start: the feed stand-in, fresh singletons, and following started activities. */
public final class AppTestSupport {
    /**
     * Static per class loader; only the first start in the JVM binds the port, and later loaders
     * share it.
     */
    private static FeedServer server;

    private AppTestSupport() {}

    /** Starts the feed stand-in on the port config.xml names, once per class loader. */
    public static void startFeedServer() {
        // Later calls in the same class loader do nothing.
        if (server == null) {
            try {
                server = FeedServer.start(18080);
            } catch (Exception alreadyRunning) {
                // another sandbox's class loader started it
            }
        }
    }

    /** Clears the app's process-wide singletons, as a new process would have them. */
    public static void resetSingletons() throws Exception {
        // Sets each class's private static "instance" field to null, so the next access builds a
        // new object; a class without that field makes getDeclaredField throw.
        for (Class<?> c : new Class<?>[]{AppConfig.class, ArticleCache.class, Analytics.class, Activity_LoadingOverlay.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Runs the main looper until the condition holds (network callbacks arrive on it). */
    public static void idleUntil(BooleanSupplier condition) {
        // At most 800 rounds with a 25 ms sleep, so about 20 seconds plus idle time before
        // failing. The looper is idled before the first check, so even a condition that already
        // holds gets one idle.
        for (int i = 0; i < 800; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting on the main looper");
    }

    /** The next activity that `from` started, which must be of `type`. */
    public static Intent nextStarted(Activity from, Class<? extends Activity> type) {
        // Consumes the queued intent, so the next call sees the activity started after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        // Compares exact class names, so a subclass of type does not match.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts the next activity that `from` started, as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, nextStarted(from, type)).setup().get();
    }

    /** Launcher, splash (after its two seconds), then Activity_Main with its section loaded. */
    public static Activity_Main launchToMain() throws Exception {
        Activity launcher = Robolectric.buildActivity(za.org.jalridex.JalriDex.Activity_Launcher.class).setup().get();
        Activity splash = follow(launcher, Activity_SplashScreen.class);
        // peek does not consume the intent, so follow can still take it.
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Activity_Main main = follow(splash, Activity_Main.class);
        waitForLoad();
        return main;
    }

    /** Waits until ArticleCache has no request running. */
    public static void waitForLoad() {
        idleUntil(() -> !ArticleCache.getInstance().loading);
    }
}
