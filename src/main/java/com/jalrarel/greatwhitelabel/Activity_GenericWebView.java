/*
 * Shows either HTML from the "content" extra or the page at the "url" extra in a WebView, with
 * content taking precedence when both are non-empty. Link taps are handled by a client that
 * returns true, so the WebView does not follow them itself: for normal pages, mailto links become
 * an email chooser and other addresses open in an external browser. When the "isAdvert" extra is
 * set, every link goes to the browser and the screen closes after the hand-off. For address loads,
 * a loading overlay activity is started at page start and closed at page finish through its static
 * instance.
 */
package com.jalrarel.greatwhitelabel;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class Activity_GenericWebView extends AppCompatActivity
{
	/* variables */
	public String content = "";
	/**
	 * Empty strings mean "not set"; onCreate overwrites both from the intent extras.
	 */
	public String url = "";
	public boolean isAdvert;
	public WebView webView;
	
	public void sendMailto(String mailto) throws UnsupportedEncodingException
	{
		// prepare intent
		Intent sendMail = new Intent(Intent.ACTION_SEND);
		sendMail.setType("text/plain");
		
		// split mailto address
		String[] mailtoParts = mailto.split("\\?", 2);
		
		// set recipient email address
		sendMail.putExtra(Intent.EXTRA_EMAIL, new String[]{ mailtoParts[0].replace("mailto:", "") });
		
		// add extra parameters
		if (mailtoParts.length > 1)
		{
			// set parts
			for (String mail : mailtoParts[1].split("&"))
			{
				// set field and value
				String field = "";
				// An empty field marks an unrecognised parameter, which is not added to the
				// intent.
				String value = "";
				
				// identify field
				if (mail.startsWith("subject="))
				{
					field = Intent.EXTRA_SUBJECT;
					// URLDecoder decodes percent escapes and turns "+" into a space; its
					// UnsupportedEncodingException is declared, so both callers wrap this method
					// in a try.
					value = URLDecoder.decode(mail.replace("subject=", ""), "UTF-8");
				}
				else if (mail.startsWith("body="))
				{
					field = Intent.EXTRA_TEXT;
					value = URLDecoder.decode(mail.replace("body=", ""), "UTF-8");
				}
				else if (mail.startsWith("cc="))
				{
					field = Intent.EXTRA_CC;
					value = URLDecoder.decode(mail.replace("cc=", ""), "UTF-8");
				}
				else if (mail.startsWith("bcc="))
				{
					field = Intent.EXTRA_BCC;
					value = URLDecoder.decode(mail.replace("bcc=", ""), "UTF-8");
				}
				
				// add known field to the intent; copy recipients go in as a list
				if (field.equals(Intent.EXTRA_CC) || field.equals(Intent.EXTRA_BCC))
				{
					// CC and BCC are put as string arrays, the form mail apps read as address
					// lists; a repeated cc= part replaces the earlier one.
					sendMail.putExtra(field, new String[]{ value });
				}
				else if (!field.equals(""))
				{
					sendMail.putExtra(field, value);
				}
			}
		}

		// show chooser
		startActivity(Intent.createChooser(sendMail, "Send Email"));
		
		// close if advert
		if (isAdvert)
		{
			// Advert pages close once the chooser has been started, returning to the screen
			// beneath.
			this.finish();
		}
	}
	
	class PageWebViewClient extends WebViewClient
	{
		/* variables */
		private Activity_GenericWebView activity;
		
		/* constructors */
		PageWebViewClient(Activity_GenericWebView activity)
		{
			this.activity = activity;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url)
		{
			// open mail app or open in browser
			if (url.startsWith("mailto:"))
			{
				try
				{
					this.activity.sendMailto(url);
				}
				catch (Exception ex)
				{
				}
			}
			else
			{
				// open address in browser
				Intent externalIntent = new Intent(Intent.ACTION_VIEW);
				externalIntent.setData(Uri.parse(url));
				this.activity.startActivity(externalIntent);
			}
			return true;
		}
		
		// on page load started
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// The overlay only appears for address loads; HTML passed as content loads without it.
			if (!this.activity.url.equals(""))
			{
				startActivity(new Intent(this.activity, Activity_LoadingOverlay.class));
				overridePendingTransition(R.anim.fade_in, R.anim.stay);
			}
		}
		
		// on page load finished
		@Override
		public void onPageFinished(WebView view, String url)
		{
			if (!this.activity.url.equals(""))
			{
				// Closes the overlay through its static instance, which the overlay activity sets
				// when it is created.
				Activity_LoadingOverlay.instance.finish();
				Activity_LoadingOverlay.instance.overridePendingTransition(R.anim.stay, R.anim.fade_out);
			}
		}
	}
	
	class ExternalLinkClient extends WebViewClient
	{
		/* variables */
		private Activity_GenericWebView activity;
 
		/* constructors */
		ExternalLinkClient(Activity_GenericWebView activity)
		{
			this.activity = activity;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url)
		{
			// open address in browser
			Intent externalIntent = new Intent(Intent.ACTION_VIEW);
			externalIntent.setData(Uri.parse(url));
			this.activity.startActivity(externalIntent);
			if (this.activity.isAdvert)
			{
				// Finishing after the hand-off means the advert page is gone when the user returns
				// from the browser.
				this.activity.finish();
			}
			return true;
		}
	}
	
	/*
		ACTIVITY LIFECYCLE
	 */

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// super
		super.onCreate(savedInstanceState);

		// set up layout
		setContentView(R.layout.activity_generic_web_view);

		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayUseLogoEnabled(true);
			getSupportActionBar().setLogo(R.drawable.ic_home_up);
		}
		
		// set properties
		this.content = this.getIntent().getStringExtra("content");
		this.url = this.getIntent().getStringExtra("url");
		this.isAdvert = this.getIntent().getBooleanExtra("isAdvert", false);
		
		// set background
		webView = findViewById(R.id.content_web_view);
		// The background colour comes from config; parseColor throws on a missing or malformed
		// value.
		this.webView.setBackgroundColor(Color.parseColor(AppConfig.getInstance().settings.get("listing_background_color")));
		
		// set up webview
		webView.getSettings().setJavaScriptEnabled(true);
		if (this.isAdvert)
		{
			webView.setWebViewClient(new ExternalLinkClient(this));
		}
		else
		{
			webView.setWebViewClient(new PageWebViewClient(this));
			
			if (!this.url.equals(""))
			{
				// Zoom and wide-viewport settings apply only to non-advert address loads, where
				// the page is scaled to fit the screen width.
				webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
				webView.getSettings().setBuiltInZoomControls(true);
				webView.getSettings().setSupportZoom(true);
				webView.getSettings().setUseWideViewPort(true);
				webView.getSettings().setLoadWithOverviewMode(true);
			}
		}
		
		// Inline content wins when both extras are set; a mailto address opens the chooser
		// directly and loads nothing into the view.
		if (!this.content.equals(""))
		{
			// show content
			webView.loadDataWithBaseURL(null, this.content, "text/html", "UTF-8", null);
		}
		else if (!this.url.equals(""))
		{
			// navigate to address
			if (this.url.startsWith("mailto:"))
			{
				try
				{
					this.sendMailto(this.url);
				}
				catch (Exception ex)
				{
				}
			}
			else
			{
				webView.loadUrl(this.url);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the key-down of Back is handled and consumed; every other key falls through to the
		// default.
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				if (this.webView.canGoBack())
				{
					// if webview can go back, do that
					this.webView.goBack();
				}
				else
				{
					// webview cannot go back, go back to the app
					this.finish();
				}
				return true;
			}
		}
		
		// fallback to default behaviour
		return super.onKeyDown(keyCode, event);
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
