/*
 * Shows one article and its extras. onCreate shows a loading layout and asks ArticleCache to fetch
 * the article by the intent's id and source; the cache then runs either populateArticle or
 * showLoadError. populateArticle finds the article in the cache's feedItems, switches to the
 * article layout, and builds the headline and meta lines, header image, media and thumbnail tiles,
 * optional comment and ad WebViews, and an HTML body styled from AppConfig settings. A
 * Handler-driven slideshow cross-fades header images through newsItems until onDestroy clears
 * slideshowRunning and drops queued steps. Two WebViewClient subclasses route link taps, and the
 * options menu shares the article or toggles its favourite state.
 */
package com.jalrarel.greatwhitelabel;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * JavaScript is turned on for the comment and body WebViews in populateArticle, so this lint
 * warning is suppressed for the whole class.
 */
@SuppressLint("SetJavaScriptEnabled")
public class Activity_ArticleView extends AppCompatActivity {
    /**
     * Id from the intent's "articleID" extra. It is matched against ArticleContent.name in both
     * the feed cache and the favourites, and it is passed into the comment page URL.
     */
    private String articleId;
    /**
     * Passed to ArticleCache.fetchArticle, and forwarded unchanged when a related-article link
     * opens a new instance of this screen.
     */
    private String articleSource;
    /**
     * Optional "articleThumbnail" extra. When it is non-null, populateArticle writes it into the
     * matched cache item's summary field.
     */
    private String articleThumbnail;
    /**
     * Set only by the cache lookup in populateArticle. Every later method reads it, so they must
     * run after the fetch completion callback. If no feedItems entry matches articleId, it stays
     * null.
     */
    private ArticleContent article;

    /**
     * Captured in onCreateOptionsMenu so the favourite toggle can swap its icon. It is null until
     * the menu has been inflated.
     */
    private MenuItem favouriteMenuItem;

    /**
     * Index in newsItems of the image the header shows. cycleHeaderImage advances it, and the
     * header click handler reads it to open the matching image.
     */
    private int imageIndex = 0;
    /**
     * Cleared in onDestroy, so a fade that ends after the screen closes neither swaps bitmaps nor
     * reposts the slideshow.
     */
    private boolean slideshowRunning = true;
    /**
     * Created while the activity is constructed on the main thread, so posted slideshow steps run
     * on the main looper.
     */
    private Handler handler = new Handler();
    private boolean openedFromNotification;

    /**
     * Posted with a 2000 ms delay to advance the header by one image. runOnUiThread makes sure the
     * view work in cycleHeaderImage happens on the UI thread.
     */
    private Runnable slideshowTask = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cycleHeaderImage();
                }
            });
        }
    };

    /**
     * Moves to the next newsItems image and loads it into the overlay view. It fades the overlay
     * in over 2000 ms, then copies the bitmap into the base view and hides the overlay again
     * before scheduling the next step. Each step therefore lasts the load time plus a 2000 ms fade
     * plus a 2000 ms pause. It needs article to be set and newsItems to be non-empty.
     */
    public void cycleHeaderImage() {
        imageIndex ++;
        // Wraps to zero once the index reaches the list size; with three images the index goes 0,
        // 1, 2, 0.
        if (imageIndex == article.newsItems.size()) {
            imageIndex = 0;
        }

        final ImageView headerImg = findViewById(R.id.header_image);
        final ImageView headerImgNew = findViewById(R.id.header_image_next);

        // The overlay sits above the base image. It is held transparent while loading (see
        // onLoadingStarted), so the old picture stays visible until the new one is ready.
        ImageLoader.getInstance().displayImage(article.newsItems.get(imageIndex), headerImgNew, new ImageLoadingListener() {
            @Override
            public void onLoadingComplete(final String imageUri, View view, Bitmap loadedImage) {
                headerImgNew.animate().alpha(1).setDuration(2000).setListener(new Animator.AnimatorListener(){
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // This is the only place the slideshow reposts itself. A failed or
                        // cancelled load, or a cleared running flag, therefore ends the cycle.
                        if (slideshowRunning) {
                            // The base view takes the new bitmap before the overlay goes
                            // transparent again, so nothing flashes between the two pictures.
                            headerImg.setImageBitmap(loadedImage);
                            headerImgNew.setAlpha(0f);
                            handler.postDelayed(slideshowTask, 2000);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
            }
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                headerImgNew.setAlpha(0f);
            }
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
            @Override
            public void onLoadingCancelled(String imageUri, View view) {}
        });
    }

    /**
     * Multiplies by the screen density and truncates toward zero; for example, 10 dp at density
     * 2.75 gives 27 px.
     */
    public int dpToPx(float dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) (dp * displayMetrics.density);
    }

    /**
     * Error callback for the fetch. It shows a toast and closes the screen, so the article layout
     * is never set.
     */
    public void showLoadError() {
        Toast.makeText(getApplicationContext(), "A connection error occurred. Please try again.", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Completion callback for ArticleCache.fetchArticle. It replaces the loading layout with the
     * article layout, then fills each section in order. Many settings values are compared with
     * equals directly, so those keys must exist in AppConfig settings or a NullPointerException
     * follows.
     */
    @SuppressLint({"SetTextI18n", "WrongViewCast"})
    public void populateArticle() {
        /* Locate this current article in the cache */
        for (ArticleContent feedItem : ArticleCache.getInstance().feedItems) {
            // Stops at the first feedItem whose name matches; later entries with the same name are
            // ignored.
            if (feedItem.name.equals(articleId)) {
                article = feedItem;
                // The thumbnail passed by the launcher is written into the object held in the
                // shared cache list, so other readers of that item see it too.
                if (articleThumbnail != null) {
                    feedItem.summary = articleThumbnail;
                }
                break;
            }
        }

        // Must run before any findViewById below, because until now the loading layout is the
        // content view.
        setContentView(R.layout.activity_article_view);

        // The call with false runs on every load, and a second call with true is added when the
        // launch came from a notification.
        Analytics.getInstance().onArticleLoaded(false);
        if (openedFromNotification) {
            Analytics.getInstance().onArticleLoaded(true);
        }

        /* Insert Disqus */

        WebView webView = findViewById(R.id.disqus_web_view);
        // An empty comment URL setting removes this WebView. Otherwise the page gets the short
        // name, an identifier from article.author URL-encoded as UTF-8, the link colour with '#'
        // escaped as %23 so it survives as a query value, the id and the raw timestamp.
        if (!AppConfig.getInstance().settings.get("disqus_android_url").equals("")) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.requestFocusFromTouch();
            webView.setWebViewClient(new WebViewClient());
            webView.setWebChromeClient(new WebChromeClient());
            // URLEncoder.encode declares UnsupportedEncodingException. The broad catch ignores any
            // failure and leaves the view blank.
            try {
                webView.loadUrl(AppConfig.getInstance().settings.get("disqus_android_url") + "?disqus_shortname=" + AppConfig.getInstance().settings.get("disqus_short_name") + "&disqus_identifier=" + URLEncoder.encode(article.author, "UTF-8") + "&article_view_link_color=" + AppConfig.getInstance().settings.get("article_view_link_color").replace("#", "%23") + "&article_id=" + articleId + "&article_publish_date=" + article.timestamp);
            } catch (Exception ex) {

            }
        } else {
            /* Remove disqus view if URL is not set */
            ViewGroup parentView = (ViewGroup) webView.getParent();
            parentView.removeView(webView);
            // With the comment view gone, the bottom ad view is re-anchored below the body view so
            // the RelativeLayout chain stays connected.
            webView = findViewById(R.id.bottom_ad_web_view);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.content_web_view);
            webView.setLayoutParams(params);
        }

        /* Top Ad */
        WebView topAdView = findViewById(R.id.top_ad_web_view);
        // The phone setting is used when ArticleCache.pending is set, and the tablet setting when
        // busy is set. pending is tested first, so if both are set the phone value is loaded. If
        // neither condition holds, the view is removed from its parent.
        if ((ArticleCache.getInstance().pending && !AppConfig.getInstance().settings.get("android_content_phone_ad_top").equals("")) || (ArticleCache.getInstance().busy && !AppConfig.getInstance().settings.get("android_content_tablet_ad_top").equals(""))) {
            topAdView.setWebViewClient(new AdWebViewClient(this));
            // With ad_type "embed", the setting is wrapped as HTML in a page that drops margins
            // and stretches images to full width, and INSERT_RANDOM_NUMBER_HERE is replaced by
            // AppConfig.generateId(). With "url", it is loaded as an address. Any other type
            // leaves the view blank.
            if (AppConfig.getInstance().settings.get("ad_type").equals("embed")) {
                topAdView.loadDataWithBaseURL(null, "<html><head><style type='text/css'>*, html{padding:0px;margin:0px;}img{display:block;width:100%;height:auto;}</style></head><body>" + ((ArticleCache.getInstance().pending) ? AppConfig.getInstance().settings.get("android_content_phone_ad_top") : AppConfig.getInstance().settings.get("android_content_tablet_ad_top")).replace("INSERT_RANDOM_NUMBER_HERE", String.valueOf(AppConfig.getInstance().generateId())) + "</body></html>", "text/html", "UTF-8", null);
            } else if (AppConfig.getInstance().settings.get("ad_type").equals("url")) {
                topAdView.loadUrl(ArticleCache.getInstance().pending ? AppConfig.getInstance().settings.get("android_content_phone_ad_top") : AppConfig.getInstance().settings.get("android_content_tablet_ad_top"));
            }
        } else {
            ViewGroup parentView = (ViewGroup) topAdView.getParent();
            parentView.removeView(topAdView);
        }

        /* Bottom Ad */
        WebView bottomAdView = findViewById(R.id.bottom_ad_web_view);
        // Same selection, loading and removal rules as the top ad, using the bottom settings keys.
        if ((ArticleCache.getInstance().pending && !AppConfig.getInstance().settings.get("android_content_phone_ad_bottom").equals("")) || (ArticleCache.getInstance().busy && !AppConfig.getInstance().settings.get("android_content_tablet_ad_bottom").equals(""))) {
            bottomAdView.setWebViewClient(new AdWebViewClient(this));
            if (AppConfig.getInstance().settings.get("ad_type").equals("embed")) {
                bottomAdView.loadDataWithBaseURL(null, "<html><head><style type='text/css'>*, html{padding:0px;margin:0px;}img{display:block;width:100%;height:auto;}</style></head><body>" + ((ArticleCache.getInstance().pending) ? AppConfig.getInstance().settings.get("android_content_phone_ad_bottom") : AppConfig.getInstance().settings.get("android_content_tablet_ad_bottom")).replace("INSERT_RANDOM_NUMBER_HERE", String.valueOf(AppConfig.getInstance().generateId())) + "</body></html>", "text/html", "UTF-8", null);
            } else if (AppConfig.getInstance().settings.get("ad_type").equals("url")) {
                bottomAdView.loadUrl(ArticleCache.getInstance().pending ? AppConfig.getInstance().settings.get("android_content_phone_ad_bottom") : AppConfig.getInstance().settings.get("android_content_tablet_ad_bottom"));
            }
        } else {
            ViewGroup parentView = (ViewGroup) bottomAdView.getParent();
            parentView.removeView(bottomAdView);
        }

        /* Headline */
        TextView headline = findViewById(R.id.headline);
        // The headline text comes from article.logTag; shareArticle uses the same field as the
        // first line of its message.
        headline.setText(article.logTag);
        if (!AppConfig.getInstance().settings.get("font_title_bold").equals("")) {
            headline.setTypeface(Typeface.createFromAsset(getAssets(), AppConfig.getInstance().settings.get("font_title_bold")));
        }

        /* Sub-headline */
        TextView subheadline = findViewById(R.id.subheadline);
        // With an empty category, the subheadline is collapsed to zero height and made
        // transparent, so it takes no space while staying in the layout.
        if (!article.category.equals("")) {
            subheadline.setText(article.category);
            if (!AppConfig.getInstance().settings.get("font_title").equals("")) {
                subheadline.setTypeface(Typeface.createFromAsset(getAssets(), AppConfig.getInstance().settings.get("font_title")));
            }
        } else {
            subheadline.getLayoutParams().height = 0;
            subheadline.setAlpha(0f);
        }

        /* Author */
        TextView author = findViewById(R.id.author);
        // The author line reads article.cachePath. It is hidden only when view_hide_author is
        // exactly "yes", and a missing key is tolerated here.
        author.setText("By " + article.cachePath);
        if (!AppConfig.getInstance().settings.get("font_meta").equals("")) {
            author.setTypeface(Typeface.createFromAsset(getAssets(), AppConfig.getInstance().settings.get("font_meta")));
        }
        if (AppConfig.getInstance().settings.get("view_hide_author") != null && AppConfig.getInstance().settings.get("view_hide_author").equals("yes")) {
            author.setVisibility(View.GONE);
        }

        /* Publish Date */
        Calendar cal = Calendar.getInstance(); // creates calendar
        // timestamp is in seconds and is scaled to milliseconds. The long literal keeps the
        // product in long arithmetic; for example, 1000000000 becomes 1000000000000 ms.
        cal.setTimeInMillis(article.timestamp * 1000L); // sets calendar time/date
        // Formats in the device's default locale as a two-digit day, the full month name and a
        // four-digit year.
        String dateString = DateFormat.format("dd MMMM yyyy", cal).toString();
        TextView date = findViewById(R.id.publish_date);
        date.setText("Published " + dateString);
        if (!AppConfig.getInstance().settings.get("font_meta").equals("")) {
            date.setTypeface(Typeface.createFromAsset(getAssets(), AppConfig.getInstance().settings.get("font_meta")));
        }

        /* Header Image */
        final ImageView headerImg = findViewById(R.id.header_image);
        // Opens the full image viewer for whatever the header shows: the current newsItems entry,
        // or links[0] when the index is past newsItems (for example, when newsItems is empty).
        // Caption and source come from articleIds and searchIds at the same index, and fall back
        // to empty strings when the index is out of range or the entry is empty.
        headerImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Activity_SingleImageView.class);
                /* With no gallery, the header shows the media image */
                String imageURL = (imageIndex < article.newsItems.size()) ? article.newsItems.get(imageIndex) : article.links.get(0);
                String imageCaption = (imageIndex < article.articleIds.size() && !article.articleIds.get(imageIndex).equals("")) ? article.articleIds.get(imageIndex) : "";
                String imageSource = (imageIndex < article.searchIds.size() && !article.searchIds.get(imageIndex).equals("")) ? article.searchIds.get(imageIndex) : "";
                intent.putExtra("imageURL", imageURL);
                intent.putExtra("imageCaption", imageCaption);
                intent.putExtra("imageSource", imageSource);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            }
        });

        // With neither links nor newsItems, both the header image and its frame collapse to zero
        // height. Otherwise links[0] takes precedence over newsItems[0] as the first header
        // picture.
        if (article.links.size() <= 0 && article.newsItems.size() <= 0) {
            headerImg.getLayoutParams().height = 0;
            headerImg.setAlpha(0f);
            findViewById(R.id.header_image_frame).getLayoutParams().height = 0;
            findViewById(R.id.header_image_frame).setAlpha(0f);
        } else {
            if (article.links.size() > 0) {
                // The loaded image is set transparent and then faded in over 500 ms.
                ImageLoader.getInstance().displayImage(article.links.get(0), headerImg, new ImageLoadingListener() {
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        view.setAlpha(0f);
                        view.animate().alpha(1).setDuration(500);
                    }
                    public void onLoadingStarted(String imageUri, View view) {}
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
                    public void onLoadingCancelled(String imageUri, View view) {}
                });
            } else if (article.newsItems.size() > 0) {
                ImageLoader.getInstance().displayImage(article.newsItems.get(0), headerImg, new ImageLoadingListener() {
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        view.setAlpha(0f);
                        view.animate().alpha(1).setDuration(500);
                    }
                    public void onLoadingStarted(String imageUri, View view) {}
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
                    public void onLoadingCancelled(String imageUri, View view) {}
                });
            }
        }

        /* Player logic */
        final LinearLayout container = findViewById(R.id.thumbnail_container);
        // The media tile is added only when there is a tag and at least one header image. It goes
        // into the thumbnail container first, so it takes child index 0 ahead of all thumbnails.
        if (article.tags.size() > 0 && (article.links.size() > 0 || article.newsItems.size() > 0)) {
            RelativeLayout mediaContainer = new RelativeLayout(this);
            ImageView mediaBg = new ImageView(this);
            mediaContainer.addView(mediaBg);
            ImageView mediaIc = new ImageView(this);
            mediaIc.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.play_overlay));
            mediaContainer.addView(mediaIc);
            container.addView(mediaContainer);
            // The LinearLayout params are read only after addView, because addView assigns them.
            // Tiles are 100x60 dp, or 250x150 dp when ArticleCache.busy is set.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)mediaContainer.getLayoutParams();
            int px = dpToPx(10);
            layoutParams.setMargins(px, px, 0, px);
            layoutParams.height = dpToPx(60);
            layoutParams.width = dpToPx(100);
            if (ArticleCache.getInstance().busy) {
                layoutParams.height = dpToPx(150);
                layoutParams.width = dpToPx(250);
            }

            mediaIc.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            mediaIc.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            mediaIc.setScaleType(ImageView.ScaleType.FIT_CENTER);

            mediaContainer.setLayoutParams(layoutParams);
            // Opens the media player with tags[0] as the file, using the same header image
            // precedence: links[0] if present, else newsItems[0].
            mediaContainer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), Activity_ArticleMediaPlayer.class);
                    intent.putExtra("attachment_filename", article.tags.get(0));
                    intent.putExtra("attachment_image", article.links.size() > 0 ? article.links.get(0) : article.newsItems.get(0));
                    startActivity(intent);
                }
            });

            // The tile background comes from videos[0] or, when videos is empty, from
            // mediaItems[0].
            String mediaSource = article.videos.size() > 0 ? article.videos.get(0) : article.mediaItems.get(0);
            ImageLoader.getInstance().displayImage(mediaSource, mediaBg, new ImageLoadingListener() {
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    view.animate().alpha(1).setDuration(300);
                }
                public void onLoadingStarted(String imageUri, View view) {}
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
                public void onLoadingCancelled(String imageUri, View view) {}
            });
        }

        /* Image thumbnails logic */
        if (article.newsItems.size() > 0 && ((article.newsItems.size() > 1 && article.mediaItems.size() > 1) || article.tags.size() > 0)) {
            for (int i = 0; i < article.mediaItems.size(); i ++) {
                ImageView thumbnail = new ImageView(this);
                thumbnail.setClickable(true);

                container.addView(thumbnail);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)thumbnail.getLayoutParams();
                int px = dpToPx(10);
                layoutParams.setMargins(px, px, 0, px);
                layoutParams.height = dpToPx(60);
                layoutParams.width = dpToPx(100);
                if (ArticleCache.getInstance().busy) {
                    layoutParams.height = dpToPx(150);
                    layoutParams.width = dpToPx(250);
                }
                thumbnail.setLayoutParams(layoutParams);

                // Finds the tapped view's position among the container's children, and subtracts
                // one when the media tile occupies slot 0. With a tile, child 2 maps to image 1;
                // without one, it maps to image 2. newsItems, articleIds and searchIds must each
                // have an entry at that index.
                thumbnail.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        for (int i1 = 0; i1 < container.getChildCount(); i1++) {
                            if (v == container.getChildAt(i1)) {
                                /* The media player tile takes the first slot when present */
                                int imageIdx = i1;
                                if (article.tags.size() > 0) {
                                    imageIdx -= 1;
                                }

                                Intent intent = new Intent(getApplicationContext(), Activity_SingleImageView.class);
                                String imageURL = (!article.newsItems.get(imageIdx).equals("")) ? article.newsItems.get(imageIdx) : "";
                                String imageCaption = (!article.articleIds.get(imageIdx).equals("")) ? article.articleIds.get(imageIdx) : "";
                                String imageSource = (!article.searchIds.get(imageIdx).equals("")) ? article.searchIds.get(imageIdx) : "";
                                intent.putExtra("imageURL", imageURL);
                                intent.putExtra("imageCaption", imageCaption);
                                intent.putExtra("imageSource", imageSource);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                            }
                        }
                    }
                });

                ImageLoader.getInstance().displayImage(article.mediaItems.get(i), thumbnail, new ImageLoadingListener() {
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        view.animate().alpha(1).setDuration(300);
                    }
                    public void onLoadingStarted(String imageUri, View view) {}
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
                    public void onLoadingCancelled(String imageUri, View view) {}
                });
            }

            // The first slideshow step runs after 2000 ms and moves to index 1; later steps are
            // scheduled by cycleHeaderImage itself.
            handler.postDelayed(slideshowTask, 2000);
        }

        // The whole gallery block is hidden when there are no header images at all.
        if (article.newsItems.size() == 0 && article.links.size() == 0) {
            findViewById(R.id.gallery_layout).setVisibility(View.GONE);
        }

        /* Article Content */
        WebView content = findViewById(R.id.content_web_view);
        // JavaScript is enabled for the article body. Links in the body are handled by
        // ArticleLinkWebViewClient.
        content.getSettings().setJavaScriptEnabled(true);
        content.requestFocusFromTouch();
        content.setWebViewClient(new ArticleLinkWebViewClient(this));
        content.setWebChromeClient(new WebChromeClient());
        StringBuilder html = new StringBuilder();
        // Builds a page whose CSS takes the link, background, text and heading colours from
        // settings. The body and bold title font names are added as font-family only when they are
        // set. article.date is appended unescaped as the body HTML.
        html.append("<html><head><style type='text/css'>a{color:" + AppConfig.getInstance().settings.get("article_view_link_color") + ";}a.related-link{display:inline-block;padding:10px 0px;}body{padding:10px;background-color:" + AppConfig.getInstance().settings.get("listing_background_color") + ";color:" + AppConfig.getInstance().settings.get("standard_listing_abstract_color") + ";");
        if (!AppConfig.getInstance().settings.get("font_body_content").equals("")) {
            html.append("font-family:'");
            html.append(AppConfig.getInstance().settings.get("font_body_content"));
            html.append("';");
        }
        html.append("}h1,h2,h3,h4,h5{color:");
        html.append(AppConfig.getInstance().settings.get("article_view_headline_color"));
        html.append(";");
        if (!AppConfig.getInstance().settings.get("font_title_bold").equals("")) {
            html.append("font-family:'");
            html.append(AppConfig.getInstance().settings.get("font_title_bold"));
            html.append("';");
        }
        html.append("}</style></head><body>");
        html.append(article.date);

        // In the attachments list, comments supplies each href and sections supplies the label at
        // the same index, both HTML-escaped. sections must be at least as long as comments.
        if (article.comments.size() > 0) {
            html.append("<hr/><h3>Attachments</h3><ul>");
            for (int i = 0; i < article.comments.size(); i++) {
                html.append("<li><a href='");
                html.append(TextUtils.htmlEncode(article.comments.get(i)));
                html.append("'>");
                html.append(TextUtils.htmlEncode(article.sections.get(i)));
                html.append("</a></li>");
            }
            html.append("</ul>");
        }

        if (article.authors.size() > 0) {
            html.append("<hr/><h3>Related Articles</h3><ul>");
            for (int i = 0; i < article.authors.size(); i ++) {
                html.append("<li><a href='http://related_a_id:");
                html.append(TextUtils.htmlEncode(article.authors.get(i)));
                html.append("' class='related-link'>");
                html.append(TextUtils.htmlEncode(article.categories.get(i)));
                html.append("</a></li>");
            }
            html.append("</ul>");
        }

        html.append("</body></html>");

        // The page is loaded with an empty base URL and an empty history URL.
        content.loadDataWithBaseURL("", html.toString(), "text/html", "UTF-8", "");
        content.setWebViewClient(new ArticleLinkWebViewClient(this));

        /* Colours */
        findViewById(R.id.article_layout).setBackgroundColor(Color.parseColor(AppConfig.getInstance().settings.get("listing_background_color")));
        headline.setTextColor(Color.parseColor(AppConfig.getInstance().settings.get("article_view_headline_color")));
        subheadline.setTextColor(Color.parseColor(AppConfig.getInstance().settings.get("article_view_subheadline_color")));
        author.setTextColor(Color.parseColor(AppConfig.getInstance().settings.get("article_view_author_color")));
        date.setTextColor(Color.parseColor(AppConfig.getInstance().settings.get("article_view_publishdate_color")));

    }

    /**
     * Sends every navigation from an ad WebView to Activity_GenericWebView, flagged with isAdvert
     * and empty content. Returning true stops the ad view from loading the URL itself.
     */
    class AdWebViewClient extends WebViewClient {
        private Activity_ArticleView activity;

        AdWebViewClient(Activity_ArticleView activity) {
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent intent = new Intent(activity, Activity_GenericWebView.class);
            intent.putExtra("content", "");
            intent.putExtra("url", url);
            intent.putExtra("isAdvert", true);
            activity.startActivity(intent);
            return true;
        }
    }

    /**
     * Decides where body links go. mailto links open an email chooser through sendEmail, related
     * pseudo-links start another instance of this screen with the stripped id and the current
     * source, and anything else goes to an ACTION_VIEW intent. Because it always returns true, the
     * body WebView never navigates away from the article.
     */
    class ArticleLinkWebViewClient extends WebViewClient{
        private Activity_ArticleView activity;

        ArticleLinkWebViewClient(Activity_ArticleView activity) {
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("mailto:")) {
                // Decoding errors from sendEmail are swallowed, so a mailto link that cannot be
                // decoded does nothing.
                try {
                    activity.sendEmail(url);
                } catch (Exception e) {

                }
            } else if (url.startsWith("http://related_a_id:")) {
                Intent intent = new Intent(activity, Activity_ArticleView.class);
                intent.putExtra("articleID", url.replace("http://related_a_id:", "").replace("/", ""));
                intent.putExtra("articleSource", activity.articleSource);
                activity.startActivity(intent);
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);
            }

            return true;
        }
    }

    /**
     * The share text is the headline, then the first 300 characters of apiKey, then
     * article.author. An ellipsis is added only when apiKey is longer than 300 characters: 450
     * characters give 300 plus "...", while 120 characters are used whole.
     */
    public void shareArticle() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Read this article on " + AppConfig.getInstance().settings.get("app_display_name"));
        String shareMessage = article.logTag + "\n\n" + article.apiKey.substring(0, Math.min(300, article.apiKey.length()));
        if (article.apiKey.length() > 300) {
            shareMessage += "...";
        }
        shareMessage += "\n\n" + article.author;
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        startActivity(Intent.createChooser(sendIntent, "Share"));
    }

    /**
     * Splits at the first '?' only. The part before it, minus "mailto:", becomes the recipient.
     * Each '&'-separated parameter after it is URL-decoded as UTF-8 and mapped to subject, body,
     * cc or bcc. Unknown parameters are skipped, and a repeated key keeps the last value. For
     * example, mailto:x?subject=Hi%20there&cc=y gives the subject "Hi there" and one CC.
     */
    public void sendEmail(String mailTo) throws UnsupportedEncodingException {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        String[] mailtoParts = mailTo.split("\\?", 2);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailtoParts[0].replace("mailto:", "")});
        if (mailtoParts.length > 1) {
            String[] params = mailtoParts[1].split("&");
            for (String param : params) {
                if (param.startsWith("subject=")) {
                    String subject = URLDecoder.decode(param.replace("subject=", ""),"UTF-8");
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                } else if (param.startsWith("body=")) {
                    String emailText = URLDecoder.decode(param.replace("body=", ""),"UTF-8");
                    intent.putExtra(Intent.EXTRA_TEXT, emailText);
                } else if (param.startsWith("cc=")) {
                    String cc = URLDecoder.decode(param.replace("cc=", ""),"UTF-8");
                    intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
                } else if (param.startsWith("bcc=")) {
                    String bcc = URLDecoder.decode(param.replace("bcc=", ""),"UTF-8");
                    intent.putExtra(Intent.EXTRA_BCC, new String[]{bcc});
                }
            }
        }
        startActivity(Intent.createChooser(intent, "Send Email"));
    }

    /**
     * Closes with the downward slide, the reverse of the upward slide this screen uses when
     * opening others.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loading layout stays on screen until a fetch callback runs; populateArticle then
        // replaces it.
        setContentView(R.layout.activity_loading);

        /* Top bar */
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
            getSupportActionBar().setLogo(R.drawable.ic_action_bar);
        }

        /* Article details passed in the launching intent */
        articleId = getIntent().getStringExtra("articleID");
        articleSource = getIntent().getStringExtra("articleSource");
        articleThumbnail = getIntent().getStringExtra("articleThumbnail");
        openedFromNotification = getIntent().getBooleanExtra("openedFromNotification", false);

        // Whichever callback ArticleCache runs decides between showing the article and closing
        // with an error.
        Runnable handleComplete = new Runnable() {
            public void run() {
                populateArticle();
            }
        };

        Runnable handleError = new Runnable() {
            public void run() {
                showLoadError();
            }
        };

        ArticleCache.getInstance().fetchArticle(articleId, articleSource, handleComplete, handleError);
    }

    @Override
    protected void onDestroy() {
        /* Stop the header slideshow */
        slideshowRunning = false;
        // Clearing the flag first stops a fade in progress from reposting, and removeCallbacks
        // drops a step that is already queued.
        handler.removeCallbacks(slideshowTask);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.article_view, menu);
        // The icon starts as the menu's default and switches to "on" if articleId appears in the
        // cache's favourites.
        favouriteMenuItem = menu.findItem(R.id.menu_favourite);
        for (ArticleContent favourite : ArticleCache.getInstance().favourites) {
            if (favourite.name.equals(articleId)) {
                favouriteMenuItem.setIcon(R.drawable.ic_favourite_on);
                break;
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_share) {
            shareArticle();
        } else if (item.getItemId() == R.id.menu_favourite) {
            String message = "";
            // A true result from toggleFavourite is treated as "now a favourite". The cache is
            // saved after either change.
            if (ArticleCache.getInstance().toggleFavourite(article)) {
                favouriteMenuItem.setIcon(R.drawable.ic_favourite_on);
                message = "Added as a favourite";
            } else {
                favouriteMenuItem.setIcon(R.drawable.ic_favourite_off);
                message = "Removed from favourites";
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            ArticleCache.getInstance().saveCache();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
