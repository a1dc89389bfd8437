/*
 * Runs a search for the "query" extra through ArticleCache and lists the results, one page at a
 * time. Each page load starts the background search with a success and an error callback, then
 * shows the loading overlay; both callbacks close it again. On success the list is refilled on the
 * UI thread, and a "more" footer is added once, after the first non-empty result set, to request
 * searchPage + 1. The scroll position is captured before each further page and reapplied
 * afterwards, so the list stays put while new rows arrive.
 */
package com.jalrarel.greatwhitelabel;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class Activity_SearchResults extends AppCompatActivity
{
	/* variables */
	private ListingAdapter adapter;
	private String query;
	/**
	 * Scroll state saved before requesting another page and reapplied after results arrive.
	 */
	private int firstVisiblePosition;
	private int topOffset;
	
	/**
	 * Error callback of the search; closes the overlay started by loadSearchPage before showing
	 * the toast.
	 */
	private void onConnectionError()
	{
		// stop overlay
		Activity_LoadingOverlay.instance.finish();
		Activity_LoadingOverlay.instance.overridePendingTransition(R.anim.stay, R.anim.fade_out);
		
		// alert user
		Toast.makeText(this.getApplicationContext(), "A connection error occurred. Please try again.", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Starts the first request with page number -1; what that number selects is decided by
	 * ArticleCache.searchArticles.
	 */
	public void search()
	{
		// load the search page
		this.loadSearchPage(-1);
	}
	
	public void loadSearchPage(int pageNumber)
	{		
		// reset list position on the first page
		if (pageNumber == 0)
		{
			// Page 0 clears the saved scroll position and moves the list back to the top.
			this.firstVisiblePosition = 0;
			this.topOffset = 0;
			final ListView list = this.findViewById(R.id.article_list);
			list.setSelectionFromTop(this.firstVisiblePosition, this.topOffset);
		}
		
		// prepare callbacks
		Runnable resultsAvailable = new Runnable()
			{
				public void run()
				{
					onResultsLoaded();
				}
			};
			
		Runnable errorAvailable = new Runnable()
			{
				public void run()
				{
					onConnectionError();
				}
			};
		
		// search in background and run callback when done
		ArticleCache.getInstance().searchArticles(this.query, pageNumber, resultsAvailable, errorAvailable);
		
		// show loading overlay
		startActivity(new Intent(this, Activity_LoadingOverlay.class));
		overridePendingTransition(R.anim.fade_in, R.anim.stay);
	}
	
	public void onResultsLoaded()
	{					
		// save cache and show results
		ArticleCache.getInstance().saveCache();
		Activity_LoadingOverlay.instance.finish();
		Activity_LoadingOverlay.instance.overridePendingTransition(R.anim.stay, R.anim.fade_out);
		
		// sanity check
		if (this.adapter == null) return;
		
		// List work is posted with runOnUiThread, since this callback is not assumed to run on the
		// UI thread.
		this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// show list
				final ListView list = findViewById(R.id.article_list);
				adapter.setItems(ArticleCache.getInstance().searchResults);
				adapter.notifyDataSetChanged();
				
				// show button, hide spinner
				if (list.getFooterViewsCount() > 0)
				{
					// Restores the more button after a page load; alpha is toggled instead of
					// visibility so the footer keeps its height.
					list.findViewById(R.id.listing_more_button).setAlpha(1.0f);
					list.findViewById(R.id.listing_more_button_overlay).setAlpha(0.0f);
				}

				// Paging is allowed unless the setting is exactly "no"; a missing setting counts
				// as allowed.
				boolean shouldAllowMoreSearchResults = (AppConfig.getInstance().settings.get("should_allow_more_search_results") == null || !AppConfig.getInstance().settings.get("should_allow_more_search_results").equals("no"));

				// add footer if needed
				if (list.getFooterViewsCount() == 0 && ArticleCache.getInstance().searchResults.size() > 0 && shouldAllowMoreSearchResults)
				{
					// add footer
					View footer = getLayoutInflater().inflate(R.layout.listitem_more_button, list, false);
					// Reached only when no footer exists yet and there are results, so the button
					// listener below is registered once.
					footer.setBackgroundColor(Color.parseColor(AppConfig.getInstance().settings.get("listing_background_color")));
					list.addFooterView(footer);

					// add button listener
					list.findViewById(R.id.listing_more_button).setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							// show spinner, hide button; use alpha to avoid list jumping down and up
							list.findViewById(R.id.listing_more_button).setAlpha(0.0f);
							list.findViewById(R.id.listing_more_button_overlay).setAlpha(1.0f);
									
							// use first visible position
							firstVisiblePosition = list.getFirstVisiblePosition();
							View firstRow = list.getChildAt(0);
							topOffset = (firstRow == null) ? 0 : firstRow.getTop();
							
							// load next page
							loadSearchPage(ArticleCache.getInstance().searchPage + 1);
						}
					});
				}
			
				// maintain position on screen
				list.setSelectionFromTop(firstVisiblePosition, topOffset);
			}
		});

		// if no articles, show warning
		if (ArticleCache.getInstance().searchResults.size() == 0)
		{
			Toast.makeText(this, "There are no search results", Toast.LENGTH_SHORT).show();
		}
	}
	
	/*
		ACTIVITY LIFECYCLE
	 */

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// super
		super.onCreate(savedInstanceState);

		// set up layout
		setContentView(R.layout.activity_article_list);
		Analytics.getInstance().logNarrative("Opened Search");

		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayUseLogoEnabled(true);
			getSupportActionBar().setLogo(R.drawable.ic_home_up);
		}
		
		// set up activity
		this.query = this.getIntent().getStringExtra("query");
		
		// set up list
		final ListView list = this.findViewById(R.id.article_list);
		adapter = new ListingAdapter(this, getResources().getDisplayMetrics().density, "search");
		list.setAdapter(adapter);
		
		// on list item click
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id)
			{
				// The row must be an ArticleContent in both the cache's results and the adapter;
				// the footer button has its own listener.
				if (ArticleCache.getInstance().searchResults.get(position).getClass() == ArticleContent.class && adapter.getItem(position).getClass() == ArticleContent.class)
				{
					ArticleContent article = adapter.getItem(position);
					
					Intent articleIntent = new Intent(clickedView.getContext(), Activity_ArticleView.class);
					articleIntent.putExtra("articleID", article.name);
					articleIntent.putExtra("articleSource", "search");
											
					startActivity(articleIntent);
					overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
				}
			}
		});
		
		// search
		this.search();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// go back when home button pressed
		if (item.getItemId() == android.R.id.home)
		{
			this.finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
