/*
 * Opens the About and Contact pages from the main activity's options menu and checks how the
 * generic web view activity loads them, opens and closes the loading overlay, uses web history for
 * back and routes tapped links. It also builds that activity by hand as an advert, which must
 * finish once a link or mailto address takes the user away. Each test starts with reset
 * singletons, a started feed server and a launched main activity. The web view is read through
 * Robolectric's shadow, which loads nothing, so the client callbacks are called by hand.
 */
package com.jalrarel.greatwhitelabel;

import static com.jalrarel.greatwhitelabel.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StaticPagesTest {
    /**
     * MAIL's subject is percent-encoded, and assertMail expects it decoded: %20 becomes the space
     * in "Flood tips", with "Hi" as the body.
     */
    private static final String PAGE = "http://127.0.0.1:18080/media/contact.html", MAIL = "mailto:newsdesk@example.org?subject=Flood%20tips&body=Hi";
    private Activity_Main main;

    @Before
    public void setUp() throws Exception {
        resetSingletons();
        startFeedServer();
        main = launchToMain();
    }

    private Activity_GenericWebView open(String title) {
        Menu m = FavouritesTest.menu(main);
        for (int i = 0; i < m.size(); i++) {
            // contentEquals compares the CharSequence title directly; each matching item is
            // selected, then follow returns the web view activity that was started.
            if (title.contentEquals(m.getItem(i).getTitle())) main.onOptionsItemSelected(m.getItem(i));
        }
        return follow(main, Activity_GenericWebView.class);
    }

    private static boolean back(Activity_GenericWebView w) {
        // Only a key-down is sent; false afterwards means the key went back in web history, and
        // true means the activity closed.
        w.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        return w.isFinishing();
    }

    private static Intent tapLink(Activity_GenericWebView w, String url) {
        // Calls the activity's own client as the web view would for a link, then returns the next
        // started intent, which Robolectric gives as null when none was started.
        shadowOf(w.webView).getWebViewClient().shouldOverrideUrlLoading(w.webView, url);
        return shadowOf(w).getNextStartedActivity();
    }

    private static void assertMail(Intent chooser) {
        // The chooser carries the mail intent as its EXTRA_INTENT; address, subject and body must
        // each come out as their own extras.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"newsdesk@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Flood tips", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutShowsItsHtmlAndStaticPageLoadsItsUrlWithHistory() {
        // About is loaded as inline HTML with a base URL rather than fetched from a URL.
        assertTrue(shadowOf(open("About").webView).getLastLoadDataWithBaseURL().data.contains("<h2>About JalriDex</h2>"));

        Activity_GenericWebView page = open("Contact");
        ShadowWebView web = shadowOf(page.webView);
        assertEquals(PAGE, web.getLastLoadedUrl());
        WebViewClient client = web.getWebViewClient();
        // Page start must open the loading overlay, and page finish must close it.
        client.onPageStarted(page.webView, PAGE, null);
        Activity_LoadingOverlay overlay = follow(page, Activity_LoadingOverlay.class);
        client.onPageFinished(page.webView, PAGE);
        assertTrue(overlay.isFinishing());
        // Two history entries allow one step back: the first back press calls goBack once and
        // keeps the page open, and the second finds no history and finishes it.
        web.pushEntryToHistory(PAGE);
        web.pushEntryToHistory(PAGE + "#team");
        assertFalse(back(page));
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(back(page));
    }

    @Test
    public void pageLinksLeaveAndMailtoOpensChooserWhileAdvertsCloseAfter() {
        Activity_GenericWebView page = open("Contact");
        // An ordinary link leaves through an intent for the same URL, and a mailto link through a
        // chooser, and neither finishes a normal page.
        assertEquals("https://example.org/", tapLink(page, "https://example.org/").getDataString());
        assertMail(tapLink(page, MAIL));
        assertFalse(page.isFinishing());

        // The first advert gets a copy carrying the page URL; the second build reuses this intent
        // with the mailto URL instead.
        Intent ad = new Intent(main, Activity_GenericWebView.class).putExtra("content", "").putExtra("isAdvert", true);
        Activity_GenericWebView advert = Robolectric.buildActivity(Activity_GenericWebView.class, new Intent(ad).putExtra("url", PAGE)).setup().get();
        // From an advert, a tapped link opens a view intent and then finishes the advert.
        assertEquals(Intent.ACTION_VIEW, tapLink(advert, "https://example.org/").getAction());
        assertTrue(advert.isFinishing());
        advert = Robolectric.buildActivity(Activity_GenericWebView.class, ad.putExtra("url", MAIL)).setup().get();
        // With a mailto address as its URL, the advert starts the mail chooser during setup
        // without any tap, then finishes.
        assertMail(shadowOf(advert).getNextStartedActivity());
        assertTrue(advert.isFinishing());
    }
}
