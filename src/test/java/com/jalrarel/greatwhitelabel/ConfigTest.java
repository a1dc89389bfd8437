/*
 * Robolectric tests of AppConfig. One test loads the shipped config resource. The others load a
 * context whose getXml parses text given in the test. They check the shipped values, how each
 * pipe-separated list and font name is split, and what a failure part way through leaves behind.
 * They also check that a later initialize and load of the same instance parses everything again.
 */
package com.jalrarel.greatwhitelabel;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Xml;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    /**
     * Lists with empty and trailing entries. "A|B||" gives A, B; an empty feed list gives one
     * empty string; "a||" for page names keeps both trailing empties; empty ids give no entries;
     * "X_mo_ad_" gives X and an empty string.
     */
    private static final String LISTS = "<tab1_section_titles>A|B||</tab1_section_titles><tab1_section_feeds></tab1_section_feeds>"
            + "<tab1_article_view_feeds>f</tab1_article_view_feeds><static_page_names>a||</static_page_names>"
            + "<static_page_ids></static_page_ids><static_page_urls>u</static_page_urls>"
            + "<android_phone_listing_ads>X_mo_ad_</android_phone_listing_ads><android_tablet_listing_ads></android_tablet_listing_ads>";
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
    }

    /**
     * Compares the arrays as lists, so both order and length must match.
     */
    private static void same(String[] actual, String... expected) {
        assertEquals(Arrays.asList(expected), Arrays.asList(actual));
    }

    /**
     * A font key expands into a file, a bold file under key_bold, and a family name under
     * key_content.
     */
    private static void font(Map<String, String> s, String key, String file, String bold, String family) {
        assertEquals(Arrays.asList(file, bold, family), Arrays.asList(s.get(key), s.get(key + "_bold"), s.get(key + "_content")));
    }

    /** The app's context, but its config resource parses the given text instead of the shipped file. */
    private Context configOf(String xml) {
        Resources res = app.getResources();
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public XmlResourceParser getXml(int id) {
                        XmlPullParser p = Xml.newPullParser();
                        try {
                            p.setInput(new StringReader("<config>" + xml + "</config>"));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        // The plain pull parser is not an XmlResourceParser, so a proxy forwards
                        // each call to it by method name and makes close do nothing.
                        return (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
                                new Class<?>[]{XmlResourceParser.class}, (o, m, a) -> m.getName().equals("close") ? null : m.invoke(p, a));
                    }
                };
            }
        };
    }

    @Test
    public void shippedConfigLoads() throws Exception {
        AppConfig c = AppConfig.initialize(app);
        c.loadConfig();
        Map<String, String> s = c.settings;
        assertTrue(c.loaded);
        assertEquals("JalriDex", s.get("app_display_name"));
        assertEquals("featured", s.get("listing_type"));
        // An empty ad setting reads back as an empty string, not null.
        assertEquals("", s.get("android_content_tablet_ad_bottom"));
        same(c.tab1SectionTitles, "News", "Sport", "Alerts");
        assertEquals("http://127.0.0.1:18080/listing?section=sport", c.tab1SectionFeeds[1]);
        assertEquals(3, c.tab1ArticleViewFeeds.length);
        same(c.staticPageNames, "Contact");
        same(c.staticPageIds, "1");
        same(c.staticPageUrls, "http://127.0.0.1:18080/media/contact.html");
        assertEquals(0, c.phoneListingAds.length + c.tabletListingAds.length);
        assertTrue(c.advertScript.contains("advert_loaded:"));
        // Loading the config also sets ArticleCache's page count, here 2.
        assertEquals(2, ArticleCache.getInstance().totalPages);
        font(s, "font_body", "fonts/Georgia.ttf", "fonts/Georgia-Bold.ttf", "Georgia");
        font(s, "font_meta", "fonts/Arial.ttf", "fonts/Arial-Bold.ttf", "Arial");
        font(s, "font_title", "fonts/Verdana.ttf", "fonts/Verdana-Bold.ttf", "Verdana");
        for (String k : new String[]{"font_body", "font_meta_bold", "font_title"}) {
            // Opening each font asset throws if the file is missing from the assets.
            app.getAssets().open(s.get(k)).close();
        }
    }

    @Test
    public void fontsAndListsSplitAsCoded() throws Exception {
        AppConfig config = AppConfig.initialize(configOf(LISTS + "<font_body>Georgia</font_body><font_meta>tahoma</font_meta>"
                + "<tab1_alert_section>1</tab1_alert_section>"));
        config.loadConfig();
        // The capitalised "Georgia" yields three empty strings, while the lower-case "tahoma" maps
        // to the Tahoma files and the capitalised family.
        font(config.settings, "font_body", "", "", "");
        font(config.settings, "font_meta", "fonts/Tahoma.ttf", "fonts/Tahoma-Bold.ttf", "Tahoma");
        same(config.tab1SectionTitles, "A", "B");
        same(config.tab1SectionFeeds, "");
        same(config.staticPageNames, "a", "", "");
        same(config.staticPageIds);
        same(config.phoneListingAds, "X", "");
        same(config.tabletListingAds);
        assertTrue(config.loaded);
    }

    @Test
    public void configFailingPartWayStaysUnloadedAndParsesAgain() throws Exception {
        // The leading space makes the integer parse throw NumberFormatException.
        AppConfig config = AppConfig.initialize(configOf(LISTS + "<tab1_alert_section> 1</tab1_alert_section>"));
        try {
            config.loadConfig();
            fail("loaded with a bad tab1_alert_section");
        } catch (NumberFormatException expected) {
        }
        assertFalse(config.loaded);
        // Lists parsed before the failure stay in place, even though loaded is false.
        same(config.staticPageNames, "a", "", "");
        // The same config object then reports loaded with the shipped values, so initialize
        // returned the existing instance and loadConfig parsed everything again from the real
        // resources.
        AppConfig.initialize(app).loadConfig();
        assertTrue(config.loaded);
        assertEquals("JalriDex", config.settings.get("app_display_name"));
        same(config.tab1SectionTitles, "News", "Sport", "Alerts");
    }
}
