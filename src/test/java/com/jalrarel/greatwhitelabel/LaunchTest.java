/*
 * Tests the startup chain from Activity_Launcher through Activity_SplashScreen to either
 * Activity_Main or Activity_FullLaunchAdvert. The choice depends on which launch-advert key is set
 * in AppConfig's settings, and a tablet-sized screen reads only the tablet key. The splash helper
 * polls until the splash has queued its next activity instead of advancing the clock by hand.
 */
package com.jalrarel.greatwhitelabel;

import static com.jalrarel.greatwhitelabel.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import za.org.jalridex.JalriDex.Activity_Launcher;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void setUp() throws Exception {
        resetSingletons();
        startFeedServer();
    }

    /** Launcher, splash and its two seconds; returns the splash once it has started the next screen. */
    private static Activity splash() {
        Activity splash = follow(Robolectric.buildActivity(Activity_Launcher.class).setup().get(), Activity_SplashScreen.class);
        // Polls until the splash's timed start has queued an intent, and leaves that intent
        // unconsumed for nextStarted to check.
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return splash;
    }

    private static void setAd(String key) throws Exception {
        // The configuration is loaded before the key is added, so the advert setting is already in
        // place when splash() runs.
        AppConfig.initialize(RuntimeEnvironment.getApplication()).loadConfig();
        AppConfig.getInstance().settings.put(key, "<p>ad</p>");
    }

    @Test
    public void launchOpensMainThenAdvertWhenSet() throws Exception {
        launchToMain();
        // After a normal launch, the config and cache report loaded and the cache is pending, with
        // five items on the first page.
        assertTrue(AppConfig.getInstance().loaded && ArticleCache.getInstance().loaded && ArticleCache.getInstance().pending);
        assertEquals(5, ArticleCache.getInstance().pageItems.get(0).size());

        // Clears the started-activity record and resets the singletons, so the second run reloads
        // everything and nextStarted sees only its own intents.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        resetSingletons();
        setAd("android_phone_launch_ad");
        nextStarted(splash(), Activity_FullLaunchAdvert.class);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    public void tabletReadsOnlyTabletAdvert() throws Exception {
        // On the tablet qualifier the phone advert key alone still leads to Activity_Main, and the
        // cache is left busy. Adding the tablet key makes the next splash open the advert.
        setAd("android_phone_launch_ad");
        nextStarted(splash(), Activity_Main.class);
        assertTrue(ArticleCache.getInstance().busy);
        AppConfig.getInstance().settings.put("android_tablet_launch_ad", "<p>ad</p>");
        nextStarted(splash(), Activity_FullLaunchAdvert.class);
    }
}
