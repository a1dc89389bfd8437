/*
 * Shows the user's favourite articles from the shared ArticleCache in a list, opening the article
 * view on tap and offering removal on long press after a confirmation dialog. The adapter is
 * refilled from the cache's favourites list on creation, after each removal and on every resume,
 * so the screen follows changes made elsewhere. The options menu with the help dialog is only
 * inflated when at least one favourite exists.
 */
package com.jalrarel.greatwhitelabel;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class Activity_Favourites extends AppCompatActivity
{
	/**
	 * Used by the click, long-click and resume handlers, which each refill it from the cache's
	 * favourites list.
	 */
	private ListingAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// set up layout
		setContentView(R.layout.activity_article_list);
		Analytics.getInstance().logNarrative("Opened Favourites");

		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayUseLogoEnabled(true);
			getSupportActionBar().setLogo(R.drawable.ic_home_up);
		}

		// set up list
		final String articleSource = "favourites";
		final ListView list = this.findViewById(R.id.article_list);
		// The adapter gets the screen density and the source name "favourites", the same string
		// later passed to the article view.
		adapter = new ListingAdapter(this, getResources().getDisplayMetrics().density, articleSource);
		list.setAdapter(adapter);
		adapter.setItems(ArticleCache.getInstance().favourites);
		adapter.notifyDataSetChanged();
		
		// on list item click
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id)
			{
				// Only rows whose item is exactly an ArticleContent open an article; items of any
				// other class, subclasses included, are ignored on tap.
				if (adapter.getItem(position).getClass() == ArticleContent.class)
				{
					ArticleContent article = adapter.getItem(position);
					
					Intent articleIntent = new Intent(clickedView.getContext(), Activity_ArticleView.class);
					// The article view receives only the article name and the source string, not
					// the article object itself.
					articleIntent.putExtra("articleID", article.name);
					articleIntent.putExtra("articleSource", articleSource);
					
					startActivity(articleIntent);
					overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
				}
			}
		});
		
		// on long click
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View clickedView, final int position, long id)
			{
				// remove favourite if user confirms action
				AlertDialog.Builder removeFav = new AlertDialog.Builder(parent.getContext());
				removeFav.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle("Remove article")
					.setMessage("Are you sure you want to remove this article?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{							
							// The long-pressed position is looked up directly in the cache's
							// favourites list, so it relies on the adapter showing that list in
							// the same order; a negative position skips the toggle.
							if (position >= 0)
							{
								ArticleCache.getInstance().toggleFavourite(ArticleCache.getInstance().favourites.get(position));
								adapter.setItems(ArticleCache.getInstance().favourites);
								adapter.notifyDataSetChanged();
							}
							// The cache is saved whether or not an entry was toggled.
							ArticleCache.getInstance().saveCache();
						}
					})
					.setNegativeButton("No", null);
				
				// show dialog
				AlertDialog dialog = removeFav.create();
				dialog.show();
				// Button colours come from config strings; Color.parseColor throws on a missing or
				// malformed value, and getButton only returns buttons once show() has run.
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor(AppConfig.getInstance().settings.get("standard_listing_headline_color")));
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor(AppConfig.getInstance().settings.get("standard_listing_abstract_color")));
				
				// Returning true consumes the long press so the ordinary item click does not also
				// fire.
				return true;
			}
		});
		
		// show warning if no articles
		if (ArticleCache.getInstance().favourites.size() == 0)
		{
			Toast.makeText(this, "You have no favourite articles yet", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// if there are favourites, inflate menu
		if (ArticleCache.getInstance().favourites.size() > 0)
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.favourites, menu);
		}

		// With no favourites nothing is inflated, so the menu has no items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.favourites_help)
		{
			// show favourites help dialog
			AlertDialog.Builder favouritesHelpPopup = new AlertDialog.Builder(this);
			favouritesHelpPopup.setIconAttribute(android.R.attr.dialogIcon)
				.setTitle("Favourites Help")
				.setMessage("You can long tap on an item to remove it from your Favourites list")
				.setPositiveButton("OK", null);
		
			// show dialog
			AlertDialog dialog = favouritesHelpPopup.create();
			dialog.show();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor(AppConfig.getInstance().settings.get("standard_listing_abstract_color")));
			
			return true;
		}
		else if (item.getItemId() == android.R.id.home)
		{
			// go back when home button pressed
			this.finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Refilling on resume picks up favourites added or removed while another screen was in
		// front.
		adapter.setItems(ArticleCache.getInstance().favourites);
		adapter.notifyDataSetChanged();
	}
}
