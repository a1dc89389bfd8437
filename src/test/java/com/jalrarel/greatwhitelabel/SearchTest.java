/*
 * Drives a search from the main screen's search action view against the local feed server and
 * checks which article names the results list shows, and in what order, as pages load. Each test
 * starts with reset singletons, a started feed server and a launched main activity. search submits
 * the query, builds the results activity by hand from the intent it caused, and waits through the
 * loading overlay before resuming it; more repeats that wait after the footer button. The expected
 * lists grow by five names a page.
 */
package com.jalrarel.greatwhitelabel;

import static com.jalrarel.greatwhitelabel.AppTestSupport.*;
import static org.junit.Assert.*;

import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private Activity_Main main;

    @Before
    public void setUp() throws Exception {
        resetSingletons();
        startFeedServer();
        main = launchToMain();
    }

    private Activity_SearchResults search(String q) {
        ((SearchView) FavouritesTest.menu(main).findItem(R.id.action_search).getActionView()).setQuery(q, true);
        ActivityController<Activity_SearchResults> c = Robolectric.buildActivity(Activity_SearchResults.class, nextStarted(main, Activity_SearchResults.class)).create();
        // By create the results activity has opened the loading overlay, so it is followed and the
        // load awaited before start, resume and visible, leaving the list filled on return.
        follow(c.get(), Activity_LoadingOverlay.class);
        waitForLoad();
        return c.start().resume().visible().get();
    }

    private static String ids(Activity_SearchResults s) {
        ListView list = s.findViewById(R.id.article_list);
        StringBuilder b = new StringBuilder();
        // The adapter also counts footer rows, which are not articles, so the loop stops before
        // them.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            b.append(((ArticleContent) list.getAdapter().getItem(i)).name).append(' ');
        }
        return b.toString().trim();
    }

    /**
     * Clicks the footer's more button and waits through the overlay and load as search does, so
     * the next page is in the list on return.
     */
    private static void more(Activity_SearchResults s) {
        s.findViewById(R.id.listing_more_button).performClick();
        follow(s, Activity_LoadingOverlay.class);
        waitForLoad();
    }

    @Test
    public void queryListsMatchesFooterLoadsMoreRowOpensAndNoMatchSaysSo() {
        Activity_SearchResults s = search("the");
        assertEquals("301 101 201 102 103", ids(s));
        more(s);
        assertEquals("301 101 201 102 103 202 104 302 105 203", ids(s));
        // Index 6 is the seventh row, 104 in the list above; its article view must show this
        // headline once loaded.
        FavouritesTest.tap(s.findViewById(R.id.article_list), 6);
        Activity_ArticleView article = follow(s, Activity_ArticleView.class);
        waitForLoad();
        assertEquals("City council approves new budget", ((TextView) article.findViewById(R.id.headline)).getText().toString());
        // A query with no match gives a toast rather than a list; the activity returned is not
        // checked.
        search("zzz");
        assertEquals("There are no search results", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void laterPagesAppendInOrderAndANewSearchStartsAfresh() {
        Activity_SearchResults s = search("the");
        more(s);
        more(s);
        // The third page has only two names, so twelve match in all and the last page is short.
        assertEquals("301 101 201 102 103 202 104 302 105 203 106 107", ids(s));
        // A fresh search from main shows only the new matches, four here, and keeps none of the
        // earlier pages.
        assertEquals("101 102 203 107", ids(search("rain")));
    }
}
