/*
 * Shows a splash screen at launch and routes to the next activity. onCreate loads the app config
 * and stores any article ID from the launch intent in the shared ArticleCache. It then either
 * forwards at once when the cache is flagged dirty, or it sets up the image loader, loads the
 * cache, marks the device as phone or tablet and runs openNextScreen two seconds later.
 */
package com.jalrarel.greatwhitelabel;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class Activity_SplashScreen extends AppCompatActivity {

    /**
     * Opens the advert only when this device type's flag is set and its ad setting is non-empty.
     * Since pending is the inverse of busy, a phone with android_phone_launch_ad set or a tablet
     * with android_tablet_launch_ad set gets the advert, and every other case gets Activity_Main.
     * Either way this activity finishes, so it leaves the back stack.
     */
    private void openNextScreen() {
        Intent nextScreen;

        if ((!ArticleCache.getInstance().pending || AppConfig.getInstance().settings.get("android_phone_launch_ad").equals(""))
                && (!ArticleCache.getInstance().busy || AppConfig.getInstance().settings.get("android_tablet_launch_ad").equals(""))) {
            nextScreen = new Intent(this, Activity_Main.class);
            startActivity(nextScreen);
            finish();
        } else {
            nextScreen = new Intent(this, Activity_FullLaunchAdvert.class);
            startActivity(nextScreen);
            finish();
        }
    }

    /**
     * Back is swallowed, so the splash leaves only through the scheduled hop or the dirty-cache
     * redirect.
     */
    @Override
    public void onBackPressed() {
        // Do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A failed config load is ignored, and startup goes on with whatever settings AppConfig
        // holds.
        try {
            AppConfig.initialize(this).loadConfig();
        } catch (Exception ignored) {
        }

        if (getIntent().getStringExtra("com.jalrarel.greatwhitelabel.EXTRA_ARTICLE_ID") != null && !getIntent().getStringExtra("com.jalrarel.greatwhitelabel.EXTRA_ARTICLE_ID").equals("")) {
            ArticleCache.getInstance().searchQuery = getIntent().getStringExtra("com.jalrarel.greatwhitelabel.EXTRA_ARTICLE_ID");
            // Once the ID sits in searchQuery, removing the extra means this intent no longer
            // carries it.
            getIntent().removeExtra("com.jalrarel.greatwhitelabel.EXTRA_ARTICLE_ID");
        }

        // With a dirty cache the splash setup is skipped. A non-empty search query opens that
        // article with source "search" and is then cleared so it is not reopened; otherwise the
        // main screen opens.
        if (ArticleCache.getInstance().dirty) {
            Intent nextScreen;

            if (!ArticleCache.getInstance().searchQuery.equals("")) {
                nextScreen = new Intent(this, Activity_ArticleView.class);
                nextScreen.putExtra("articleID", ArticleCache.getInstance().searchQuery);
                nextScreen.putExtra("articleSource", "search");

                ArticleCache.getInstance().searchQuery = "";
            } else {
                nextScreen = new Intent(this, Activity_Main.class);
            }

            startActivity(nextScreen);
            finish();
        } else {
            // Images are cached in memory and on disk, and fade in over 500 ms only when loaded
            // from the network.
            DisplayImageOptions defaultDisplayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                    .displayer(new FadeInBitmapDisplayer(500, true, false, false)).build();
            ImageLoaderConfiguration defaultImageLoaderConfiguration = new ImageLoaderConfiguration.Builder(getApplicationContext()).defaultDisplayImageOptions(defaultDisplayOptions).build();
            ImageLoader.getInstance().init(defaultImageLoaderConfiguration);

            setContentView(R.layout.activity_splash_screen);

            // The cache path is set before loadCache so the load runs against the app's cache
            // directory.
            ArticleCache.getInstance().cacheDir = getCacheDir().getPath();
            ArticleCache.getInstance().loadCache();

            DisplayMetrics metrics = new DisplayMetrics();

            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Screen diagonal in inches; above 6 counts as a tablet
            double screenInches = Math.sqrt(Math.pow(metrics.widthPixels / metrics.xdpi, 2) + Math.pow(metrics.heightPixels / metrics.ydpi, 2)) + 0.21;
            // Example: 1080x1920 px at 480 dpi gives sqrt(2.25² + 4²) + 0.21 ≈ 4.80, so busy is
            // false and pending is true.
            ArticleCache.getInstance().busy = screenInches > 6;
            ArticleCache.getInstance().pending = !ArticleCache.getInstance().busy;

            final Runnable openNextScreen = new Runnable() {
                @Override
                public void run() {
                    openNextScreen();
                }
            };

            ScheduledExecutorService execService = Executors.newSingleThreadScheduledExecutor();
            execService.schedule(openNextScreen, 2, TimeUnit.SECONDS);
            // The scheduled task still runs; the thread ends after it.
            execService.shutdown();
        }
    }
}
