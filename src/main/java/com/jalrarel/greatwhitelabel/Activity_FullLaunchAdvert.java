package com.jalrarel.greatwhitelabel;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Full-screen launch advert in a WebView. Back is disabled, so the user leaves only through the
 * close button, the countdown ending, or tapping the ad.
 */
@SuppressLint("SetJavaScriptEnabled")
public class Activity_FullLaunchAdvert extends AppCompatActivity
{
	private TextView countdownView;
	private int secondsLeft;
	private boolean adClosed;
	private boolean countdownStarted;
	
	private void updateCountdownText()
	{
		// update text on the UI thread
		this.runOnUiThread(new Runnable()
			{
				@SuppressLint("SetTextI18n")
				public void run()
				{
					// adClosed is also set by the dismiss button and by tapping the ad. After
					// that, the text stays "Advertisement".
					if (adClosed)
					{
						countdownView.setText("Advertisement");
					}
					else
					{
						countdownView.setText("Advertisement will close in " + secondsLeft + " seconds");
					}
				}
			});
	}
	
	private void tickCountdown()
	{
		// check if advert should be closed
		if (adClosed)
		{
			return;
		}
		
		// update countdown text
		updateCountdownText();
		
		// reduce countdown
		secondsLeft = secondsLeft - 1;
		
		// start timer or close advert
		if (secondsLeft > 0)
		{
			// in one second, tick countdown
			new Handler().postDelayed(new Runnable()
				{
					public void run()
					{
						tickCountdown();
					}
				}, 1000);
		}
		else
		{
			// in one second, close advert unless it was closed or kept open meanwhile
			new Handler().postDelayed(new Runnable()
				{
					public void run()
					{
						if (!adClosed)
						{
							closeAdvert();
						}
					}
				}, 1000);
		}
	}
	
	private void closeAdvert()
	{
		// mark the advert as closed
		adClosed = true;
		updateCountdownText();
		
		// start listing activity
		Intent homeActivity = new Intent(this, Activity_Main.class);
		startActivity(homeActivity);
		this.finish();
	}
	
	class AdWebViewClient extends WebViewClient
	{
		/* variables */
		private Activity_FullLaunchAdvert activity;

		/* constructors */
		AdWebViewClient(Activity_FullLaunchAdvert activity)
		{
			this.activity = activity;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url)
		{
			// close advertisement
			adClosed = true;
			updateCountdownText();
			
			// start activity to show generic advert content
			Intent webViewIntent = new Intent(this.activity, Activity_GenericWebView.class);
			// Empty content makes the generic web view load the url instead.
			webViewIntent.putExtra("content", "");
			webViewIntent.putExtra("url", url);
			webViewIntent.putExtra("isAdvert", true);
			
			this.activity.startActivity(webViewIntent);
			return true;
		}
		
		// on page load finished
		@Override
		public void onPageFinished(WebView view, String url)
		{
			// start countdown
			if (AppConfig.getInstance().settings.get("ad_type").equals("url"))
			{
				this.activity.startCountdown();
			}
		}
	}
	
	class AdChromeClient extends WebChromeClient
	{
		/* variables */
		private Activity_FullLaunchAdvert activity;

		/* constructors */
		AdChromeClient(Activity_FullLaunchAdvert activity)
		{
			this.activity = activity;
		}
		
		// on console message
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage)
		{
			// check if ad specifically wants to be hidden
			if (consoleMessage.message().startsWith("advert_loaded:"))
			{
				// start or hide countdown
				int adHeight = Integer.parseInt(consoleMessage.message().replace("advert_loaded:", ""));
				if (adHeight > 1)
				{
					this.activity.startCountdown();
				}
				else
				{
					// close advert countdown immediately
					this.activity.secondsLeft = 0;
					this.activity.closeAdvert();
				}
			}
			
			return true;
		}
	}
  
	// Disable the device back button
	@Override
	public void onBackPressed() { }
	
	public void startCountdown()
	{
		// the countdown runs once, however often the page reports that it loaded
		if (countdownStarted)
		{
			return;
		}
		countdownStarted = true;
		
		// start countdown
		updateCountdownText();
		
		// tick after 1 second
		new Handler().postDelayed(new Runnable()
			{
				public void run()
				{
					tickCountdown();
				}
			}, 1000);
	}
	
	/*
		ACTIVITY LIFECYCLE
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// super
		super.onCreate(savedInstanceState);

		// set up layout
		setContentView(R.layout.activity_full_launch_advert);
		
		// load stored config
		if (!AppConfig.initialize(this).loaded)
		{
			try
			{
				AppConfig.getInstance().loadConfig();
			}
			catch (Exception ex)
			{
			}
		}
		
		// load cache
		if (!ArticleCache.getInstance().loaded)
		{
			ArticleCache.getInstance().cacheDir = getCacheDir().getPath();
			ArticleCache.getInstance().loadCache();
		}
		
		// set up advert webview
		final WebView adWebView = findViewById(R.id.ad_web_view);
		adWebView.getSettings().setJavaScriptEnabled(true);
		adWebView.setWebViewClient(new AdWebViewClient(this));
		adWebView.setWebChromeClient(new AdChromeClient(this));
		
		// check if advertisement is embedded or loaded from an address
		if (AppConfig.getInstance().settings.get("ad_type").equals("embed"))
		{
			// load content directly into webview
			String embeddedAdvert = "<html><head>" + AppConfig.getInstance().advertScript + "" +
				"<style type='text/css'>" +
				"*, html{padding:0px;margin:0px;}" +
				"body{background:#000;}" +
				"a{background:#000;display:block;width:100%;overflow:hidden;position:relative;}" +
				"img{background:#000;display:block;width:100%;}" +
				"</style>" +
				"</head><body>";
			// The cache's busy flag picks the tablet ad over the phone ad. Every
			// INSERT_RANDOM_NUMBER_HERE is replaced with a value from generateId().
			embeddedAdvert += (ArticleCache.getInstance().busy?AppConfig.getInstance().settings.get("android_tablet_launch_ad"):AppConfig.getInstance().settings.get("android_phone_launch_ad")).replace("INSERT_RANDOM_NUMBER_HERE", String.valueOf(AppConfig.getInstance().generateId()));
			embeddedAdvert += "</body></html>";
			
			// load content
			adWebView.loadDataWithBaseURL(null, embeddedAdvert, "text/html", "UTF-8", null);
		}
		else if (AppConfig.getInstance().settings.get("ad_type").equals("url"))
		{
			// load advert from its address
			final String advertUrl = ArticleCache.getInstance().busy?AppConfig.getInstance().settings.get("android_tablet_launch_ad"):AppConfig.getInstance().settings.get("android_phone_launch_ad");
			adWebView.loadUrl(advertUrl);
		}
		
		// clear stored advert content
		AppConfig.getInstance().settings.put("android_phone_launch_ad", "");
		AppConfig.getInstance().settings.put("android_tablet_launch_ad", "");
		
		// show countdown text
		countdownView = findViewById(R.id.ad_countdown);
		secondsLeft = 5;
		adClosed = false;
		
		// set button listeners
		Button closeButton = findViewById(R.id.close_ad_button);
		Button closeCountdownButton = findViewById(R.id.dismiss_countdown_button);
		closeButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// close advert
					closeAdvert();
				}
			});

		closeCountdownButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// prevent advert from closing
					adClosed = true;
					updateCountdownText();
				}
			});
	}
}
