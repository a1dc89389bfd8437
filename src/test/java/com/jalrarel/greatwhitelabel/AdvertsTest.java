/*
 * Robolectric tests for the launch advert, the ads mixed into listing rows, and the top and bottom
 * ads. Each test starts from fresh singletons and a config loaded from the local feed server, then
 * changes the shared settings map before building the screens. Ad pages are driven by hand:
 * console messages of the form "advert_loaded:N" are fed through the WebView's chrome client, and
 * link taps through its WebViewClient. The helpers at the end read back what each WebView loaded,
 * which activity started next, and the countdown label.
 */
package com.jalrarel.greatwhitelabel;

import static com.jalrarel.greatwhitelabel.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import za.org.jalridex.JalriDex.Activity_Launcher;

@RunWith(RobolectricTestRunner.class)
public class AdvertsTest {
    /**
     * Served by the feed server that startFeedServer runs on port 18080.
     */
    private static final String AD_URL = "http://127.0.0.1:18080/media/ad";
    /**
     * The live AppConfig settings map, so a put here changes what any activity built afterwards
     * reads.
     */
    private Map<String, String> cfg;

    @Before
    public void setUp() throws Exception {
        // Singletons are cleared before the config loads, so each test gets its own AppConfig and
        // ArticleCache.
        resetSingletons();
        startFeedServer();
        AppConfig.initialize(RuntimeEnvironment.getApplication()).loadConfig();
        cfg = AppConfig.getInstance().settings;
    }

    @Test
    public void launchAdvertCountsDownToMain() {
        Activity launcher = build(Activity_Launcher.class);
        // The page must replace INSERT_RANDOM_NUMBER_HERE with a positive number, as the pattern
        // below checks.
        cfg.put("android_phone_launch_ad", "<a href='x'>AD INSERT_RANDOM_NUMBER_HERE</a>");
        Activity splash = follow(launcher, Activity_SplashScreen.class);
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Activity_FullLaunchAdvert ad = follow(splash, Activity_FullLaunchAdvert.class);
        String page = shadowOf(adWeb(ad)).getLastLoadDataWithBaseURL().data;
        // The page must carry the script that logs 'advert_loaded:' ahead of a body holding the
        // ad, with the placeholder replaced by digits that do not start with 0.
        assertTrue(page, page.matches("(?s).*console.log\\('advert_loaded:'.*<body><a href='x'>AD [1-9]\\d*</a>.*"));
        // Reporting a height of 250 counts as a loaded ad and starts a five-second countdown;
        // after 1 second nothing has started, and after 6 seconds in all Activity_Main has.
        console(adWeb(ad), "advert_loaded:250");
        assertEquals("Advertisement will close in 5 seconds", text(ad));
        idle(1);
        assertNull(shadowOf(ad).peekNextStartedActivity());
        idle(5);
        nextStarted(ad, Activity_Main.class);

        // A second advert checks that the dismiss button stops the countdown: 10 seconds pass with
        // no navigation, the label drops its countdown, and only the close button leads on to
        // Activity_Main.
        Activity_FullLaunchAdvert again = build(Activity_FullLaunchAdvert.class);
        console(adWeb(again), "advert_loaded:250");
        again.findViewById(R.id.dismiss_countdown_button).performClick();
        idle(10);
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals("Advertisement", text(again));
        again.findViewById(R.id.close_ad_button).performClick();
        nextStarted(again, Activity_Main.class);
    }

    @Test
    public void launchAdvertEndsAtOneUrlTypeAndShowsOnce() {
        cfg.put("android_phone_launch_ad", "P");
        cfg.put("android_tablet_launch_ad", "T");
        ArticleCache.getInstance().pending = true;
        Activity_FullLaunchAdvert phone = build(Activity_FullLaunchAdvert.class);
        // Building the advert empties both launch ad settings, so the same ad cannot be shown a
        // second time.
        assertEquals("", cfg.get("android_phone_launch_ad") + cfg.get("android_tablet_launch_ad"));
        // A reported height of 1 moves straight on to Activity_Main with no countdown.
        console(adWeb(phone), "advert_loaded:1");
        nextStarted(phone, Activity_Main.class);

        // With ad_type "url", the tablet setting is loaded as an address instead of as markup.
        cfg.put("ad_type", "url");
        cfg.put("android_tablet_launch_ad", AD_URL);
        ArticleCache.getInstance().pending = false;
        ArticleCache.getInstance().busy = true;
        Activity_FullLaunchAdvert tablet = build(Activity_FullLaunchAdvert.class);
        WebView w = adWeb(tablet);
        assertEquals(AD_URL, shadowOf(w).getLastLoadedUrl());
        // The page-finished callback is fired twice, and after one second the label must still
        // read five seconds.
        shadowOf(w).getWebViewClient().onPageFinished(w, AD_URL);
        shadowOf(w).getWebViewClient().onPageFinished(w, AD_URL);
        idle(1);
        assertEquals("Advertisement will close in 5 seconds", text(tablet));
        // Tapping the ad opens the in-app page and cancels the countdown, so after 10 more seconds
        // no further activity has started.
        adLink(tablet, w);
        assertEquals("Advertisement", text(tablet));
        idle(10);
        assertNull(shadowOf(tablet).getNextStartedActivity());
    }

    @Test
    public void listingAdRowsFollowIntervalPerDeviceSet() {
        // With an interval of 2 and the five articles the feed serves, ad slots fall after the 2nd
        // and 4th rows. The phone set has one ad, so only the first slot is filled: "aaP0aaa".
        cfg.put("listing_ads_interval", "2");
        AppConfig.getInstance().phoneListingAds = new String[]{"P0"};
        AppConfig.getInstance().tabletListingAds = new String[]{"T0", "T1"};
        ArticleCache.getInstance().pending = true;
        Activity_Main main = build(Activity_Main.class);
        ListView list = main.findViewById(R.id.list_view);
        // The list's adapter is wrapped in a HeaderViewListAdapter because of the header and
        // footer views; unwrapping it counts only the listing's own rows.
        ListingAdapter phone = (ListingAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        idleUntil(() -> phone.getCount() > 0);
        assertEquals("aaP0aaa", rows(phone, list));
        ArticleCache.getInstance().pending = false;
        ArticleCache.getInstance().busy = true;
        cfg.put("ad_type", "url");
        // New adapters reuse the items already loaded for page 0, so no further network request is
        // needed; the two tablet ads fill both slots, giving "aaT0aaT1a".
        ListingAdapter tablet = new ListingAdapter(main, 1, "listing");
        tablet.setItems(ArticleCache.getInstance().pageItems.get(0));
        assertEquals("aaT0aaT1a", rows(tablet, list));
        // with both sets, the phone set comes first and the tablet set fills the later slots
        ArticleCache.getInstance().pending = true;
        for (String type : new String[]{"url", "embed"}) {
            cfg.put("ad_type", type);
            ListingAdapter both = new ListingAdapter(main, 1, "listing");
            both.setItems(ArticleCache.getInstance().pageItems.get(0));
            assertEquals("aaP0aaT1a", rows(both, list));
        }

        // Row 2 is the P0 ad; a reported height of 5 keeps it visible, and a height of 1 hides it.
        WebView w = adWeb(phone.getView(2, null, list));
        console(w, "advert_loaded:5");
        assertEquals(View.VISIBLE, w.getVisibility());
        console(w, "advert_loaded:1");
        assertEquals(View.GONE, w.getVisibility());
        // The intent returned by adLink builds the in-app page, which loads AD_URL, hands any
        // other address to an ACTION_VIEW intent and then finishes.
        Activity_GenericWebView page = Robolectric.buildActivity(Activity_GenericWebView.class, adLink(main, w)).setup().get();
        WebView pw = page.findViewById(R.id.content_web_view);
        assertEquals(AD_URL, shadowOf(pw).getLastLoadedUrl());
        shadowOf(pw).getWebViewClient().shouldOverrideUrlLoading(pw, "https://example.org/");
        assertEquals(Intent.ACTION_VIEW, shadowOf(page).getNextStartedActivity().getAction());
        assertTrue(page.isFinishing());
    }

    @Test
    public void topAndBottomAdsInListingAndArticle() {
        cfg.put("android_content_phone_ad_top", "TOP");
        cfg.put("android_content_phone_ad_bottom", "BOTTOM");
        ArticleCache.getInstance().pending = true;
        Activity_Main main = build(Activity_Main.class);
        ListView list = main.findViewById(R.id.list_view);
        idleUntil(() -> list.getAdapter().getCount() > 3);
        // The top ad is the single header view, and the bottom ad is one of the two footer views.
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals(2, list.getFooterViewsCount());
        WebView top = adWeb(list.getAdapter().getView(0, null, list));
        WebView bottom = adWeb(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list));
        assertTrue(shadowOf(top).getLastLoadDataWithBaseURL().data.contains("<body>TOP</body>"));
        assertTrue(shadowOf(bottom).getLastLoadDataWithBaseURL().data.contains("<body>BOTTOM</body>"));
        // For the header ad, 250 gives it a non-zero height, while 5 collapses it to height 0.
        console(top, "advert_loaded:250");
        assertNotEquals(0, top.getLayoutParams().height);
        console(top, "advert_loaded:5");
        assertEquals(0, top.getLayoutParams().height);
        adLink(main, bottom);

        // Position 1 is the first article, because position 0 is the header ad; it opens article
        // "101".
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent open = nextStarted(main, Activity_ArticleView.class);
        assertEquals("101", open.getStringExtra("articleID"));
        Activity_ArticleView article = Robolectric.buildActivity(Activity_ArticleView.class, open).setup().get();
        idleUntil(() -> article.findViewById(R.id.article_layout) != null);
        WebView atop = article.findViewById(R.id.top_ad_web_view);
        assertTrue(shadowOf(atop).getLastLoadDataWithBaseURL().data.contains("<body>TOP</body>"));
        assertTrue(shadowOf((WebView) article.findViewById(R.id.bottom_ad_web_view)).getLastLoadDataWithBaseURL().data.contains("<body>BOTTOM</body>"));
        adLink(article, atop);
    }

    /**
     * Requires the WebViewClient to claim the ad link (return true) and to start
     * Activity_GenericWebView with isAdvert and the url; returns that intent so a test can build
     * the page.
     */
    private static Intent adLink(Activity a, WebView w) {
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, AD_URL));
        Intent i = nextStarted(a, Activity_GenericWebView.class);
        assertTrue(i.getBooleanExtra("isAdvert", false));
        assertEquals(AD_URL, i.getStringExtra("url"));
        return i;
    }

    private static String rows(ListingAdapter a, ListView l) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < a.getCount(); i++) {
            // View types 0 and 1 count as article rows ("a"); any other type is an ad row, written
            // as the address it loaded or as its body markup.
            if (a.getItemViewType(i) < 2) {
                s.append('a');
            } else {
                ShadowWebView w = shadowOf(adWeb(a.getView(i, null, l)));
                // The regex deletes everything up to and including <body> and everything from
                // </body> on, and (?s) lets it span newlines; for example, "...<body>P0</body>..."
                // becomes "P0".
                s.append(w.getLastLoadedUrl() != null ? w.getLastLoadedUrl() : w.getLastLoadDataWithBaseURL().data.replaceAll("(?s).*<body>|</body>.*", ""));
            }
        }
        return s.toString();
    }

    private static <T extends Activity> T build(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    private static WebView adWeb(Activity a) {
        return a.findViewById(R.id.ad_web_view);
    }

    private static WebView adWeb(View v) {
        return v.findViewById(R.id.ad_web_view);
    }

    private static void console(WebView w, String message) {
        shadowOf(w).getWebChromeClient().onConsoleMessage(new ConsoleMessage(message, "", 0, ConsoleMessage.MessageLevel.LOG));
    }

    private static void idle(int seconds) {
        // Runs main-looper tasks that fall due within that many seconds, which is how the
        // countdowns are advanced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String text(Activity a) {
        return ((TextView) a.findViewById(R.id.ad_countdown)).getText().toString();
    }
}
