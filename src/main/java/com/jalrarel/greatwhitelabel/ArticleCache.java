/*
 * Keeps the app's article data in one process-wide ArticleCache: listing pages per section, fully
 * fetched articles with their fetch times, favourites, a sorted and capped tab list, and search
 * results. loadListingPage, searchArticles and fetchArticle build a feed URL from AppConfig and
 * request it with AsyncHttpClient. They pull-parse the XML reply into ArticleContent objects,
 * store them through getInstance(), and then run the caller's success or failure Runnable. The
 * shared loading flag is raised before each request and lowered on every callback path, and the
 * listing and search calls return early while it is raised. saveCache serialises the whole object
 * to a file under cacheDir and loadCache copies the saved lists back, so getInstance must be
 * called and cacheDir set before either is used.
 */
package com.jalrarel.greatwhitelabel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import org.apache.http.Header;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * DefaultLocale covers the locale-less toLowerCase used to build the cache file name in loadCache
 * and saveCache.
 */
@SuppressLint("DefaultLocale")
public class ArticleCache implements Serializable {

    public transient String tag = "GreatWhiteLabel";
    /**
     * loading is set to true just before each HTTP request and back to false in every success,
     * failure and parse-error path; loadListingPage and searchArticles return without running
     * either callback while it is true.
     */
    transient boolean loading, pending, busy;
    /**
     * loaded is set to true by loadCache after a read attempt, whether or not a saved file was
     * found.
     */
    boolean loaded = false, dirty = false;
    public String searchQuery = "";
    /**
     * Seeded from SharedPreferences when the singleton is first created.
     */
    public int badgeNumber = 0;

    /**
     * currentSection must equal one of AppConfig's tab1SectionTitles, because its indexOf position
     * selects the entry in pageItems, pageNumbers, lastFetchTimes and the feed arrays; a title
     * that is not in the list gives -1.
     */
    transient String cacheDir, currentSection;
    /**
     * Page number of the most recent searchArticles request; it is reset to 0 together with
     * searchResults.
     */
    transient int searchPage;

    // one list of articles per section, indexed like tab1SectionTitles
    ArrayList<ArrayList<ArticleContent>> pageItems;
    /**
     * Last requested page for each section, at the same index as pageItems.
     */
    ArrayList<Integer> pageNumbers;
    /**
     * Epoch seconds of each section's last fully parsed listing. A value of 0 means the section
     * was never loaded, so the five-minute freshness check in loadListingPage never passes for it.
     */
    private ArrayList<Long> lastFetchTimes;

    ArrayList<ArticleContent> favourites;

    /**
     * feedItems and feedTimes are parallel lists: the article at position i was fetched at
     * feedTimes[i] epoch seconds. Every add and remove touches both lists so that the positions
     * stay aligned.
     */
    ArrayList<ArticleContent> feedItems;
    private ArrayList<Long> feedTimes;

    /**
     * Kept sorted case-insensitively and trimmed to a configured maximum by addTab.
     */
    ArrayList<String> tabs;
    /**
     * Transient, so search results are never written to the cache file and start empty on each new
     * instance.
     */
    transient ArrayList<ArticleContent> searchResults;

    /**
     * Both fields start at -1, so isAtEnd returns true until one of them is changed.
     */
    int lastPage = -1, totalPages = -1;

    // static reference to the singleton instance
    private static ArticleCache instance;

    // static method to get the (unique) instance of the Singleton object
    public static ArticleCache getInstance() {

        // lazy implementation / instantiation
        if (instance == null) {

            instance = new ArticleCache();

            instance.pageItems = new ArrayList<>(0);
            instance.pageNumbers = new ArrayList<>(0);
            instance.lastFetchTimes = new ArrayList<>(0);

            // The loop variable is only used for counting: three titles give three empty lists,
            // three page numbers of 0 and three fetch times of 0.
            List<String> tab1SectionTitles = Arrays.asList(AppConfig.getInstance().tab1SectionTitles);
            for (String s : tab1SectionTitles) {
                instance.pageItems.add(new ArrayList<ArticleContent>(0));
                instance.pageNumbers.add(0);
                instance.lastFetchTimes.add(0L);
            }

            instance.loading = false;
            instance.searchResults = new ArrayList<>(0);
            instance.feedItems = new ArrayList<>(0);
            instance.feedTimes = new ArrayList<>(0);
            instance.tabs = new ArrayList<>(0);
            instance.favourites = new ArrayList<>(0);

            // On a newly constructed object badgeNumber is still 0, so the stored count is read
            // from a preferences file named after app_display_name, with 0 as the default when no
            // value is stored.
            if (instance.badgeNumber == 0) {
                SharedPreferences sp = AppConfig.getInstance().context.getSharedPreferences(
                        "GreatWhiteLabel - " + AppConfig.getInstance().settings.get("app_display_name"), Context.MODE_PRIVATE);
                instance.badgeNumber = sp.getInt("badgeNumber", 0);
            }
        }

        // the existing ArticleCache object, or the new one
        return instance;

    }

    /**
     * Matches articles by name only. It returns true when the article was added and false when an
     * article with the same name was removed.
     */
    boolean toggleFavourite (ArticleContent article) {

        boolean isFavourite = true;

        // The first pass only decides whether an article with the same name is already in the
        // list.
        for (ArticleContent articleContent : favourites) {
            if (articleContent.name.equals(article.name)) {
                isFavourite = false;
                break;
            }
        }

        if (!isFavourite) {
            // The second loop stops at the same first match, so index points at that entry; only
            // that entry is removed, even if later entries share the name.
            int index = -1;
            for (ArticleContent articleContent : favourites) {
                index++;
                if (articleContent.name.equals(article.name)) {
                    break;
                }
            }
            favourites.remove(index);
        } else {
            favourites.add(article);
        }

        return isFavourite;

    }

    /**
     * Duplicates are detected with case-sensitive contains, so "News" and "news" both get in. They
     * are sorted next to each other because the sort ignores case.
     */
    void addTab (String tab) {

        if (!tabs.contains(tab)) {

            tabs.add(tab);

            Collections.sort(tabs, new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    return s1.compareToIgnoreCase(s2);
                }
            });

            // The cap comes from the tab1_articles_per_page setting; a value that is not numeric
            // makes parseInt throw here.
            int maxTabs = Integer.parseInt(AppConfig.getInstance().settings.get("tab1_articles_per_page"));

            ArrayList<String> tabsToAdd = new ArrayList<>();
            // Keeps the first maxTabs entries in sorted order. For example, with a cap of 3 and
            // tabs a, b, c, adding "d" sorts to a, b, c, d and keeps a, b, c, so the new tab is
            // dropped.
            if (tabs.size() >= maxTabs) {
                for (int i = 0; i < maxTabs; i++) {
                    tabsToAdd.add(tabs.get(i));
                }
            } else {
                tabsToAdd.addAll(tabs);
            }

            tabs.clear();
            tabs.addAll(tabsToAdd);

            // Writes the whole cache, including the trimmed tab list, to disk at once.
            saveCache();

        }

    }

    /**
     * True when the last page loaded equals the reported total; both start at -1, so a new
     * instance reports true.
     */
    boolean isAtEnd () {
        return lastPage == totalPages;
    }

    /**
     * Runs success at once for type "favourites", or when the id is already in feedItems and
     * fresh. Otherwise it fetches feedUrl + articleId and appends every parsed item to feedItems,
     * dropping the stale entry it replaces.
     * articleId must be numeric, or parseInt throws.
     */
    void fetchArticle(final String articleId, final String type, final Runnable success, final Runnable failure) {

        ArticleContent articleContent = null;
        String feedUrl = "";
        int index = -1;

        // An empty id, or one that parses to zero such as "0" or "00", fails at once, before the
        // cache or the type is checked.
        if (articleId.equals("") || Integer.parseInt(articleId) == 0)
        {
            failure.run();
            return;
        }

        // index follows the loop position, so when a match is found it is the article's position
        // in both feedItems and feedTimes.
        for (ArticleContent content : feedItems) {
            index++;
            if (content.name.equals(articleId)) {
                articleContent = content;
                break;
            }
        }

        if (articleContent != null) {
            long lastFetchTime = feedTimes.get(index);
            // Times are compared in whole seconds, matching the division by 1000 used when
            // feedTimes entries are stored.
            long currentTime = System.currentTimeMillis() / 1000;

            // cached articles stay fresh for six hours
            if (currentTime - lastFetchTime < 6 * 60 * 60) {
                success.run();
                return;
            }
        }

        // "listing" takes the article feed at currentSection's position in tab1ArticleViewFeeds,
        // and "search" takes the search_view_feed setting. Any other type leaves feedUrl empty, so
        // the request URL is the bare id.
        switch (type) {

            case "listing":
                feedUrl = AppConfig.getInstance().tab1ArticleViewFeeds
                        [Arrays.asList(AppConfig.getInstance().tab1SectionTitles).indexOf(currentSection)];
                break;

            case "search":
                feedUrl = AppConfig.getInstance().settings.get("search_view_feed");
                break;

            // Favourites are served from the favourites list, so no request is made; this case is
            // reached only after the id check and the cache check.
            case "favourites":

                success.run();
                return;

        }

        // Raised so that concurrent listing and search loads are refused until this request's
        // callback clears it.
        loading = true;

        String articleUrl = feedUrl + articleId;

        AsyncHttpClient client = new AsyncHttpClient();

        // Each request gets up to three retries before onFailure runs.
        client.setMaxRetriesAndTimeout(3, 10);

        client.get(articleUrl, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {

                // Callbacks reach the cache through getInstance() rather than the enclosing
                // object; for the singleton both are the same object.
                getInstance().loading = false;
                failure.run();

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                ArticleContent article = null;

                // Decodes the body with the platform default charset.
                String xmlString = new String(response);

                try {

                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser parser = factory.newPullParser();

                    parser.setInput(new StringReader(xmlString));

                    // Advances once past the start of the document, so the loop begins with the
                    // first real event.
                    parser.next();
                    int eventType = parser.getEventType();
                    // currentTag routes text to a field. text keeps the last trimmed text seen, so
                    // the END_TAG branch can tell that an element produced no content.
                    String currentTag = "";
                    String text = "";

                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            // Only an "item" start tag creates an article; any other start tag
                            // just records its name for the text that follows.
                            case XmlPullParser.START_TAG:
                                currentTag = parser.getName();
                                if (currentTag.equals("item")) {
                                    article = new ArticleContent();
                                }
                                break;
                            // Plain text and CDATA are handled alike. Whitespace between a closing
                            // tag and the next tag arrives with currentTag reset to "" and falls
                            // to the default branch.
                            case XmlPullParser.TEXT:
                            case XmlPullParser.CDSECT:
                                text = parser.getText().trim();

                                if (article != null) {
                                    switch (currentTag) {
                                        case "a_id":
                                            article.name = text;
                                            break;
                                        case "a_abstract":
                                            article.apiKey = text;
                                            break;
                                        case "a_sub_headline":
                                            article.category = text;
                                            break;
                                        case "a_headline":
                                            article.logTag = text;
                                            break;
                                        case "a_url":
                                            article.author = text;
                                            break;
                                        case "a_publish_date":
                                            // A publish date that is not a plain integer throws
                                            // here, and the catch below turns that into failure.
                                            article.timestamp = Long.parseLong(text);
                                            break;
                                        case "a_updated":
                                            article.url = text;
                                            break;
                                        case "a_author":
                                            article.cachePath = text;
                                            break;
                                        case "a_thumbnail":
                                            article.summary = text;
                                            break;
                                        case "a_content":
                                            article.date = text;
                                            break;
                                        // Repeatable child elements are added to lists in document
                                        // order, so several images or attachments of one item keep
                                        // their relative positions.
                                        case "ai_resized":
                                            article.newsItems.add(text);
                                            break;
                                        case "ai_thumbnail":
                                            article.mediaItems.add(text);
                                            break;
                                        case "ai_caption":
                                            article.articleIds.add(text);
                                            break;
                                        case "ai_source":
                                            article.searchIds.add(text);
                                            break;
                                        case "aa_filename":
                                            article.tags.add(text);
                                            break;
                                        case "aa_media_description":
                                            article.images.add(text);
                                            break;
                                        case "ai_media_resized":
                                            article.links.add(text);
                                            break;
                                        case "ai_media_thumbnail":
                                            article.videos.add(text);
                                            break;
                                        case "aa_link":
                                            article.comments.add(text);
                                            break;
                                        case "aa_description":
                                            article.sections.add(text);
                                            break;
                                        case "a_related_id":
                                            article.authors.add(text);
                                            break;
                                        case "a_related_headline":
                                            article.categories.add(text);
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                break;
                            case XmlPullParser.END_TAG:
                                // Closing tags only matter while an item is being built; outside
                                // an item they just clear currentTag.
                                if (article != null) {

                                    if (parser.getName().equals("item"))
                                    {

                                        // Each finished item is appended with the current fetch
                                        // time, in place of any stale entry with the same name,
                                        // so the lookup at the top of this method finds it.
                                        for (int i = 0; i < ArticleCache.getInstance().feedItems.size(); i++) {
                                            if (ArticleCache.getInstance().feedItems.get(i).name.equals(article.name)) {
                                                ArticleCache.getInstance().feedItems.remove(i);
                                                ArticleCache.getInstance().feedTimes.remove(i);
                                                break;
                                            }
                                        }
                                        ArticleCache.getInstance().feedItems.add(article);
                                        ArticleCache.getInstance().feedTimes.add(System.currentTimeMillis() / 1000);

                                        // Clearing article stops text after the closing item tag
                                        // from being written into the stored object.
                                        article = null;

                                    }
                                    else if (currentTag.equals("ai_caption") && text.equals(""))
                                    {
                                            article.articleIds.add(text);
                                    }
                                    else if (currentTag.equals("ai_source") && text.equals(""))
                                    {
                                            article.searchIds.add(text);
                                    }

                                }
                                // Reset so that whitespace after a closing tag is not assigned to
                                // the element that just closed.
                                currentTag = "";
                                break;
                        }
                        eventType = parser.next();
                    }

                } catch (Exception e) {

                    getInstance().loading = false;
                    failure.run();
                    return;

                }

                // success runs once the whole document is parsed, even if no item in it carried
                // the requested id.
                getInstance().loading = false;

                success.run();

            }
        });

    }

    /**
     * The file name is app_display_name plus " Cache", lower-cased with spaces turned to
     * underscores; for example "My News" becomes "my_news_cache" inside cacheDir.
     */
    void loadCache() {

        String fileName = AppConfig.getInstance().settings.get("app_display_name") + " Cache";
        File cachedFile = new File(cacheDir, fileName.toLowerCase().replace(" ", "_"));

        FileInputStream fis = null;
        ObjectInputStream ois = null;

        ArticleCache cachedInstance = null;

        try {

            fis = new FileInputStream(cachedFile);
            ois = new ObjectInputStream(fis);

            // A missing file, a read error or a failed cast leaves cachedInstance null, so the
            // in-memory lists stay as they are.
            cachedInstance = (ArticleCache) ois.readObject();

        } catch (Exception ignored) {

        } finally {

            try {
                if (ois != null) {
                    ois.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception ignored) {

            }

        }

        // Only the seven list fields are copied, and any saved list that is null becomes an empty
        // one. The restored per-section lists replace the ones sized in getInstance, so their
        // length is whatever was saved.
        if (cachedInstance != null) {
            pageItems = cachedInstance.pageItems == null ? new ArrayList<ArrayList<ArticleContent>>() : cachedInstance.pageItems;
            pageNumbers = cachedInstance.pageNumbers == null ? new ArrayList<Integer>() : cachedInstance.pageNumbers;
            lastFetchTimes = cachedInstance.lastFetchTimes == null ? new ArrayList<Long>() : cachedInstance.lastFetchTimes;
            favourites = cachedInstance.favourites == null ? new ArrayList<ArticleContent>() : cachedInstance.favourites;
            feedItems = cachedInstance.feedItems == null ? new ArrayList<ArticleContent>() : cachedInstance.feedItems;
            feedTimes = cachedInstance.feedTimes == null ? new ArrayList<Long>() : cachedInstance.feedTimes;
            tabs = cachedInstance.tabs == null ? new ArrayList<String>() : cachedInstance.tabs;
        }

        // Sets the flag on the static singleton, which is this object when called through
        // getInstance().
        instance.loaded = true;
    }

    /**
     * page -1 means "refresh if stale", page 0 restarts the current section, and a higher page
     * appends to what the section already holds.
     */
    void loadListingPage(final int page, final Runnable success, final Runnable failure) {

        // While any request is in flight this returns without running success or failure.
        if (loading) {
            return;
        }

        // The page parameter is "mopage" unless the cms setting is exactly "Preditor", in which
        // case it is "page".
        String pagination = "mopage";
        if (AppConfig.getInstance().settings.get("cms").equals("Preditor")) {
            pagination = "page";
        }

        if (page == -1) {

            long lastFetch = lastFetchTimes.get(Arrays.asList(AppConfig.getInstance().tab1SectionTitles).indexOf(currentSection));
            // Within five minutes of the last full load, cached items are reported as current. For
            // example, a load at 1000 s is reused until 1299 s, and at 1300 s the section reloads
            // from page 0.
            if (System.currentTimeMillis() / 1000 - lastFetch < 5 * 60) {
                success.run();
                return;
            }

            loadListingPage(0, success, failure);

            return;
        }

        // Restarting clears the section's items, so page 0 results replace the old list instead of
        // being added to it.
        if (page == 0) {
            pageNumbers.set(Arrays.asList(AppConfig.getInstance().tab1SectionTitles).indexOf(currentSection), 0);
            pageItems.get(Arrays.asList(AppConfig.getInstance().tab1SectionTitles).indexOf(currentSection)).clear();
        }

        if (pageNumbers.get(Arrays.asList(AppConfig.getInstance().tab1SectionTitles).indexOf(currentSection)) != page) {
            pageNumbers.set(Arrays.asList(AppConfig.getInstance().tab1SectionTitles).indexOf(currentSection), page);
        }

        loading = true;

        // The section feed must already carry a query string, because the page parameter is joined
        // with "&", giving for example "&mopage=2" for page 2.
        String listingUrl = AppConfig.getInstance().tab1SectionFeeds
                [Arrays.asList(AppConfig.getInstance().tab1SectionTitles).indexOf(currentSection)] + "&" + pagination + "=" + page;

        AsyncHttpClient client = new AsyncHttpClient();

        client.setMaxRetriesAndTimeout(3, 10);

        client.get(listingUrl, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {

                getInstance().loading = false;
                failure.run();

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                ArticleContent article = null;

                String xmlString = new String(response);

                try {

                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser parser = factory.newPullParser();

                    parser.setInput(new StringReader(xmlString));

                    parser.next();
                    int eventType = parser.getEventType();
                    String currentTag = "";

                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                currentTag = parser.getName();
                                if (currentTag.equals("item")) {
                                    article = new ArticleContent();
                                }
                                break;
                            case XmlPullParser.TEXT:
                            case XmlPullParser.CDSECT:
                                // Text is not trimmed here, so values are stored as sent; count
                                // fields with surrounding whitespace make parseInt throw and fail
                                // the whole load.
                                String text = parser.getText();

                                if (article != null) {
                                    switch (currentTag) {
                                        case "a_id":
                                            article.name = text;
                                            break;
                                        case "a_abstract":
                                            article.apiKey = text;
                                            break;
                                        case "a_headline":
                                            article.logTag = text;
                                            break;
                                        case "a_publish_date":
                                            article.timestamp = Long.parseLong(text);
                                            break;
                                        case "a_updated":
                                            article.url = text;
                                            break;
                                        case "a_author":
                                            article.cachePath = text;
                                            break;
                                        case "a_thumbnail":
                                            article.summary = text;
                                            break;
                                        case "a_comment_count":
                                            article.count = Integer.parseInt(text);
                                            break;
                                        case "a_media_count":
                                            article.offset = Integer.parseInt(text);
                                            break;
                                        case "a_document_count":
                                            article.total = Integer.parseInt(text);
                                            break;
                                        case "a_speechkit":
                                            article.link = text;
                                            break;
                                        case "a_featured_title":
                                            article.imageUrl = text;
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                break;
                            case XmlPullParser.END_TAG:
                                // Only closing item tags store the article; every other closing
                                // tag just clears currentTag.
                                if (parser.getName().equals("item"))
                                {

                                    if (article != null) {

                                        AppConfig appConfig = AppConfig.getInstance();

                                        // The section index is computed from currentSection when
                                        // the response is parsed, so the items go to whichever
                                        // section is current at that moment.
                                        ArticleCache.getInstance().
                                                pageItems.get(Arrays.asList(appConfig.tab1SectionTitles).indexOf(currentSection)).add(article);
                                        article = null;

                                    }

                                }
                                currentTag = "";
                                break;
                        }
                        eventType = parser.next();
                    }

                } catch (Exception e) {

                    // A parse error leaves any items already appended and does not update the
                    // fetch time, so the next -1 request reloads the section.
                    getInstance().loading = false;
                    failure.run();
                    return;

                }

                getInstance().loading = false;

                // The freshness time is recorded only after the whole document parsed, which
                // starts the five-minute window used for page -1.
                getInstance().lastFetchTimes.set(Arrays.asList(AppConfig.getInstance().tab1SectionTitles).indexOf(currentSection),
                        System.currentTimeMillis() / 1000);

                success.run();

            }

        });

    }

    /**
     * Works like loadListingPage but stores results in the transient searchResults. Page -1 is
     * treated as page 0 with no freshness check, so every such call clears the results and
     * searches again.
     */
    void searchArticles(final String query, final int page, final Runnable success, final Runnable failure) {

        if (loading) {
            return;
        }

        String feedUrl = "";

        String pagination = "mopage";
        if (AppConfig.getInstance().settings.get("cms").equals("Preditor")) {
            pagination = "page";
        }

        if (page == -1) {
            searchArticles(query, 0, success, failure);
            return;
        }

        // Page 0 clears earlier results; other pages add to them.
        if (page == 0) {
            searchPage = 0;
            searchResults.clear();
        }

        if (searchPage != page) {
            searchPage = page;
        }

        loading = true;

        try {
            // The query is URL-encoded as UTF-8 before the page parameter is appended; for example
            // "red car" becomes "red+car".
            feedUrl = AppConfig.getInstance().settings.get("search_feed")
                    + URLEncoder.encode(query, "UTF-8") + "&" + pagination + "=" + page;

        } catch (Exception ignored) {

        }

        AsyncHttpClient client = new AsyncHttpClient();

        client.setMaxRetriesAndTimeout(3, 10);

        client.get(feedUrl, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {

                getInstance().loading = false;
                failure.run();

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                ArticleContent article = null;

                String xmlString = new String(response);

                try {

                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser parser = factory.newPullParser();

                    parser.setInput(new StringReader(xmlString));

                    parser.next();
                    int eventType = parser.getEventType();
                    String currentTag = "";

                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                currentTag = parser.getName();
                                if (currentTag.equals("item")) {
                                    article = new ArticleContent();
                                }
                                break;
                            case XmlPullParser.TEXT:
                            case XmlPullParser.CDSECT:
                                // Like the listing parser, text is stored untrimmed, and numeric
                                // fields must parse cleanly or the search fails.
                                String text = parser.getText();

                                if (article != null) {
                                    switch (currentTag) {
                                        case "a_id":
                                            article.name = text;
                                            break;
                                        case "a_abstract":
                                            article.apiKey = text;
                                            break;
                                        case "a_headline":
                                            article.logTag = text;
                                            break;
                                        case "a_publish_date":
                                            article.timestamp = Long.parseLong(text);
                                            break;
                                        case "a_updated":
                                            article.url = text;
                                            break;
                                        case "a_author":
                                            article.cachePath = text;
                                            break;
                                        case "a_thumbnail":
                                            article.summary = text;
                                            break;
                                        case "a_comment_count":
                                            article.count = Integer.parseInt(text);
                                            break;
                                        case "a_media_count":
                                            article.offset = Integer.parseInt(text);
                                            break;
                                        case "a_document_count":
                                            article.total = Integer.parseInt(text);
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                break;
                            case XmlPullParser.END_TAG:
                                if (parser.getName().equals("item"))
                                {

                                    if (article != null) {

                                        // Each finished item is appended in document order, after
                                        // any results from earlier pages.
                                        getInstance().searchResults.add(article);
                                        article = null;

                                    }

                                }
                                currentTag = "";
                                break;
                        }
                        eventType = parser.next();
                    }

                } catch (Exception e) {

                    // On a parse error, results parsed before it remain in searchResults.
                    getInstance().loading = false;
                    failure.run();
                    return;

                }

                getInstance().loading = false;

                success.run();

            }

        });

    }

    /**
     * Serialises the whole object, skipping transient fields, to the same file name loadCache
     * reads.
     */
    void saveCache() {

        String fileName = AppConfig.getInstance().settings.get("app_display_name") + " Cache";
        File cachedFile = new File(cacheDir, fileName.toLowerCase().replace(" ", "_"));

        FileOutputStream fos = null;
        ObjectOutputStream out = null;

        try {

            fos = new FileOutputStream(cachedFile);
            out = new ObjectOutputStream(fos);
            out.writeObject(this);

        } catch (Exception exception) {

            try {

                if (out != null) {
                    out.close();
                }
                if (fos != null) {
                    fos.close();
                }

                // delete returns false when the file could not be removed, and that case is only
                // logged.
                if (!cachedFile.delete()) {
                    Log.v("GreatWhiteLabel Info", "Error in deleting file '" + fileName + "'");
                }

            } catch (Exception ignored) {

            }

        } finally {

            // Runs after success and after failure alike, closing the output stream before the
            // file stream it wraps.
            try {
                if (out != null) {
                    out.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ignored) {

            }
        }

    }

}
