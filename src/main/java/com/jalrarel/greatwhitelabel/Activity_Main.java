/*
 * Runs the app's main article listing screen. onCreate loads the config and the article cache,
 * adds optional ad web views above and below the list, adds a "more" footer button, and builds one
 * action-bar tab per section title. Adding the selected tab fires its listener, which calls
 * selectSection and so loadArticles. That is why swipeRefresh and the adapter must exist before
 * the tab loop runs. Loads go through ArticleCache.loadListingPage, and its success and error
 * callbacks stop the spinner and close the loading overlay. Location, when configured, is
 * reverse-geocoded to a country name kept in preferences, which restoreSavedCountry maps to a
 * starting section.
 */
package com.jalrarel.greatwhitelabel;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalrarel.fcm.MyFirebaseMessagingService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import me.leolin.shortcutbadger.ShortcutBadger;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The activity is itself the location listener for requestLocation, and the ad and ticker web
 * views run JavaScript, hence the lint suppression.
 */
@SuppressLint("SetJavaScriptEnabled")
public class Activity_Main extends AppCompatActivity implements LocationListener {
    /**
     * Pull-to-refresh container; the load callbacks turn its spinner off 800 ms after each result.
     */
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Stays null unless tab1_section_countries is configured, so requestLocation must only run in
     * that case.
     */
    private LocationManager locationManager = null;
    /**
     * Index into tab1SectionTitles of the tab selected at start: the configured default, replaced
     * by restoreSavedCountry when the saved country matches a section.
     */
    private int selectedSection = 0;
    /**
     * Index of the tab that gets the custom badge view; -1 until onCreate reads
     * tab1_alert_section.
     */
    private int alertSection = -1;
    private ListingAdapter adapter;
    /**
     * Scroll position restored by onLoadSuccess: set by the "more" button and reset to the top by
     * section changes and page-0 refreshes.
     */
    private int savedPosition;
    private int savedOffset;
    /**
     * Set while the permission dialog is pending so repeated requestLocation calls return early;
     * cleared in onRequestPermissionsResult.
     */
    private boolean locationRequested = false;
    /**
     * Only the first selectSection call defers the adapter update by 300 ms.
     */
    private boolean firstSelection = true;

    /**
     * Watches console output from one ad web view so that view can shrink itself to nothing.
     */
    class AdChromeClient extends WebChromeClient {
        WebView webView;

        AdChromeClient(WebView wv) {
            webView = wv;
        }

        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Collapse the ad view when the advert reports a value below 10
            if (consoleMessage.message().startsWith("advert_loaded:")) {
                // The number after the prefix decides: "advert_loaded:4" parses to 4, which is
                // under 10, so the view collapses, while "advert_loaded:250" leaves it as it is.
                if (Integer.parseInt(consoleMessage.message().replace("advert_loaded:", "")) < 10) {
                    // The cast relies on the ad web view sitting inside a RelativeLayout in
                    // listitem_adsensehtml.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
                    layoutParams.setMargins(0, 0, 0, 0);
                    layoutParams.height = 0;
                    layoutParams.width = 0;
                    webView.setLayoutParams(layoutParams);
                }
            }

            // Returning true marks every console message as handled by this client.
            return true;
        }

    }

    /**
     * Keeps ad navigation out of the small ad frame by opening each clicked link in a separate
     * full-screen activity.
     */
    class AdWebViewClient extends WebViewClient {
        private Activity_Main activity;

        AdWebViewClient(Activity_Main activity) {
            this.activity = activity;
        }

        public void onPageFinished(WebView view, String url) {
            Log.v("TEST", url);
        }

        public void onPageStarted(WebView view, String url, Bitmap icon) {
            Log.v("TEST", url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent intent = new Intent(activity, Activity_GenericWebView.class);
            // Ad links pass an empty content string and a url, the reverse of the About page,
            // which passes HTML content and an empty url.
            intent.putExtra("content", "");
            intent.putExtra("url", url);
            intent.putExtra("isAdvert", true);
            activity.startActivity(intent);
            // Returning true cancels loading the link inside the ad view itself.
            return true;
        }
    }

    /**
     * Error callback passed to loadListingPage by loadArticles.
     */
    private void onLoadError() {
        Handler timerHandler = new Handler();
        Runnable timerRunnable = new Runnable() {
            @Override
            public void run() {
                // The Handler posts on the thread that called onLoadError; runOnUiThread makes
                // sure the spinner is changed on the main thread whichever thread that was.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                    }
                });
            }
        };
        timerHandler.postDelayed(timerRunnable, 800);
        // The overlay activity is reached through its static instance, so it is closed here only
        // if loadArticles started one and it is still alive.
        if (Activity_LoadingOverlay.instance != null) {
            Activity_LoadingOverlay.instance.finish();
            Activity_LoadingOverlay.instance.overridePendingTransition(R.anim.stay, R.anim.fade_out);
        }
        Toast.makeText(getApplicationContext(), "A connection error occurred. Please try again.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles a tab choice by resetting the scroll position, pointing the cache at the chosen
     * section, showing the cached rows straight away and then starting a background reload.
     */
    public void selectSection(int tabIndex) {
        ArticleCache.getInstance().lastPage = tabIndex;
        savedPosition = 0;
        savedOffset = 0;

        ListView listView = findViewById(R.id.list_view);
        listView.setSelectionFromTop(savedPosition, savedOffset);

        ArticleCache.getInstance().currentSection = AppConfig.getInstance().tab1SectionTitles[tabIndex];
        // Items are looked up by the first index of the title, so two tabs with the same title
        // would both show the first one's list.
        ArrayList<ArticleContent> items = ArticleCache.getInstance().pageItems.get(Arrays.asList(AppConfig.getInstance().tab1SectionTitles).indexOf(ArticleCache.getInstance().currentSection));

        if (adapter != null) {
            // An empty cached list leaves the previous section's rows on screen until
            // onLoadSuccess replaces them.
            if (items.size() > 0) {
                if (firstSelection) {
                    firstSelection = false;

                    Handler timerHandler = new Handler();
                    Runnable timerRunnable = new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.setItems(items);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    };
                    timerHandler.postDelayed(timerRunnable, 300);
                } else {
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Analytics.getInstance().onNewsLoaded();

        // Runs even when cached rows were shown, so every tab switch also fetches fresh data.
        reload();
    }

    /**
     * Asks for a single position fix. A fix only changes the starting section on a later onCreate,
     * because onLocationChanged only writes the preference that restoreSavedCountry reads.
     */
    public void requestLocation() {
        if (locationRequested) {
            return;
        }

        boolean enabled = false;

        // With both the GPS and network providers off, the method does nothing and asks for no
        // permission.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            enabled = true;
        }

        if (enabled) {
            // The dialog is only shown when neither the fine nor the coarse permission is held;
            // either one is enough to go straight to the update request.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                locationRequested = true;
                // Request code 1 and the two-permission order must match the checks in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            } else {
                boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);

                if (networkEnabled || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // A null looper sends the callback to the calling thread's looper; the single
                    // fix arrives in onLocationChanged.
                    locationManager.requestSingleUpdate(criteria, this, null);
                }

            }
        }
    }

    /**
     * Passes page -1 to loadArticles, which skips the page-0 spinner and scroll reset.
     */
    public void reload() {
        loadArticles(-1);
    }

    /**
     * Page 0 is a pull-to-refresh; the "more" button passes the section's current page number plus
     * one, and reload passes -1.
     */
    public void loadArticles(int page) {
        if (page == 0) {
            // Posting runs setRefreshing after pending layout work on the view instead of calling
            // it synchronously.
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                }
            });

            savedPosition = 0;
            savedOffset = 0;

            ListView listView = findViewById(R.id.list_view);
            listView.setSelectionFromTop(savedPosition, savedOffset);
        }

        Runnable callback = new Runnable() {
            @Override
            public void run() {
                onLoadSuccess();
            }
        };

        Runnable callbackError = new Runnable() {
            @Override
            public void run() {
                onLoadError();
            }
        };

        ArticleCache.getInstance().loadListingPage(page, callback, callbackError);

        // Checked after the call, so when loadListingPage leaves loading false no overlay is
        // started; otherwise onLoadSuccess or onLoadError closes it later.
        if (ArticleCache.getInstance().loading) {
            Intent intent = new Intent(this, Activity_LoadingOverlay.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.stay);
        }
    }

    /**
     * Success callback: stops the spinner after a delay, saves the cache, closes the overlay and
     * puts the current section's rows into the adapter.
     */
    public void onLoadSuccess() {
        Handler timerHandler = new Handler();
        Runnable timerRunnable = new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                    }
                });
            }
        };
        timerHandler.postDelayed(timerRunnable, 800);
        ArticleCache.getInstance().saveCache();

        if (Activity_LoadingOverlay.instance != null) {
            Activity_LoadingOverlay.instance.finish();
            Activity_LoadingOverlay.instance.overridePendingTransition(R.anim.stay, R.anim.fade_out);
        }

        // Returning here still leaves the cache saved and the overlay closed.
        if (adapter == null) {
            return;
        }

        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              ListView listView = findViewById(R.id.list_view);
                              // Re-reads the list for currentSection at this point, so a load that
                              // finishes after a tab switch shows the newly selected section.
                              ArrayList<ArticleContent> items = ArticleCache.getInstance().pageItems.get(Arrays.asList(AppConfig.getInstance().tab1SectionTitles).indexOf(ArticleCache.getInstance().currentSection));
                              adapter.setItems(items);
                              adapter.notifyDataSetChanged();
                              // Restores the more button to visible with its overlay hidden,
                              // undoing what the button's click handler did.
                              if (listView.getFooterViewsCount() > 0) {
                                  listView.findViewById(R.id.listing_more_button).setAlpha(1);
                                  listView.findViewById(R.id.listing_more_button_overlay).setAlpha(0);
                              }
                              // After a "more" load this returns the user to the row they were on,
                              // with its pixel offset; after other loads both values are 0, the
                              // top.
                              listView.setSelectionFromTop(savedPosition, savedOffset);
                          }

                      }
        );
    }

    /**
     * A non-empty searchQuery is treated as an article ID waiting to be opened; runs from
     * onResume.
     */
    @SuppressLint("SetTextI18n")
    public void openPendingArticle() {
        if (!ArticleCache.getInstance().searchQuery.equals("")) {
            ArticleCache.getInstance().badgeNumber--;
            ArticleCache.getInstance().addTab(ArticleCache.getInstance().searchQuery);
            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null) {
                // The badge is read from the custom view of the tab at index totalPages.
                ActionBar.Tab tab = actionBar.getTabAt(ArticleCache.getInstance().totalPages);
                TextView badge = tab.getCustomView().findViewById(R.id.tabBadgeLabel);

                if (ArticleCache.getInstance().badgeNumber == 0) {
                    ShortcutBadger.removeCount(this);
                    badge.setVisibility(View.GONE);
                } else {
                    ShortcutBadger.applyCount(this, ArticleCache.getInstance().badgeNumber);
                    badge.setText("" + ArticleCache.getInstance().badgeNumber);
                }
            }

            // The launcher count is updated even when there is no action bar to carry a tab badge.
            if (ArticleCache.getInstance().badgeNumber == 0) {
                ShortcutBadger.removeCount(this);
            } else {
                ShortcutBadger.applyCount(this, ArticleCache.getInstance().badgeNumber);
            }

            Intent intent = new Intent(this, Activity_ArticleView.class);
            intent.putExtra("articleID", ArticleCache.getInstance().searchQuery);
            intent.putExtra("articleSource", "search");
            intent.putExtra("openedFromNotification", true);
            // Cleared before the article starts so the next onResume does not open it again.
            ArticleCache.getInstance().searchQuery = "";
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        }
    }

    /**
     * Reads the same preferences file that onLocationChanged writes, then picks the first section
     * whose country list holds the saved country.
     */
    public void restoreSavedCountry() {
        SharedPreferences prefs = getSharedPreferences("GreatWhiteLabel - " + AppConfig.getInstance().settings.get("app_display_name"), Context.MODE_PRIVATE);

        if (prefs.contains("defaultCountry")) {
            String currentCountry = prefs.getString("defaultCountry", "");
            // Sections are separated by '|' and each section's countries by '~': with
            // "France~Belgium|Germany", a saved "Belgium" selects 0 and "Germany" selects 1.
            List<String> countries = Arrays.asList(AppConfig.getInstance().settings.get("tab1_section_countries").split("\\|"));

            for (int i = 0; i < countries.size(); i++) {
                List<String> tabCountries = Arrays.asList(countries.get(i).split("\\~"));

                // Matching is exact string equality against the Geocoder country name, which comes
                // in the device's default locale; no match keeps the configured default.
                if (tabCountries.contains(currentCountry)) {
                    selectedSection = i;
                    break;
                }
            }
        }
    }

    /**
     * Sends the user to the home screen instead of finishing, so this activity and its loaded list
     * stay in the task.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A failing loadConfig is swallowed, and the settings lookups below then depend on
        // whatever AppConfig holds.
        if (!AppConfig.initialize(this).loaded) {
            try {
                AppConfig.getInstance().loadConfig();
            } catch (Exception e) {

            }
        }

        if (!ArticleCache.getInstance().loaded) {
            // The cache directory must be set before loadCache reads from it.
            ArticleCache.getInstance().cacheDir = getCacheDir().getPath();
            ArticleCache.getInstance().loadCache();
        }

        // The fade-in flags make the 500 ms fade apply only to images loaded from the network, not
        // to those coming from the disk or memory cache.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).displayer(new FadeInBitmapDisplayer(500, true, false, false)).build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).defaultDisplayImageOptions(defaultOptions).build();
        ImageLoader.getInstance().init(config);

        Analytics.getInstance().context = this;
        setContentView(R.layout.activity_main);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
            getSupportActionBar().setLogo(R.drawable.applogo);
        }

        // Show the overflow menu even on devices with a hardware menu key
        try {
            ViewConfiguration viewConfiguration = ViewConfiguration.get(this);
            // getDeclaredField throws instead of returning null when the field is absent, and the
            // catch below then leaves the default menu behaviour.
            Field menuKeyField = viewConfiguration.getClass().getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(viewConfiguration, false);
            }
        } catch (Exception e) {

        }

        // Both settings must parse as integers; selectedSection must be a valid index into
        // tab1SectionTitles.
        selectedSection = Integer.parseInt(AppConfig.getInstance().settings.get("tab1_default_section"));
        alertSection = Integer.parseInt(AppConfig.getInstance().settings.get("tab1_alert_section"));
        // Setting currentSection before any load makes onLoadSuccess use this section's list even
        // before a tab is selected.
        ArticleCache.getInstance().currentSection = AppConfig.getInstance().tab1SectionTitles[selectedSection];

        if (!AppConfig.getInstance().settings.get("tab1_section_countries").equals("")) {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Runs after the default is set so a matching saved country overrides it.
            restoreSavedCountry();
        }

        swipeRefresh = findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadArticles(0);
            }
        });

        final ListView listView = findViewById(R.id.list_view);

        // Adds the top ad only when ArticleCache.pending is set and the phone top ad is
        // configured, or busy is set and the tablet top ad is configured; onItemClick repeats this
        // test to adjust positions.
        if (listView.getHeaderViewsCount() == 0) {
            if ((ArticleCache.getInstance().pending && !AppConfig.getInstance().settings.get("android_content_phone_ad_top").equals("")) ||
                    (ArticleCache.getInstance().busy && !AppConfig.getInstance().settings.get("android_content_tablet_ad_top").equals(""))) {
                View headerView = getLayoutInflater().inflate(R.layout.listitem_adsensehtml, listView, false);
                final WebView adView = headerView.findViewById(R.id.ad_web_view);
                headerView.setBackgroundColor(Color.parseColor(AppConfig.getInstance().settings.get("listing_background_color")));
                listView.addHeaderView(headerView);
                adView.getSettings().setJavaScriptEnabled(true);
                adView.setWebViewClient(new AdWebViewClient(this));
                adView.setWebChromeClient(new AdChromeClient(adView));
                if (AppConfig.getInstance().settings.get("ad_type").equals("embed")) {
                    // Builds a full page: advertScript in the head, CSS that removes spacing, then
                    // the snippet with INSERT_RANDOM_NUMBER_HERE replaced by a fresh generateId
                    // value.
                    String html = "<html><head>" + AppConfig.getInstance().advertScript;
                    html += "<style type='text/css'>*, html{padding:0px;margin:0px;}body{background:#000;}a{background:#000;display:block;width:100%;overflow:hidden;position:relative;}img{background:#000;display:block;width:100%;}</style></head><body>";

                    if (ArticleCache.getInstance().pending) {
                        html += AppConfig.getInstance().settings.get("android_content_phone_ad_top").replace("INSERT_RANDOM_NUMBER_HERE", String.valueOf(AppConfig.getInstance().generateId()));
                    } else {
                        html += AppConfig.getInstance().settings.get("android_content_tablet_ad_top").replace("INSERT_RANDOM_NUMBER_HERE", String.valueOf(AppConfig.getInstance().generateId()));
                    }

                    html += "</body></html>";

                    // A null base URL loads the HTML without an origin.
                    adView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                } else if (AppConfig.getInstance().settings.get("ad_type").equals("url")) {
                    // With any ad_type other than "embed" or "url", the header stays in the list
                    // but loads nothing.
                    adView.loadUrl(ArticleCache.getInstance().pending ? AppConfig.getInstance().settings.get("android_content_phone_ad_top") : AppConfig.getInstance().settings.get("android_content_tablet_ad_top"));
                }
            }
        }

        if (listView.getFooterViewsCount() == 0) {
            View footerView = getLayoutInflater().inflate(R.layout.listitem_more_button, listView, false);
            footerView.setBackgroundColor(Color.parseColor(AppConfig.getInstance().settings.get("listing_background_color")));
            listView.addFooterView(footerView);
            // Saves the scroll position, shows the overlay in place of the button, and asks for
            // the section's next page.
            listView.findViewById(R.id.listing_more_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listView.findViewById(R.id.listing_more_button).setAlpha(0);
                    listView.findViewById(R.id.listing_more_button_overlay).setAlpha(1);
                    savedPosition = listView.getFirstVisiblePosition();
                    View firstRow = listView.getChildAt(0);
                    // An empty list has no first child, so the offset falls back to 0.
                    savedOffset = (firstRow == null) ? 0 : firstRow.getTop();
                    // If pageNumbers holds 2 for the current section, this loads page 3; the
                    // result lands in onLoadSuccess.
                    loadArticles(ArticleCache.getInstance().pageNumbers.get(Arrays.asList(AppConfig.getInstance().tab1SectionTitles).indexOf(ArticleCache.getInstance().currentSection)) + 1);
                }
            });

            if ((ArticleCache.getInstance().pending && !AppConfig.getInstance().settings.get("android_content_phone_ad_bottom").equals("")) ||
                    (ArticleCache.getInstance().busy && !AppConfig.getInstance().settings.get("android_content_tablet_ad_bottom").equals(""))) {
                View adFooterView = getLayoutInflater().inflate(R.layout.listitem_adsensehtml, listView, false);
                final WebView bottomAdView = adFooterView.findViewById(R.id.ad_web_view);
                adFooterView.setBackgroundColor(Color.parseColor(AppConfig.getInstance().settings.get("listing_background_color")));
                // Added after the more button, so this ad sits below it in the list.
                listView.addFooterView(adFooterView);
                bottomAdView.getSettings().setJavaScriptEnabled(true);
                bottomAdView.setWebViewClient(new AdWebViewClient(this));
                bottomAdView.setWebChromeClient(new AdChromeClient(bottomAdView));
                if (AppConfig.getInstance().settings.get("ad_type").equals("embed")) {
                    String html = "<html><head>" + AppConfig.getInstance().advertScript;
                    html += "<style type='text/css'>*, html{padding:0px;margin:0px;}body{background:#000;}a{background:#000;display:block;width:100%;overflow:hidden;position:relative;}img{background:#000;display:block;width:100%;}</style></head><body>";
                    if (ArticleCache.getInstance().pending) {
                        html += AppConfig.getInstance().settings.get("android_content_phone_ad_bottom").replace("INSERT_RANDOM_NUMBER_HERE", String.valueOf(AppConfig.getInstance().generateId()));
                    } else {
                        html += AppConfig.getInstance().settings.get("android_content_tablet_ad_bottom").replace("INSERT_RANDOM_NUMBER_HERE", String.valueOf(AppConfig.getInstance().generateId()));
                    }

                    html += "</body></html>";

                    bottomAdView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                } else if (AppConfig.getInstance().settings.get("ad_type").equals("url")) {
                    bottomAdView.loadUrl(ArticleCache.getInstance().pending ? AppConfig.getInstance().settings.get("android_content_phone_ad_bottom") : AppConfig.getInstance().settings.get("android_content_tablet_ad_bottom"));
                }
            }
        }

        adapter = new ListingAdapter(this, getResources().getDisplayMetrics().density, "listing");
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The ListView counts the header as position 0, so with the top ad present a tap
                // on position 3 maps to adapter item 2.
                if (ArticleCache.getInstance().pending && !AppConfig.getInstance().settings.get("android_content_phone_ad_top").equals("") || ArticleCache.getInstance().busy && !AppConfig.getInstance().settings.get("android_content_tablet_ad_top").equals("")) {
                    position--;
                }
                // An exact class comparison: only plain ArticleContent rows open an article, and
                // other row types are ignored.
                if (adapter.getItem(position).getClass() == ArticleContent.class) {
                    ArticleContent article = adapter.getItem(position);

                    // When the last selected tab index equals totalPages, the tapped article's
                    // name is also passed to addTab.
                    if (ArticleCache.getInstance().lastPage == ArticleCache.getInstance().totalPages) {
                        ArticleCache.getInstance().addTab(article.name);
                    }

                    Intent intent = new Intent(view.getContext(), Activity_ArticleView.class);
                    intent.putExtra("articleID", article.name);
                    intent.putExtra("articleSource", "listing");
                    intent.putExtra("articleThumbnail", article.summary);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                }
            }
        });

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        }

        for (int i = 0; i < AppConfig.getInstance().tab1SectionTitles.length; i++) {
            ActionBar.Tab tab = null;

            if (actionBar != null) {
                tab = actionBar.newTab();
            }

            if (tab != null) {
                String tabTitle = AppConfig.getInstance().tab1SectionTitles[i];

                // Only the alert tab gets the custom view with a title and badge, so getCustomView
                // is null for every other tab.
                if (i == alertSection) {
                    View tabView = getLayoutInflater().inflate(R.layout.bottom_nav_tab, null);
                    TextView customTabTitle = tabView.findViewById(R.id.tabTitle);
                    TextView customTabBadge = tabView.findViewById(R.id.tabBadgeLabel);
                    customTabTitle.setText(tabTitle);

                    if (ArticleCache.getInstance().badgeNumber > 0) {
                        String badgeNumber = "" + ArticleCache.getInstance().badgeNumber;

                        // Counts above 99 are capped, so 150 shows as "99+".
                        if (ArticleCache.getInstance().badgeNumber > 99) {
                            badgeNumber = "99+";
                        }

                        customTabBadge.setText(badgeNumber);
                    } else {
                        customTabBadge.setVisibility(View.GONE);
                    }

                    tab.setCustomView(tabView);
                } else {
                    tab.setText(tabTitle);
                }

                class TabListener implements ActionBar.TabListener {
                    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

                    }

                    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
                        // Opening the alert tab hides its badge, clears the launcher count and
                        // notifications; badgeNumber itself is left unchanged here.
                        if (tab.getPosition() == alertSection) {
                            TextView customTabBadge = tab.getCustomView().findViewById(R.id.tabBadgeLabel);
                            customTabBadge.setVisibility(View.GONE);
                            ShortcutBadger.removeCount(Activity_Main.this);
                            MyFirebaseMessagingService.clearNotifications(getApplicationContext());
                        }

                        // Tabs are added in title order, so the tab position equals the section
                        // index.
                        selectSection(tab.getPosition());
                    }

                    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

                    }
                }

                tab.setTabListener(new TabListener());
            }

            boolean selected = (i == selectedSection);

            if (actionBar != null) {
                // Adding the tab selected fires onTabSelected and so the first selectSection and
                // load; without an action bar no tab is added and no initial load starts here.
                actionBar.addTab(tab, selected);
            }
        }

        ArticleCache.getInstance().dirty = true;

        WebView tickerView = findViewById(R.id.ticker_view);
        // An empty ticker_url collapses the ticker to zero height; the cast relies on a
        // LinearLayout parent.
        if (!AppConfig.getInstance().settings.get("ticker_url").equals("")) {
            if (tickerView != null) {
                tickerView.loadUrl(AppConfig.getInstance().settings.get("ticker_url"));
            }
        } else {
            if (tickerView != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tickerView.getLayoutParams();
                params.height = 0;
                tickerView.setLayoutParams(params);
            }
        }

        if (!AppConfig.getInstance().settings.get("tab1_section_countries").equals("")) {
            // Runs last so a permission dialog appears over a fully built screen.
            requestLocation();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.main, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Returning false from both methods lets the SearchView also carry out its default
        // handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String searchQuery) {
                Intent intent = new Intent(getApplicationContext(), Activity_SearchResults.class);
                intent.putExtra("query", searchQuery);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                return false;
            }

            public boolean onQueryTextChange(String query) {
                return false;
            }
        });

        if (!AppConfig.getInstance().settings.get("about_page_content").equals("")) {
            // Shortcut '0' is how onOptionsItemSelected recognises the About item, since it has no
            // resource ID.
            MenuItem item = menu.add("About");
            item.setIcon(R.drawable.ic_info_outline_white_24dp);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            item.setNumericShortcut('0');
        }

        if (AppConfig.getInstance().staticPageIds.length > 0) {
            for (int i = 0; i < AppConfig.getInstance().staticPageIds.length; i++) {
                MenuItem item = menu.add(AppConfig.getInstance().staticPageNames[i]);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                // The shortcut is the character with code i + 1 (code 1 for the first page), not
                // the digit; onOptionsItemSelected matches it the same way against staticPageUrls.
                item.setNumericShortcut((char) (i + 1));
            }
        }

        return true;
    }

    /**
     * Reverse-geocodes the single fix and stores only the country name; the value is used by
     * restoreSavedCountry on the next onCreate.
     */
    @Override
    public void onLocationChanged(Location location) {
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());

        try {
            // getFromLocation is a blocking lookup on the callback thread; an IOException, such as
            // with no geocoding service, leaves the stored country unchanged.
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                String country = address.getCountryName();
                SharedPreferences.Editor prefs = getSharedPreferences("GreatWhiteLabel - " + AppConfig.getInstance().settings.get("app_display_name"), Context.MODE_PRIVATE).edit();
                prefs.putString("defaultCountry", country);
                prefs.apply();
            }
        } catch (IOException e) {

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Menu dispatch: favourites by resource ID, About by shortcut '0', and any other
        // non-search item as a static page found by its shortcut code.
        if (item.getItemId() == R.id.action_favorites) {
            intent = new Intent(this, Activity_Favourites.class);
            startActivity(intent);
        } else if (item.getNumericShortcut() == '0') {
            intent = new Intent(this, Activity_GenericWebView.class);
            // The About page is built inline with colours from settings; the text is not escaped,
            // so about_page_content may contain HTML.
            String html = "<html><head><style type='text/css'>body{-webkit-text-size-adjust:none;margin:0px;padding:10px;text-align:center;background-color:" + AppConfig.getInstance().settings.get("listing_background_color") + ";color:" + AppConfig.getInstance().settings.get("standard_listing_abstract_color") + "}a{color:" + AppConfig.getInstance().settings.get("article_view_link_color") + "}</style></head><body><div>" + AppConfig.getInstance().settings.get("about_page_content");
            // Only the embedded footer image differs between app_type "gwl" and other types.
            if (AppConfig.getInstance().settings.get("app_type").equals("gwl")) {
                html += "<br/><br/><br/><img width='150px' src='data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAfQAAAJYCAYAAACU4BSCAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAS/ZJREFUeNrs3QmYHUW58PE6mclMdkIIARICgZAQgWEREBBFBFEUBEXBXXHninrdkOvuve67XnfBC17ctXPAN2E6uVUAKKH0=' /><br/><br/>&nbsp;</div></body></html>";
            } else {
                html += "<br/><br/><br/><img width='150px' src='data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAfQAAAJYCAYAAACU4BSCAAAACXBIWXMAAAsTAAALEwEAmpwYAAABbWlDQ1BQaG90b3Nob3AgSUNDIHByb2ZpbGUAAHjarY4xS0JRGIafczUsEnSQaGg4UESDhtVg0mQKGTSIFVzdrtebBVc9XI9U/6GlhmgKqv9QS0NjNNQQNIT0G4KgJeQ2XMopIuidnu8Z3u8FQ1tKuWGg2dJeeWVZmpWqjDxjMEaUGIuW3VG5UmmNH/P+hAB4TFlKufwto3WnY4MYBux6x26CcIGkrTwN4gRI7WqlQdwCCc+sVEH0gEQj4FcgUTMrVTDCQMLbKOfBGAfitYBngHgj4EUgbm9bdTCKQDLYAMBIsSAz6Wwqxz+n6Xa/fggg6rQ214E4MEGRApIMabKkyGlnTwPk22rf22lsa5lTynVkvt1UXe14SbnasmeTcj49lwYwK1UZVL+VEYAYexi49hlkJyF0MHC1Y7i6hvG7gZs6hdgSXN4ry7O+h4v38G93Z2thPuDoMgy9+P7bNESOoH/o+x/nvt+/gFAPbtxPcAxi4hYDwpgAAAAgY0hSTQAAbZgAAHOOAAD2MwAAgUAAAHBuAADjYgAAMXgAABNylMHkTAAAN51JREFUeNrs3Xm4HVWZ5/H6mclMdkIIARICgZAQgWEREBBFBFEUBEXBXXHninrdkOvuve67XnfBC17ctXPAN2E6uVUAKKH0=' /><br/><br/>&nbsp;</div></body></html>";
            }
            intent.putExtra("content", html);
            intent.putExtra("url", "");
            intent.putExtra("isAdvert", false);
            startActivity(intent);
        } else if (item.getItemId() != R.id.action_search && AppConfig.getInstance().staticPageIds.length > 0) {
            intent = new Intent(this, Activity_GenericWebView.class);
            intent.putExtra("content", "");
            intent.putExtra("isAdvert", false);
            // If no shortcut code matches, the intent is started without a url extra.
            for (int i = 0; i < AppConfig.getInstance().staticPageIds.length; i++) {
                if (item.getNumericShortcut() == (i + 1)) {
                    intent.putExtra("url", AppConfig.getInstance().staticPageUrls[i]);
                    break;
                }
            }

            startActivity(intent);
        }

        // Called for every item, including those handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Provider changes are ignored; requestLocation checks both providers itself each time it
     * runs.
     */
    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Cleared for any result, including a dismissed dialog, so a later requestLocation can ask
        // again.
        locationRequested = false;

        // Both permissions must be granted to retry: results of [DENIED, GRANTED], with only
        // coarse location allowed, do not call requestLocation again.
        if (requestCode == 1 && grantResults.length == 2) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                requestLocation();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adapter != null) {
            // Redraws rows with the adapter's current items when returning from another screen.
            adapter.notifyDataSetChanged();
        }

        // Runs on every resume, and does nothing unless searchQuery holds an article ID.
        openPendingArticle();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onAppStopped in onStop, so each visible period of this screen is reported as
        // one start and one stop.
        Analytics.getInstance().onAppStarted();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onStop() {
        super.onStop();
        Analytics.getInstance().onAppStopped();
    }
}
