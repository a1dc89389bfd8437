/*
 * Opens articles from the main listing served by the local feed server and checks the article
 * screen. It covers the text fields and HTML content, the slideshow stopping on destroy, the share
 * text, gallery and header images, attached audio, and how the content web view handles mailto,
 * web and related-article links. open() taps a listing row and waits for the headline; image()
 * taps a thumbnail tile and checks what Activity_SingleImageView received; play() registers media
 * with ShadowMediaPlayer before tapping an attachment.
 */
package com.jalrarel.greatwhitelabel;

import static com.jalrarel.greatwhitelabel.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ReadArticleTest {
    /**
     * Prefix of every media URL the feed serves; expected image and audio extras are built from
     * it.
     */
    private static final String MEDIA = "http://127.0.0.1:18080/media/";

    @Before
    public void setUp() throws Exception {
        startFeedServer();
        resetSingletons();
    }

    private static Activity_ArticleView open(int row) throws Exception {
        return open(launchToMain(), row);
    }

    private static Activity_ArticleView open(Activity_Main main, int row) {
        ListView list = main.findViewById(R.id.list_view);
        // Clears earlier started intents so follow returns the one produced by this tap.
        shadowOf(main).clearNextStartedActivities();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return shown(follow(main, Activity_ArticleView.class));
    }

    private static Activity_ArticleView shown(Activity_ArticleView view) {
        // The headline view only exists once the article's content is shown, so this polls for it.
        idleUntil(() -> view.findViewById(R.id.headline) != null);
        return view;
    }

    private static String text(Activity a, int id) {
        View v = a.findViewById(id);
        // Returns null for a hidden field, so callers can assert that a caption or source is
        // hidden by expecting null.
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
    }

    private static View tile(Activity a, int i) {
        return ((LinearLayout) a.findViewById(R.id.thumbnail_container)).getChildAt(i);
    }

    private static Intent chosen(Activity a) {
        // Sharing and mailto links both go through a chooser; the intent it wraps is returned.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static String share(Activity_ArticleView a) {
        // A fresh menu each call, filled by the article's own onCreateOptionsMenu.
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onOptionsItemSelected(menu.findItem(R.id.menu_share));
        return chosen(a).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static Activity_SingleImageView image(Activity_ArticleView a, int tile, String url, String caption, String source) {
        tile(a, tile).performClick();
        Activity_SingleImageView v = follow(a, Activity_SingleImageView.class);
        assertEquals(MEDIA + url, v.getIntent().getStringExtra("imageURL"));
        assertEquals(caption, text(v, R.id.caption_view));
        assertEquals(source, text(v, R.id.source_view));
        return v;
    }

    @Test
    public void readArticle() throws Exception {
        Activity_ArticleView a = open(0);
        assertEquals("Floods & storms close coastal roads", text(a, R.id.headline));
        assertEquals("Three provinces on alert as rain keeps falling", text(a, R.id.subheadline));
        assertEquals("By Thandi Mokoena", text(a, R.id.author));
        assertEquals("Published 03 June 2024", text(a, R.id.publish_date));
        // The HTML most recently passed to loadDataWithBaseURL.
        String html = shadowOf((WebView) a.findViewById(R.id.content_web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<p>Heavy rain has closed roads along the coast for a second day.</p>"));
        // Related links are written with a related_a_id host and the article id as the port, which
        // contentLinks later follows.
        assertTrue(html.contains("<a href='http://related_a_id:103' class='related-link'>Podcast: the week in the newsroom</a>"));
        // leaving the screen stops its slideshow
        ActivityController<Activity_ArticleView> again = Robolectric.buildActivity(Activity_ArticleView.class, a.getIntent()).setup();
        Handler handler = (Handler) field(again.get(), "handler");
        Runnable slideshow = (Runnable) field(again.get(), "slideshowTask");
        assertTrue(handler.hasCallbacks(slideshow));
        again.destroy();
        assertFalse(handler.hasCallbacks(slideshow));
    }

    private static Object field(Object o, String name) throws Exception {
        // Looks only at fields declared on the runtime class itself, so a field inherited from a
        // superclass throws NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void share() throws Exception {
        Activity_ArticleView a = open(0);
        // The share text is the headline, the abstract and the article link, separated by blank
        // lines.
        assertEquals("Floods & storms close coastal roads\n\nHeavy rain has cut off towns along the coast, and more is on the way.\n\n"
                + "http://127.0.0.1:18080/article?id=101", share(a));
        // The first feed item's apiKey supplies the shared middle part. At 301 characters it is
        // cut to the first 300 and followed by "...".
        ArticleCache.getInstance().feedItems.get(0).apiKey = "x".repeat(301);
        assertTrue(share(a).contains("\n\n" + "x".repeat(300) + "...\n\n"));
    }

    @Test
    public void viewImage() throws Exception {
        Activity_Main main = launchToMain();
        Activity_ArticleView a = open(main, 0);
        SubsamplingScaleImageView view = image(a, 0, "n101a.png", "Water over the coastal road at dawn", "Photo: T. Mokoena")
                .findViewById(R.id.image_view);
        // Waits until the scale view has decoded the served image, whose source width is 640
        // pixels.
        idleUntil(() -> view.getSWidth() == 640);
        // an article with a media image and no gallery shows the media image
        Activity_ArticleView media = open(main, 4);
        media.findViewById(R.id.header_image).performClick();
        assertEquals(MEDIA + "n105.png", follow(media, Activity_SingleImageView.class).getIntent().getStringExtra("imageURL"));
    }

    @Test
    public void playAttachment() throws Exception {
        Activity_Main main = launchToMain();
        // Row 2's attachment has its own image, which is passed as "attachment_image".
        play(open(main, 2), "newsroom-week.wav", "a103.png");
        assertTrue(ShadowLog.getLogsForTag("GreatWhiteLabel").stream().anyMatch(l -> l.msg.equals("NARATIIVE: Loaded media item")));
        // an attachment with no image of its own shows the article's first image
        main.getActionBar().getTabAt(1).select();
        waitForLoad();
        play(open(main, 3), "cup-final.wav", "s204.png");
    }

    private static void play(Activity_ArticleView a, String file, String image) throws Exception {
        // ShadowMediaPlayer needs media info registered for a data source before it can prepare
        // it: here a duration of 1000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + file), new ShadowMediaPlayer.MediaInfo(1000, 0));
        tile(a, 0).performClick();
        Activity_ArticleMediaPlayer p = follow(a, Activity_ArticleMediaPlayer.class);
        assertEquals(MEDIA + image, p.getIntent().getStringExtra("attachment_image"));
        idleUntil(() -> true);
        // The player is read from a private field; playback must have reached STARTED.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf((MediaPlayer) field(p, "player")).getState());
    }

    @Test
    public void contentLinks() throws Exception {
        Activity_ArticleView a = open(0);
        // Tile 1 has a source but no caption, and tile 2 has a caption but no source; a hidden
        // field reads as null.
        image(a, 1, "n101b.png", null, "Photo: Staff");
        image(a, 2, "n101c.png", "Sandbags at the bridge", null);
        WebView content = a.findViewById(R.id.content_web_view);
        WebViewClient client = shadowOf(content).getWebViewClient();
        // A mailto link goes through a chooser with its recipient, and its subject and body arrive
        // URL-decoded.
        client.shouldOverrideUrlLoading(content, "mailto:newsdesk@example.org?subject=Flood%20tips&body=Send%20photos");
        Intent mail = chosen(a);
        assertArrayEquals(new String[]{"newsdesk@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Flood tips", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Send photos", mail.getStringExtra(Intent.EXTRA_TEXT));
        // A web link starts ACTION_VIEW directly, with no chooser.
        client.shouldOverrideUrlLoading(content, "https://example.org/roads");
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.org/roads", out.getDataString());
        // A related_a_id link, with or without a trailing slash, opens another article view for
        // the id in the port position.
        client.shouldOverrideUrlLoading(content, "http://related_a_id:103/");
        Activity_ArticleView related = shown(follow(a, Activity_ArticleView.class));
        assertEquals("Podcast: the week in the newsroom", text(related, R.id.headline));
        image(related, 1, "n103.png", "Studio recording", null);
    }
}
