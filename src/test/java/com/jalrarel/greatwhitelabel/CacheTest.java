/*
 * Robolectric tests of ArticleCache. One test checks that sections and favourites survive a
 * simulated restart. Another checks the freshness windows that decide between fetching and
 * answering from memory. The rest cover tab sorting and capping, toggling favourites by name, and
 * loading without a cache file. The freshness test ages entries by writing into private timestamp
 * lists. It then tells a fetch from a cache hit by whether loading is set and whether the callback
 * ran at once.
 */
package com.jalrarel.greatwhitelabel;

import static com.jalrarel.greatwhitelabel.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import za.org.jalridex.JalriDex.Activity_Launcher;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ArticleCache cache;

    @Before
    public void setUp() throws Exception {
        resetSingletons();
        startFeedServer();
    }

    /**
     * Sets the cache directory and current section directly, so loads can run without going
     * through the activities.
     */
    private ArticleCache loaded() throws Exception {
        AppConfig.initialize(app).loadConfig();
        cache = ArticleCache.getInstance();
        cache.cacheDir = app.getCacheDir().getPath();
        cache.currentSection = "News";
        return cache;
    }

    private static List<String> names(List<ArticleContent> items) {
        List<String> n = new ArrayList<>();
        items.forEach(a -> n.add(a.name));
        return n;
    }

    private static ArticleContent article(String name) {
        ArticleContent a = new ArticleContent();
        a.name = name;
        return a;
    }

    @Test
    public void sectionsAndFavouritesReadBackAtNextStart() throws Exception {
        Activity_Main main = launchToMain();
        ListView list = main.findViewById(R.id.list_view);
        // Drops intents queued earlier, so follow sees the article view started by the click.
        shadowOf(app).clearNextStartedActivities();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity_ArticleView view = follow(main, Activity_ArticleView.class);
        waitForLoad();
        RoboMenu menu = new RoboMenu(view);
        view.onCreateOptionsMenu(menu);
        view.onOptionsItemSelected(menu.findItem(R.id.menu_favourite));
        List<String> section = names(ArticleCache.getInstance().pageItems.get(0));
        assertEquals(5, section.size());

        // Clearing the singletons acts as a new process, while the cache file on disk stays, so
        // the splash screen reads back the same five items and the one favourite.
        resetSingletons();
        Activity splash = follow(Robolectric.buildActivity(Activity_Launcher.class).setup().get(), Activity_SplashScreen.class);
        assertEquals(section, names(ArticleCache.getInstance().pageItems.get(0)));
        assertEquals(Arrays.asList(section.get(0)), names(ArticleCache.getInstance().favourites));
        // Lets the splash screen run until it starts its next activity before the test ends.
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
    }

    @SuppressWarnings("unchecked")
    private void age(String times, long seconds) throws Exception {
        Field f = ArticleCache.class.getDeclaredField(times);
        f.setAccessible(true);
        ((List<Long>) f.get(cache)).set(0, System.currentTimeMillis() / 1000 - seconds);
    }

    /** Runs a load and checks whether it went to the feed server or answered from the cache. */
    private void fetches(boolean expected, Consumer<Runnable> load) {
        // A fetch sets loading and calls back later, while a cache hit calls back at once; so
        // expected true means loading is true and done is still false.
        boolean[] done = {false};
        load.accept(() -> done[0] = true);
        assertEquals(expected, cache.loading);
        assertNotEquals(expected, done[0]);
        idleUntil(() -> done[0]);
    }

    @Test
    public void freshSectionAndArticleAreNotFetchedAgain() throws Exception {
        loaded();
        Runnable failed = () -> fail("load failed");
        Consumer<Runnable> section = ok -> cache.loadListingPage(-1, ok, failed);
        Consumer<Runnable> article = ok -> cache.fetchArticle("101", "listing", ok, failed);
        fetches(true, section);
        // Aged 290 seconds, the section is served from memory; aged 310 seconds, it is fetched
        // again, so the window lies between the two.
        age("lastFetchTimes", 290);
        fetches(false, section);
        age("lastFetchTimes", 310);
        fetches(true, section);
        fetches(true, article);
        // Articles use a window of about six hours: 10 seconds short of it is a hit, and 10
        // seconds past it fetches.
        age("feedTimes", 6 * 3600 - 10);
        fetches(false, article);
        age("feedTimes", 6 * 3600 + 10);
        fetches(true, article);
        // the fetched copy takes the stale one's place
        fetches(false, article);
        // After the refetch there is still one item named "101", not two.
        assertEquals(Arrays.asList("101"), names(cache.feedItems));
    }

    @Test
    public void addTabSortsIgnoringCaseAndKeepsTheFirstMax() throws Exception {
        loaded();
        // Caps the tabs at 3. The inputs sort without regard to case as a, B, c, D, the D falls
        // past the cap, and the second "a" does not appear twice.
        AppConfig.getInstance().settings.put("tab1_articles_per_page", "3");
        for (String t : new String[]{"c", "B", "a", "D", "a"}) {
            cache.addTab(t);
        }
        assertEquals(Arrays.asList("a", "B", "c"), cache.tabs);
    }

    @Test
    public void toggleFavouriteAddsAndRemovesByName() throws Exception {
        loaded();
        ArticleContent other = article("8");
        // Returns true when it adds and false when it removes; the match is by name, so a new
        // object named "7" removes the first one.
        assertTrue(cache.toggleFavourite(article("7")));
        assertTrue(cache.toggleFavourite(other));
        assertFalse(cache.toggleFavourite(article("7")));
        assertEquals(Arrays.asList(other), cache.favourites);
    }

    @Test
    public void loadCacheWithNoFileKeepsTheLists() throws Exception {
        // With no cache file to read, loadCache still sets loaded and leaves the favourite already
        // in memory.
        loaded().favourites.add(article("7"));
        cache.loadCache();
        assertTrue(cache.loaded);
        assertEquals(Arrays.asList("7"), names(cache.favourites));
    }
}
