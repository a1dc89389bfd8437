/*
 * Holds one shared copy of the app's configuration, read from the XML resource R.xml.config into a
 * string map and a few derived arrays. getInstance lazily creates the object with an empty map,
 * and initialize attaches the Context that loadConfig needs before it is first called. loadConfig
 * walks the pull parser, remembering the latest start tag and its text, and on each end tag stores
 * that text under the tag name, expanding the three font tags into asset paths. It then reads the
 * advert script asset, splits several settings into arrays, and hands a page count to
 * ArticleCache; the loaded flag turns later calls into no-ops.
 */
package com.jalrarel.greatwhitelabel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// This class is used to maintain all the app-configurations that have been set in the config.xml
public class AppConfig implements Serializable {
    /**
     * The singleton keeps a Context in a static field, and the annotation silences lint's leak
     * warning for that.
     */
    @SuppressLint("StaticFieldLeak")
    private static AppConfig instance;
    /**
     * Set only through initialize and read by loadConfig to reach the XML resource and the assets.
     */
    Context context;
    /**
     * The three tab1 arrays are split on '|' without a limit, so trailing empty entries are
     * dropped: "a|b|" gives ["a","b"].
     */
    String[] tab1SectionTitles;
    String[] tab1SectionFeeds;
    String[] tab1ArticleViewFeeds;
    /**
     * The three static page arrays are split with limit -1, so empty entries are kept: "a||" gives
     * ["a","",""].
     */
    String[] staticPageNames;
    String[] staticPageIds;
    String[] staticPageUrls;
    /**
     * Ad arrays are split on the literal separator "_mo_ad_", which holds no regex metacharacters.
     */
    String[] phoneListingAds;
    String[] tabletListingAds;
    /**
     * Whole text of assets/advert_js.html, decoded with the platform default charset.
     */
    String advertScript;
    /**
     * Keyed by XML element name; each font element expands into three keys (path, bold path and
     * family name).
     */
    public HashMap<String, String> settings;
    /**
     * Becomes true only on the last line of a successful loadConfig, so an exception partway
     * leaves it false and the next call parses again.
     */
    boolean loaded;

    private AppConfig() {}

    /**
     * The first call creates the instance with an empty map and loaded false; later calls return
     * that same object, whose context stays null until initialize runs.
     */
    public static AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
            instance.settings = new HashMap<>();
            instance.loaded = false;
        }

        return instance;
    }

    // init the singleton instance with supplied context
    public static AppConfig initialize(Context context) {
        instance = AppConfig.getInstance();
        instance.context = context;
        return instance;
    }

    // generates and returns a random integer between 1 and 999999999
    private int randomId() {
        // nextInt's bound is exclusive, giving 0 to 999999998; adding 1 maps 0 to 1 and 999999998
        // to 999999999.
        return new Random().nextInt(999999999) + 1;
    }

    int generateId() {
        return randomId();
    }

    // load 'config.xml' in the app data structure
    public void loadConfig() throws IOException, XmlPullParserException {
        // Once loaded, the map and arrays are reused as they are.
        if (loaded) return;

        XmlResourceParser parser;
        // tag holds the name of the most recent start tag; text is cleared at every start tag so
        // an element with no text is stored as "".
        String tag = "";
        String text = "";
        parser = instance.context.getResources().getXml(R.xml.config);
        // Moves past the start of the document so the loop begins at the first real event.
        parser.next();
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tag = parser.getName();
                    text = "";
                    break;
                case XmlPullParser.TEXT:
                // Each text event overwrites text, so only the last chunk seen before the end tag
                // is kept.
                case XmlPullParser.CDSECT:
                    text = parser.getText();
                    break;
                // The value is stored under the most recent start tag's name, not under the name
                // of the tag being closed.
                case XmlPullParser.END_TAG:
                    // false before the first start tag has been read
                    if (!tag.equals("")) {
                        switch (tag) {
                            // identify the selected font for body text
                            // get the file name for the font and store it in settings
                            case "font_body":
                                // Matching is exact and case-sensitive: "georgia" yields
                                // fonts/Georgia.ttf, fonts/Georgia-Bold.ttf and "Georgia", while
                                // "Georgia" falls to the default.
                                switch (text) {
                                    case "georgia":
                                        settings.put("font_body", "fonts/Georgia.ttf");
                                        settings.put("font_body_bold", "fonts/Georgia-Bold.ttf");
                                        settings.put("font_body_content", "Georgia");
                                        break;
                                    case "times new roman":
                                        settings.put("font_body", "fonts/Times-New-Roman.ttf");
                                        settings.put("font_body_bold", "fonts/Times-New-Roman-Bold.ttf");
                                        settings.put("font_body_content", "Times New Roman");
                                        break;
                                    case "arial":
                                        settings.put("font_body", "fonts/Arial.ttf");
                                        settings.put("font_body_bold", "fonts/Arial-Bold.ttf");
                                        settings.put("font_body_content", "Arial");
                                        break;
                                    case "verdana":
                                        settings.put("font_body", "fonts/Verdana.ttf");
                                        settings.put("font_body_bold", "fonts/Verdana-Bold.ttf");
                                        settings.put("font_body_content", "Verdana");
                                        break;
                                    case "tahoma":
                                        settings.put("font_body", "fonts/Tahoma.ttf");
                                        settings.put("font_body_bold", "fonts/Tahoma-Bold.ttf");
                                        settings.put("font_body_content", "Tahoma");
                                        break;
                                    case "trebuchet ms":
                                        settings.put("font_body", "fonts/Trebuchet-MS.ttf");
                                        settings.put("font_body_bold", "fonts/Trebuchet-MS-Bold.ttf");
                                        settings.put("font_body_content", "Trebuchet MS");
                                        break;
                                    // Unknown names still write all three keys, as empty strings,
                                    // so later lookups find a value rather than null.
                                    default:
                                        settings.put("font_body", "");
                                        settings.put("font_body_bold", "");
                                        settings.put("font_body_content", "");
                                        break;
                                }
                                break;
                            // identify the selected font for meta text
                            case "font_meta":
                                // Same name-to-asset table as font_body, written under the
                                // font_meta keys.
                                switch (text) {
                                    case "georgia":
                                        settings.put("font_meta", "fonts/Georgia.ttf");
                                        settings.put("font_meta_bold", "fonts/Georgia-Bold.ttf");
                                        settings.put("font_meta_content", "Georgia");
                                        break;
                                    case "times new roman":
                                        settings.put("font_meta", "fonts/Times-New-Roman.ttf");
                                        settings.put("font_meta_bold", "fonts/Times-New-Roman-Bold.ttf");
                                        settings.put("font_meta_content", "Times New Roman");
                                        break;
                                    case "arial":
                                        settings.put("font_meta", "fonts/Arial.ttf");
                                        settings.put("font_meta_bold", "fonts/Arial-Bold.ttf");
                                        settings.put("font_meta_content", "Arial");
                                        break;
                                    case "verdana":
                                        settings.put("font_meta", "fonts/Verdana.ttf");
                                        settings.put("font_meta_bold", "fonts/Verdana-Bold.ttf");
                                        settings.put("font_meta_content", "Verdana");
                                        break;
                                    case "tahoma":
                                        settings.put("font_meta", "fonts/Tahoma.ttf");
                                        settings.put("font_meta_bold", "fonts/Tahoma-Bold.ttf");
                                        settings.put("font_meta_content", "Tahoma");
                                        break;
                                    case "trebuchet ms":
                                        settings.put("font_meta", "fonts/Trebuchet-MS.ttf");
                                        settings.put("font_meta_bold", "fonts/Trebuchet-MS-Bold.ttf");
                                        settings.put("font_meta_content", "Trebuchet MS");
                                        break;
                                    default:
                                        settings.put("font_meta", "");
                                        settings.put("font_meta_bold", "");
                                        settings.put("font_meta_content", "");
                                        break;
                                }
                                break;
                            // identify the selected font for articles title
                            case "font_title":
                                // Same table again, written under the font_title keys.
                                switch (text) {
                                    case "georgia":
                                        settings.put("font_title", "fonts/Georgia.ttf");
                                        settings.put("font_title_bold", "fonts/Georgia-Bold.ttf");
                                        settings.put("font_title_content", "Georgia");
                                        break;
                                    case "times new roman":
                                        settings.put("font_title", "fonts/Times-New-Roman.ttf");
                                        settings.put("font_title_bold", "fonts/Times-New-Roman-Bold.ttf");
                                        settings.put("font_title_content", "Times New Roman");
                                        break;
                                    case "arial":
                                        settings.put("font_title", "fonts/Arial.ttf");
                                        settings.put("font_title_bold", "fonts/Arial-Bold.ttf");
                                        settings.put("font_title_content", "Arial");
                                        break;
                                    case "verdana":
                                        settings.put("font_title", "fonts/Verdana.ttf");
                                        settings.put("font_title_bold", "fonts/Verdana-Bold.ttf");
                                        settings.put("font_title_content", "Verdana");
                                        break;
                                    case "tahoma":
                                        settings.put("font_title", "fonts/Tahoma.ttf");
                                        settings.put("font_title_bold", "fonts/Tahoma-Bold.ttf");
                                        settings.put("font_title_content", "Tahoma");
                                        break;
                                    case "trebuchet ms":
                                        settings.put("font_title", "fonts/Trebuchet-MS.ttf");
                                        settings.put("font_title_bold", "fonts/Trebuchet-MS-Bold.ttf");
                                        settings.put("font_title_content", "Trebuchet MS");
                                        break;
                                    default:
                                        settings.put("font_title", "");
                                        settings.put("font_title_bold", "");
                                        settings.put("font_title_content", "");
                                        break;
                                }
                                break;
                            // all other elements are stored with their text as it is
                            default:
                                // A repeated element overwrites the earlier value, so the last
                                // occurrence wins.
                                settings.put(tag, text);
                                break;
                        }
                    }
            }
            eventType = parser.next();
        }
        // The parser is closed only after the loop ends; a parse exception propagates without
        // reaching this line.
        parser.close();

        InputStream stream = instance.context.getAssets().open("advert_js.html");
        // available() is taken as the full asset size and filled with a single read.
        byte[] buffer = new byte[stream.available()];
        // For an empty asset the buffer has length zero and read returns 0, which logs this
        // message, and advertScript becomes "".
        if (stream.read(buffer) == 0) {
            Log.v("GreatWhiteLabel Info", "Error in reading file 'advert_js.html'");
        }
        stream.close();
        advertScript = new String(buffer);

        // These three keys must be present in the config; if one is absent, get returns null and
        // split throws NullPointerException, leaving loaded false.
        tab1SectionTitles = settings.get("tab1_section_titles").split("\\|");
        tab1SectionFeeds = settings.get("tab1_section_feeds").split("\\|");
        tab1ArticleViewFeeds = settings.get("tab1_article_view_feeds").split("\\|");

        // "".split would return [""], a one-element array, so an empty setting is mapped to a
        // zero-length array instead.
        staticPageNames = !settings.get("static_page_names").equals("") ? settings.get("static_page_names").split("\\|", -1) : new String[0];
        staticPageIds = !settings.get("static_page_ids").equals("") ? settings.get("static_page_ids").split("\\|", -1) : new String[0];
        staticPageUrls = !settings.get("static_page_urls").equals("") ? settings.get("static_page_urls").split("\\|", -1) : new String[0];

        // Same empty-to-zero-length rule as for the static pages, so no ad entries are produced
        // from an empty setting.
        phoneListingAds = !settings.get("android_phone_listing_ads").equals("") ? settings.get("android_phone_listing_ads").split("_mo_ad_", -1) : new String[0];
        tabletListingAds = !settings.get("android_tablet_listing_ads").equals("") ? settings.get("android_tablet_listing_ads").split("_mo_ad_", -1) : new String[0];

        // The text must be a decimal integer such as "5"; anything else throws
        // NumberFormatException before loaded is set.
        ArticleCache.getInstance().totalPages = Integer.parseInt(settings.get("tab1_alert_section"));

        // Set last, so only a run that reaches the end counts as loaded.
        loaded = true;
    }
}
