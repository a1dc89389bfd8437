/*
 * Drives the favourites feature through the real activities under Robolectric. Each test resets
 * the app's singletons, starts the local feed server and launches to the main screen. It then
 * moves between screens by calling menu and list handlers directly and following the intent each
 * screen starts. One test stars an article, finds it listed, opens it and removes it with a
 * confirmed long tap. The other checks the empty-list message and that the favourites menu only
 * has items once a favourite exists.
 */
package com.jalrarel.greatwhitelabel;

import static com.jalrarel.greatwhitelabel.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
    private Activity_Main main;

    /**
     * Runs before each test. The reset comes before the feed server and the launch, so every test
     * starts from the state launchToMain builds rather than from an earlier test's favourites.
     */
    @Before
    public void setUp() throws Exception {
        resetSingletons();
        startFeedServer();
        main = launchToMain();
    }

    /**
     * Builds the row view for pos and passes pos as both position and id, so the list's item-click
     * listener runs as it would for a real tap.
     */
    static void tap(ListView list, int pos) {
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
    }

    /**
     * An off-screen menu filled by the activity's own onCreateOptionsMenu, so findItem returns the
     * same items the activity handles in onOptionsItemSelected.
     */
    static RoboMenu menu(Activity a) {
        RoboMenu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        return m;
    }

    /**
     * Opens the favourites screen the way the menu does and returns the Activity_Favourites that
     * main started.
     */
    private Activity_Favourites favourites() {
        main.onOptionsItemSelected(menu(main).findItem(R.id.action_favorites));
        return follow(main, Activity_Favourites.class);
    }

    @Test
    public void favouriteIsListedOpensAndLongTapYesRemovesIt() {
        tap(main.findViewById(R.id.list_view), 0);
        Activity_ArticleView article = follow(main, Activity_ArticleView.class);
        // The article has to finish loading before its menu is built and the star is selected.
        waitForLoad();
        MenuItem star = menu(article).findItem(R.id.menu_favourite);
        article.onOptionsItemSelected(star);
        assertEquals("Added as a favourite", ShadowToast.getTextOfLatestToast());
        // The star's icon must have been switched to the "on" drawable; this is checked through
        // the resource id it was created from.
        assertEquals(R.drawable.ic_favourite_on, shadowOf(star.getIcon()).getCreatedFromResId());

        Activity_Favourites fav = favourites();
        ListView list = fav.findViewById(R.id.article_list);
        assertEquals(1, list.getAdapter().getCount());
        tap(list, 0);
        TextView headline = follow(fav, Activity_ArticleView.class).findViewById(R.id.headline);
        assertEquals("Floods & storms close coastal roads", headline.getText().toString());

        // The cache file is deleted first, so finding it again at the end shows that removing the
        // favourite wrote the cache back.
        File cache = new File(fav.getCacheDir(), "jalridex_cache");
        assertTrue(cache.delete());
        // The long-click listener is called directly with a null view, and the dialog's positive
        // button confirms. Idling the main looper lets posted work run before the row count is
        // read.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(cache.exists());
    }

    @Test
    public void emptyListSaysSoAndHelpDialogShowsOnceThereAreFavourites() {
        Activity_Favourites fav = favourites();
        assertEquals("You have no favourite articles yet", ShadowToast.getTextOfLatestToast());
        // With no favourites, the favourites screen builds an empty options menu, so there is no
        // help item yet.
        assertEquals(0, menu(fav).size());
        // Stars the second item of the first page straight through the cache instead of the UI,
        // then reopens the screen so its menu is rebuilt.
        ArticleCache.getInstance().toggleFavourite(ArticleCache.getInstance().pageItems.get(0).get(1));
        fav = favourites();
        fav.onOptionsItemSelected(menu(fav).findItem(R.id.favourites_help));
        assertEquals("You can long tap on an item to remove it from your Favourites list",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
