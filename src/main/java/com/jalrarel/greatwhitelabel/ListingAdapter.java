/*
 * Adapts a mixed list of articles and ad entries for a ListView, building one row per entry.
 * setItems copies the articles into one list and, for the "listing" type, inserts an ad string
 * after every interval-th article, or caps a "search" list at a page size. getItemViewType maps
 * each position to the standard type 0, the featured type 1 or one ad type per configured ad, and
 * getView inflates or reuses the row layout for that type. Article rows are styled from AppConfig
 * settings and ArticleCache state, while ad rows load HTML or a URL into a WebView whose clients
 * react to console messages and send link taps to another activity.
 */
package com.jalrarel.greatwhitelabel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Rows come from the items list, whose entries are either ArticleContent or String ad markup or
 * URLs; the runtime class of each entry decides its row type.
 */
@SuppressLint("SetJavaScriptEnabled") public class ListingAdapter extends BaseAdapter {
	private final Activity activity;
	private float scale;
	private ArrayList<Object> items;
	/**
	 * Ad view types, from 2 upward, one per configured ad; the list is built only when phone or
	 * tablet ads are enabled, and getView looks types up in it only for String rows.
	 */
	private ArrayList<Integer> adViewTypes;
	private String listType;
	/**
	 * Passed to ListView through getViewTypeCount, so every value getItemViewType returns must lie
	 * between 0 and this count minus one.
	 */
	private int viewTypeCount;
	private boolean hasPhoneAds;
	private boolean hasTabletAds;

	private static int VIEW_TYPE_STANDARD = 0;
	private static int VIEW_TYPE_FEATURED = 1;

	ListingAdapter(Activity activity, float scale, String listType) {
		this.activity = activity;
		this.scale = scale;
		this.listType = listType;
		hasPhoneAds = false;
		hasTabletAds = false;
		viewTypeCount = 2;
		// The phone and tablet ad sets are switched on by separate ArticleCache flags, and each
		// enabled set adds one view type per ad.
		if (ArticleCache.getInstance().pending && AppConfig.getInstance().phoneListingAds.length > 0) {
			hasPhoneAds = true;
			viewTypeCount += AppConfig.getInstance().phoneListingAds.length;
		}
		if (ArticleCache.getInstance().busy && AppConfig.getInstance().tabletListingAds.length > 0) {
			hasTabletAds = true;
			viewTypeCount += AppConfig.getInstance().tabletListingAds.length;
		}
		if (hasPhoneAds || hasTabletAds) {
			adViewTypes = new ArrayList<Integer>();
			// With 2 phone ads and 3 tablet ads both enabled, viewTypeCount is 7 and this adds
			// types 2 to 6.
			for (int i = 0; i < viewTypeCount - 2; i++) {
				adViewTypes.add(2 + i);
			}
		}
		items = new ArrayList<Object>(0);
	}

	/**
	 * Truncates toward zero; 120 dp at scale 1.5 gives 180 px.
	 */
	private int dpToPx(float dp) {
		return (int) (dp * scale);
	}

	@Override
	public ArticleContent getItem(int position) {
		// Only valid for article positions: an ad position holds a String, and the cast throws
		// ClassCastException.
		return (ArticleContent) items.get(position);
	}

	 void setItems(ArrayList<ArticleContent> articles) {
		// The interval must parse as an integer; Integer.parseInt throws on other text.
		int adInterval = Integer.parseInt(AppConfig.getInstance().settings.get("listing_ads_interval"));

		items.clear();
		for (int x = 0; x < articles.size(); x++) {
			items.add(articles.get(x));
			// With an interval of 3, articles 0 to 2 fill positions 0 to 2, ad 0 goes to position
			// 3, and articles 3 to 5 fill positions 4 to 6 before ad 1 at position 7.
			if (listType.equals("listing") && (hasPhoneAds || hasTabletAds) && (x + 1) % adInterval == 0) {
				int adNumber = (x + 1) / adInterval - 1;
				// Phone ads take priority, and the tablet array is used only once adNumber runs
				// past the phone array; once both are exhausted, no more ads are inserted.
				if (hasPhoneAds && adNumber < AppConfig.getInstance().phoneListingAds.length) {
					items.add(AppConfig.getInstance().phoneListingAds[adNumber]);
				}
				else if (hasTabletAds && adNumber < AppConfig.getInstance().tabletListingAds.length) {
					items.add(AppConfig.getInstance().tabletListingAds[adNumber]);
				}
			}
			else if (listType.equals("search")) {
				int itemsPerPage = Integer.parseInt(AppConfig.getInstance().settings.get("search_results_per_page"));
				// Stops after the article whose count equals the page size, so at most that many
				// articles are kept; a value of 0 or less keeps every article.
				if (itemsPerPage > 0 && itemsPerPage == x + 1) {
					break;
				}
			}
		}
		// Clears and rebuilds the list on each call, then tells the ListView to redraw every row.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// An exact class comparison, so only entries whose class is exactly ArticleContent or
		// String match these branches.
		if (items.get(position).getClass() == ArticleContent.class) {
			if (AppConfig.getInstance().settings.get("listing_type").equals("featured") && position == 0) {
				ArticleContent article = (ArticleContent) items.get(0);
				// The first row is featured only for the "listing" type when the article's summary
				// is non-empty and ArticleCache is not at its end.
				if (listType.equals("search") || listType.equals("favourites") ||
						(listType.equals("listing") && article.summary.equals("")) || ArticleCache.getInstance().isAtEnd()) {
					return VIEW_TYPE_STANDARD;
				}
				else {
					return VIEW_TYPE_FEATURED;
				}
			}
			else {
				return VIEW_TYPE_STANDARD;
			}
		}
		else if (items.get(position).getClass() == String.class) {
			int adInterval = Integer.parseInt(AppConfig.getInstance().settings.get("listing_ads_interval"));
			// Inverts the insert spacing from setItems: with an interval of 3, ads sit at
			// positions 3, 7, 11, so position 7 gives (7 - 3) / 4 = 1.
			int adNumber = (position - adInterval) / (adInterval + 1);
			return adViewTypes.get(adNumber);
		}
		else {
			return VIEW_TYPE_STANDARD;
		}
	}

	@SuppressLint("SetTextI18n")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ArticleContent article = null;
		ViewHolder viewHolder = null;
		// article stays null for ad rows, and only the article branch further down reads it.
		int viewType = getItemViewType(position);
		if (viewType == VIEW_TYPE_STANDARD || viewType == VIEW_TYPE_FEATURED) {
			article = (ArticleContent) items.get(position);
		}
		// The holder is stored under the layout id as its tag key, so a recycled row inflated for
		// another type returns null here and a fresh row is inflated below.
		if (convertView != null) {
			if (viewType == VIEW_TYPE_FEATURED) {
				viewHolder = (ViewHolder) convertView.getTag(R.layout.listitem_featured);
			}
			else if (viewType == VIEW_TYPE_STANDARD) {
				viewHolder = (ViewHolder) convertView.getTag(R.layout.listitem_standard);
			}
			else if (adViewTypes.contains(viewType)) {
				viewHolder = (ViewHolder) convertView.getTag(R.layout.listitem_adsensehtml);
			}
		}
		boolean createView = viewHolder == null;
		if (convertView == null || createView) {
			if (viewType == VIEW_TYPE_FEATURED) {
				convertView = activity.getLayoutInflater().inflate(R.layout.listitem_featured, parent, false);
			}
			else if (viewType == VIEW_TYPE_STANDARD) {
				convertView = activity.getLayoutInflater().inflate(R.layout.listitem_standard, parent, false);
			}
			else if (adViewTypes.contains(viewType)) {
				convertView = activity.getLayoutInflater().inflate(R.layout.listitem_adsensehtml, parent, false);
			}
			viewHolder = new ViewHolder();
			if (viewType == VIEW_TYPE_FEATURED || viewType == VIEW_TYPE_STANDARD) {
				// Each lookup yields null when the inflated layout lacks that id; the article code
				// below null-checks only the headline and abstract views.
				viewHolder.headlineView = convertView != null ? convertView.findViewById(R.id.headline) : null;
				viewHolder.abstractView = convertView != null ? convertView.findViewById(R.id.abstract_text) : null;
				viewHolder.dateView = convertView != null ? convertView.findViewById(R.id.date) : null;
				viewHolder.updatedView = convertView != null ? convertView.findViewById(R.id.updated) : null;
				viewHolder.iconView = convertView != null ? convertView.findViewById(R.id.icon) : null;
				viewHolder.thumbnailView = convertView != null ? convertView.findViewById(R.id.thumbnail) : null;
				viewHolder.badgeView = convertView != null ? convertView.findViewById(R.id.badge) : null;
				viewHolder.progressView = convertView != null ? convertView.findViewById(R.id.progress) : null;
				if (viewHolder.abstractView != null) {
					// Limits the abstract to two lines, and setEllipsize below marks the cut with
					// an ellipsis at the end.
					viewHolder.abstractView.setMaxLines(2);
				}
			}
			else if (adViewTypes.contains(viewType)) {
				viewHolder.adWebView = convertView != null ? convertView.findViewById(R.id.ad_web_view) : null;
			}
			if (viewType == VIEW_TYPE_FEATURED) {
				if (convertView != null) {
					convertView.setTag(R.layout.listitem_featured, viewHolder);
				}
			}
			else if (viewType == VIEW_TYPE_STANDARD) {
				if (convertView != null) {
					convertView.setTag(R.layout.listitem_standard, viewHolder);
				}
			}
			else if (adViewTypes.contains(viewType)) {
				if (convertView != null) {
					convertView.setTag(R.layout.listitem_adsensehtml, viewHolder);
				}
			}
		}
		if (viewType == VIEW_TYPE_STANDARD || viewType == VIEW_TYPE_FEATURED) {
			if (article != null) {
				if (viewHolder.headlineView != null) {
					// The article's logTag is shown as the headline and its apiKey as the
					// abstract.
					viewHolder.headlineView.setText(article.logTag);
					if (!AppConfig.getInstance().settings.get("font_title_bold").equals("")) {
						viewHolder.headlineView.setTypeface(Typeface.createFromAsset(activity.getAssets(), AppConfig.getInstance().settings.get("font_title_bold")));
					}
				}
				if (viewHolder.abstractView != null) {
					viewHolder.abstractView.setEllipsize(TextUtils.TruncateAt.END);
					viewHolder.abstractView.setText(article.apiKey);
					if (!AppConfig.getInstance().settings.get("font_body").equals("")) {
						viewHolder.abstractView.setTypeface(Typeface.createFromAsset(activity.getAssets(), AppConfig.getInstance().settings.get("font_body")));
					}
				}
				// A non-empty imageUrl replaces the date line; otherwise the seconds timestamp is
				// multiplied by 1000 into milliseconds and shown as, for example, "Published 05
				// March 2021".
				if (!article.imageUrl.equals("")) {
					viewHolder.dateView.setText(article.imageUrl);
				}
				else {
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(article.timestamp * 1000L);
					final String dateText = DateFormat.format("dd MMMM yyyy", calendar).toString();
					viewHolder.dateView.setText("Published " + dateText);
				}
				if (!AppConfig.getInstance().settings.get("font_meta").equals("")) {
					viewHolder.dateView.setTypeface(Typeface.createFromAsset(activity.getAssets(), AppConfig.getInstance().settings.get("font_meta")));
				}
				if (!article.url.equals("")) {
					// A recycled row may hold the zero size set below.
					viewHolder.updatedView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
					viewHolder.updatedView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
					viewHolder.updatedView.setText(article.url);
					if (!AppConfig.getInstance().settings.get("font_meta").equals("")) {
						viewHolder.updatedView.setTypeface(Typeface.createFromAsset(activity.getAssets(), AppConfig.getInstance().settings.get("font_meta")));
					}
				}
				else {
					try {
						// The updated view's layout params may belong to either a LinearLayout or
						// a RelativeLayout parent, so a failed cast to the first falls back to the
						// second.
						LinearLayout.LayoutParams updatedParams = (LinearLayout.LayoutParams) viewHolder.updatedView.getLayoutParams();
						updatedParams.setMargins(0, 0, 0, 0);
						updatedParams.height = 0;
						updatedParams.width = 0;
						viewHolder.updatedView.setLayoutParams(updatedParams);
					}
					catch (Exception e) {
						RelativeLayout.LayoutParams updatedParams = (RelativeLayout.LayoutParams) viewHolder.updatedView.getLayoutParams();
						updatedParams.setMargins(0, 0, 0, 0);
						updatedParams.height = 0;
						updatedParams.width = 0;
						viewHolder.updatedView.setLayoutParams(updatedParams);
					}
				}
				// Alpha hides the badge without removing it from the layout, so the row keeps its
				// size.
				if (article.offset == 0) {
					viewHolder.badgeView.setAlpha(0.0f);
				}
				else {
					viewHolder.badgeView.setAlpha(1.0f);
				}
				// The summary field is used as the thumbnail image URI; a placeholder gallery icon
				// and a visible spinner cover the load.
				if (!article.summary.equals("")) {
					viewHolder.thumbnailView.setScaleType(ImageView.ScaleType.CENTER);
					viewHolder.thumbnailView.setImageResource(android.R.drawable.ic_menu_gallery);
					viewHolder.thumbnailView.setAlpha(1.0f);
					viewHolder.progressView.setAlpha(1.0f);
					if (viewType == VIEW_TYPE_STANDARD) {
						RelativeLayout.LayoutParams thumbnailParams = (RelativeLayout.LayoutParams) viewHolder.thumbnailView.getLayoutParams();
						// The height follows the configured ratio: "1,5" fails to parse, becomes
						// "1.5", and the height is 120 / 1.5 = 80 dp, that is 160 px at scale 2.
						thumbnailParams.width = dpToPx(120.0f);
						float ratio = 1.0f;
						if (AppConfig.getInstance().settings.get("thumbnail_aspect_ratio") != null) {
							String ratioString = AppConfig.getInstance().settings.get("thumbnail_aspect_ratio");
							try {
								ratio = Float.parseFloat(ratioString);
							}
							catch (NumberFormatException e) {
								// Accepts a comma as the decimal separator; text that still fails
								// to parse throws NumberFormatException from here.
								ratio = Float.parseFloat(ratioString.replace(",", "."));
							}
						}
						thumbnailParams.height = dpToPx(120.0f / ratio);
						viewHolder.thumbnailView.setLayoutParams(thumbnailParams);
						viewHolder.progressView.setLayoutParams(thumbnailParams);
						viewHolder.badgeView.setLayoutParams(thumbnailParams);
					}
					else if (viewType == VIEW_TYPE_FEATURED) {
						viewHolder.thumbnailView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
						// A fixed 300 px height, not scaled by dpToPx, holds space for the
						// featured image until the load callback switches it to WRAP_CONTENT.
						viewHolder.thumbnailView.getLayoutParams().height = 300;
					}
					ImageLoader.getInstance().displayImage(article.summary, viewHolder.thumbnailView, new ImageLoadingListener() {
						// Once the thumbnail is loaded, crop it and hide the sibling progress spinner
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							ImageView imageView = (ImageView) view;
							if (viewType == VIEW_TYPE_FEATURED) {
								imageView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
							}
							imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
							// The spinner is found through the image's parent, so it must be a
							// sibling of the thumbnail within that same parent.
							ProgressBar progressBar = ((View) view.getParent()).findViewById(R.id.progress);
							progressBar.setAlpha(0.0f);
						}

						@Override
						public void onLoadingStarted(String imageUri, View view) {}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason reason) {}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {}
					});
				}
				else {
					// Articles without a summary get zero-width, transparent thumbnail and spinner
					// views, and this must be undone on reuse, which the summary branch does
					// through alpha and, for standard rows, new params.
					viewHolder.thumbnailView.getLayoutParams().width = 0;
					viewHolder.progressView.getLayoutParams().width = 0;
					viewHolder.thumbnailView.setAlpha(0.0f);
					viewHolder.progressView.setAlpha(0.0f);
				}
				if (viewType == VIEW_TYPE_STANDARD) {
					if (!article.imageUrl.equals("")) {
						if (convertView != null) {
							// A non-empty imageUrl marks a standard row with the featured-post
							// colors.
							convertView.setBackgroundColor(Color.parseColor(AppConfig.getInstance().settings.get("featured_post_background_color")));
						}
						viewHolder.headlineView.setTextColor(Color.parseColor(AppConfig.getInstance().settings.get("featured_post_headline_color")));
						viewHolder.dateView.setTextColor(Color.parseColor(AppConfig.getInstance().settings.get("featured_post_title_color")));
					}
					else {
						if (convertView != null) {
							// The unread background is used only when ArticleCache's lastPage
							// equals totalPages and its tabs list does not contain the article's
							// name.
							String backgroundColor = ArticleCache.getInstance().lastPage != ArticleCache.getInstance().totalPages || ArticleCache.getInstance().tabs.contains(article.name) ?
									AppConfig.getInstance().settings.get("listing_background_color") : AppConfig.getInstance().settings.get("listing_unread_background_color");
							convertView.setBackgroundColor(Color.parseColor(backgroundColor));
						}
						viewHolder.headlineView.setTextColor(Color.parseColor(AppConfig.getInstance().settings.get("standard_listing_headline_color")));
						viewHolder.abstractView.setTextColor(Color.parseColor(AppConfig.getInstance().settings.get("standard_listing_abstract_color")));
						viewHolder.dateView.setTextColor(Color.parseColor(AppConfig.getInstance().settings.get("standard_listing_pubdate_color")));
						viewHolder.updatedView.setTextColor(Color.parseColor(AppConfig.getInstance().settings.get("article_view_link_color")));
					}
				}
				if ((AppConfig.getInstance().settings.get("listing_hide_abstract") != null &&
						AppConfig.getInstance().settings.get("listing_hide_abstract").equals("yes")) || !article.imageUrl.equals("")) {
					// Collapses the abstract to zero height when the setting says "yes" or when
					// the row shows imageUrl instead of a date; every other row resets it to
					// WRAP_CONTENT.
					RelativeLayout.LayoutParams abstractParams = (RelativeLayout.LayoutParams) viewHolder.abstractView.getLayoutParams();
					abstractParams.setMargins(0, 0, 0, 0);
					abstractParams.height = 0;
					viewHolder.abstractView.setLayoutParams(abstractParams);
				}
				else {
					viewHolder.abstractView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				}
				if ((AppConfig.getInstance().settings.get("listing_hide_date") != null &&
						AppConfig.getInstance().settings.get("listing_hide_date").equals("yes")) && article.imageUrl.equals("")) {
					RelativeLayout.LayoutParams dateParams = (RelativeLayout.LayoutParams) viewHolder.dateView.getLayoutParams();
					dateParams.setMargins(0, 0, 0, 0);
					dateParams.height = 0;
					viewHolder.dateView.setLayoutParams(dateParams);
				}
				else {
					viewHolder.dateView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				}
				// No else branch restores this height, so it is the only collapse here that does
				// not reset itself on a reused row.
				if (AppConfig.getInstance().settings.get("listing_hide_updated") != null &&
						AppConfig.getInstance().settings.get("listing_hide_updated").equals("yes")) {
					RelativeLayout.LayoutParams updatedParams = (RelativeLayout.LayoutParams) viewHolder.updatedView.getLayoutParams();
					updatedParams.setMargins(0, 0, 0, 0);
					updatedParams.height = 0;
					viewHolder.updatedView.setLayoutParams(updatedParams);
				}
				// The icon shows only when the article's link field is non-empty, and GONE frees
				// its space in the layout.
				if (!article.link.equals("")) {
					viewHolder.iconView.setVisibility(View.VISIBLE);
				}
				else {
					viewHolder.iconView.setVisibility(View.GONE);
				}
			}
		}
		else if (adViewTypes.contains(viewType)) {
			int adInterval = Integer.parseInt(AppConfig.getInstance().settings.get("listing_ads_interval"));
			// The same slot formula as getItemViewType, so it gives the same ad index for this
			// position.
			int adNumber = (position - adInterval) / (adInterval + 1);
			// Both modes pick the array as setItems filled the slot: the phone set while adNumber is
			// within it, else the tablet set. Either way, adNumber indexes the chosen array.
			boolean phoneAd = hasPhoneAds && adNumber < AppConfig.getInstance().phoneListingAds.length;
			// The "embed" mode wraps the ad markup in an HTML page, and the "url" mode loads the
			// ad string directly as an address; any other ad_type loads nothing.
			if (AppConfig.getInstance().settings.get("ad_type").equals("embed")) {
				String html = "<html><head>";
				html += AppConfig.getInstance().advertScript;
				html += "<style type='text/css'>*, html{padding:0px;margin:0px;}body{background:#000;}a{background:#000;display:block;width:100%;overflow:hidden;position:relative;}img{background:#000;display:block;width:100%;}</style></head><body>";
				String ad;
				if (phoneAd) {
					ad = AppConfig.getInstance().phoneListingAds[adNumber];
				}
				else {
					ad = AppConfig.getInstance().tabletListingAds[adNumber];
				}
				// Each time the row is bound, the placeholder token is replaced with a fresh value
				// from generateId.
				html += ad.replace("INSERT_RANDOM_NUMBER_HERE", String.valueOf(AppConfig.getInstance().generateId()));
				html += "</body></html>";
				// A null base URL loads the page without an origin, with the advert script placed
				// in its head.
				viewHolder.adWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			}
			else if (AppConfig.getInstance().settings.get("ad_type").equals("url")) {
				String url = phoneAd ? AppConfig.getInstance().phoneListingAds[adNumber] : AppConfig.getInstance().tabletListingAds[adNumber];
				viewHolder.adWebView.loadUrl(url);
			}
			WebSettings ws = viewHolder.adWebView.getSettings();
			if (ws != null) {
				// JavaScript must be on for the ad script to run and to post the console messages
				// that AdvertChromeClient reads.
				ws.setJavaScriptEnabled(true);
			}
			// New clients are attached on every bind, each tied to this row's WebView.
			viewHolder.adWebView.setWebChromeClient(new AdvertChromeClient(viewHolder.adWebView));
			// The cast needs the adapter's activity to be an Activity_Main; any other activity
			// throws ClassCastException once an ad row is shown.
			viewHolder.adWebView.setWebViewClient(new AdvertWebViewClient((Activity_Main) activity));
			if (convertView != null) {
				convertView.setBackgroundColor(Color.parseColor(AppConfig.getInstance().settings.get("listing_background_color")));
			}
		}
		// For article and ad types this is never null, since the matching layout is inflated
		// whenever no holder was found.
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		// ListView keeps a separate recycling pool for each type counted here.
		return viewTypeCount;
	}

	/**
	 * Caches the child views found in each inflated row so a reused row skips findViewById; ad
	 * rows fill only adWebView.
	 */
	private class ViewHolder {
		public TextView headlineView;
		public TextView abstractView;
		public TextView dateView;
		public TextView updatedView;
		public ImageView iconView;
		public ImageView thumbnailView;
		ImageView badgeView;
		ProgressBar progressView;
		public WebView adWebView;
	}

	/**
	 * Reads the ad page's console output; the message "advert_loaded:1" hides the WebView, and
	 * other values leave it as is.
	 */
	class AdvertChromeClient extends WebChromeClient {
		private WebView webView;

		AdvertChromeClient(WebView view) {
			webView = view;
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			if (cm.message().startsWith("advert_loaded:")) {
				// The rest of the message after the prefix must be an integer, or parseInt throws.
				if (Integer.parseInt(cm.message().replace("advert_loaded:", "")) == 1) {
					webView.setVisibility(View.GONE);
				}
			}
			// Returns true for every message, marking each one handled, including those that are
			// not about the advert.
			return true;
		}
	}

	/**
	 * Opens every link the ad page navigates to in Activity_GenericWebView instead of inside the
	 * list row.
	 */
	class AdvertWebViewClient extends WebViewClient {
		private Activity_Main activity;

		AdvertWebViewClient(Activity_Main mainActivity) {
			activity = mainActivity;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The extras pass an empty content string, the target URL and an isAdvert flag to the
			// opened screen.
			Intent i = new Intent(activity, Activity_GenericWebView.class);
			i.putExtra("content", "");
			i.putExtra("url", url);
			i.putExtra("isAdvert", true);
			activity.startActivity(i);
			// Returning true stops the row's WebView from loading the URL itself.
			return true;
		}
	}
}
