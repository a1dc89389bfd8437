/*
 * Tests the main screen's section listing and the ListingAdapter behind it. readSection checks the
 * rows and their fields, loading more, pull to refresh and switching tabs.
 * failedFeedsRunTheFailurePath points feeds at a bad server and a bad path and counts the error
 * toasts and server hits. listingRows builds an adapter by hand to check the row types with ads
 * interleaved, thumbnail sizing, view recycling, and the search and favourites variants.
 */
package com.jalrarel.greatwhitelabel;

import static com.jalrarel.greatwhitelabel.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReadSectionTest {
    @Before
    public void setUp() throws Exception {
        startFeedServer();
        resetSingletons();
    }

    private static String rows(ListView list) {
        StringBuilder s = new StringBuilder();
        // Walks only the data positions between header and footer views and joins the item names,
        // which the feed sets to article ids.
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            s.append(((ArticleContent) list.getItemAtPosition(i)).name).append(' ');
        }
        return s.toString().trim();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void touch(View v, int action, float y) {
        // Arguments are down time 0, the current time, the action, x = 100, the given y, and no
        // meta state.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 100, y, 0));
    }

    @Test
    public void readSection() throws Exception {
        Activity_Main main = launchToMain();
        ListView list = main.findViewById(R.id.list_view);
        assertEquals("101 102 103 104 105", rows(list));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Floods & storms close coastal roads", text(row, R.id.headline));
        assertEquals("Heavy rain has cut off towns along the coast, and more is on the way.", text(row, R.id.abstract_text));
        assertEquals("Published 03 June 2024", text(row, R.id.date));
        // The first row uses type 1, a separate layout; listingRows shows which conditions drop it
        // back to 0.
        assertEquals(1, list.getAdapter().getItemViewType(0));

        // The more button loads the next page, which appends 106 and 107.
        main.findViewById(R.id.listing_more_button).performClick();
        waitForLoad();
        assertEquals("101 102 103 104 105 106 107", rows(list));

        SwipeRefreshLayout swipe = main.findViewById(R.id.swiperefresh);
        // A downward drag of 80dp from near the top, in pixels via the density, which the refresh
        // layout takes as a pull-to-refresh.
        float dp = main.getResources().getDisplayMetrics().density;
        touch(swipe, MotionEvent.ACTION_DOWN, 10);
        touch(swipe, MotionEvent.ACTION_MOVE, 80 * dp);
        touch(swipe, MotionEvent.ACTION_UP, 80 * dp);
        // Loading starts as soon as the finger lifts, and the refresh brings the list back to the
        // first page only.
        assertTrue(ArticleCache.getInstance().loading);
        waitForLoad();
        assertEquals("101 102 103 104 105", rows(list));
        // Advancing the looper 800 ms lets the refresh indicator finish before isRefreshing is
        // checked.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertFalse(swipe.isRefreshing());

        main.getActionBar().getTabAt(1).select();
        waitForLoad();
        assertEquals("201 202 203 204", rows(list));
    }

    @Test
    public void failedFeedsRunTheFailurePath() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bad.createContext("/", ex -> {
            hits.incrementAndGet();
            // One item whose publish date is not a date, so this feed cannot be read as valid.
            byte[] b = "<rss><channel><item><a_id>9</a_id><a_publish_date>soon</a_publish_date></item></channel></rss>".getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        bad.start();
        try {
            String url = "http://127.0.0.1:" + bad.getAddress().getPort() + "/?id=";
            Activity_Main main = launchToMain();
            AppConfig config = AppConfig.getInstance();
            // Tab 1 now reads a missing path on the feed server, and tab 2 reads the bad server.
            // Each tab adds exactly one error toast, so the count equals the tab index.
            config.tab1SectionFeeds[1] = "http://127.0.0.1:18080/none?section=sport";
            config.tab1SectionFeeds[2] = url;
            Arrays.fill(config.tab1ArticleViewFeeds, url);
            for (int tab = 1; tab < 3; tab++) {
                main.getActionBar().getTabAt(tab).select();
                waitForLoad();
                assertEquals(tab, ShadowToast.shownToastCount());
                assertEquals("A connection error occurred. Please try again.", ShadowToast.getTextOfLatestToast());
            }
            // So far only tab 2's fetch has reached the bad server.
            assertEquals(1, hits.get());
            // Each of these ids makes the article view finish, and the cache must not be left
            // loading. Exactly one of them reaches the server (two hits in total), and each adds
            // one toast, giving 5.
            for (String id : new String[]{"", "0", "9"}) {
                Activity_ArticleView view = Robolectric.buildActivity(Activity_ArticleView.class,
                        new Intent().putExtra("articleID", id).putExtra("articleSource", "listing")).setup().get();
                idleUntil(view::isFinishing);
                assertFalse(ArticleCache.getInstance().loading);
            }
            assertEquals(2, hits.get());
            assertEquals(5, ShadowToast.shownToastCount());
        } finally {
            bad.stop(0);
        }
    }

    @Test
    public void listingRows() throws Exception {
        Activity_Main main = launchToMain();
        AppConfig config = AppConfig.getInstance();
        ArticleCache cache = ArticleCache.getInstance();
        ArrayList<ArticleContent> articles = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            articles.add(new ArticleContent());
            // Every article's summary holds a thumbnail URL, which the first-row type needs (see
            // the empty-summary case below).
            articles.get(i).summary = "http://127.0.0.1:18080/media/n101a_t.png";
        }
        // With two ads, 12 articles become 14 rows: type 1 at position 0, the ads at 5 and 11 as
        // types 2 and 3, and type 0 elsewhere.
        config.phoneListingAds = new String[]{"<i>ad0</i>", "<i>ad1</i>"};
        ListingAdapter listing = new ListingAdapter(main, 1, "listing");
        listing.setItems(articles);
        assertEquals(14, listing.getCount());
        assertEquals(4, listing.getViewTypeCount());
        int[] types = new int[14];
        for (int i = 0; i < 14; i++) {
            types[i] = listing.getItemViewType(i);
        }
        assertArrayEquals(new int[]{1, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 3, 0, 0}, types);
        // a decimal comma in the ratio, and a recycled row shows what the last article hid
        config.settings.put("thumbnail_aspect_ratio", "1,5");
        config.settings.put("listing_hide_date", "yes");
        articles.get(1).imageUrl = "Match of the week";
        articles.get(2).url = "Updated today";
        ListView list = main.findViewById(R.id.list_view);
        View row = listing.getView(1, null, list);
        // Height 80 follows from a ratio of 1.5 read despite the comma.
        assertEquals(80, row.findViewById(R.id.thumbnail).getLayoutParams().height);
        // The row is bound to position 2 and then back to position 1. Each view that one article
        // hid must have its height restored to WRAP_CONTENT when the other binds.
        listing.getView(2, row, list);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, row.findViewById(R.id.abstract_text).getLayoutParams().height);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, row.findViewById(R.id.updated).getLayoutParams().height);
        listing.getView(1, row, list);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, row.findViewById(R.id.date).getLayoutParams().height);
        // Once the last page has been reached, the first row drops to type 0. lastPage is then
        // reset so later adapters are unaffected.
        cache.lastPage = cache.totalPages;
        assertEquals(0, listing.getItemViewType(0));
        cache.lastPage = 0;
        // Search and favourites adapters insert no ads, giving 12 rows, and use type 0 for the
        // first row.
        for (String type : new String[]{"search", "favourites"}) {
            ListingAdapter other = new ListingAdapter(main, 1, type);
            other.setItems(articles);
            assertEquals(12, other.getCount());
            assertEquals(0, other.getItemViewType(0));
        }
        // An empty summary on the first article also gives its row type 0.
        articles.get(0).summary = "";
        listing.setItems(articles);
        assertEquals(0, listing.getItemViewType(0));
        // "search_results_per_page" caps a search adapter's rows, so 12 articles show as 3.
        config.settings.put("search_results_per_page", "3");
        ListingAdapter search = new ListingAdapter(main, 1, "search");
        search.setItems(articles);
        assertEquals(3, search.getCount());
    }
}
