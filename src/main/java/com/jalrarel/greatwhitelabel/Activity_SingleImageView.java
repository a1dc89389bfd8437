/*
 * Shows one article image in a zoomable SubsamplingScaleImageView, with an optional caption and
 * source line beneath it. The image address, caption and source come from intent extras; the
 * bitmap is fetched asynchronously by Universal Image Loader and handed to the view when loading
 * completes. Both the back button and the home arrow close the screen with a slide-down animation.
 */
package com.jalrarel.greatwhitelabel;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class Activity_SingleImageView extends AppCompatActivity
{
	// pressing android's back button returns the user to the previous screen
	@Override
	public void onBackPressed()
	{
		// Back and the home arrow both finish with the same slide-down animation pair.
		this.finish();
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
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
		setContentView(R.layout.activity_single_image_view);
		Analytics.getInstance().logNarrative("Opened Article Image");

		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayUseLogoEnabled(true);
			getSupportActionBar().setLogo(R.drawable.ic_home_up);
		}
		
		// find image and text views
		final SubsamplingScaleImageView imageView = this.findViewById(R.id.image_view);
		final LinearLayout captionLayout = this.findViewById(R.id.caption_layout);
		final TextView captionView = this.findViewById(R.id.caption_view);
		final TextView sourceView = this.findViewById(R.id.source_view);
		
		// fetch properties
		final String imageURL = this.getIntent().getStringExtra("imageURL");
		final String imageCaption = this.getIntent().getStringExtra("imageCaption");
		final String imageSource = this.getIntent().getStringExtra("imageSource");
		
		// fetch the image
		ImageLoader.getInstance().loadImage(imageURL, new ImageLoadingListener()
			{
				// Only completion is acted on; the started, failed and cancelled events leave the
				// view as it is.
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap imageBitmap)
				{
					// show image
					imageView.setImage(ImageSource.bitmap(imageBitmap));
				}
				
				@Override
				public void onLoadingStarted(String imageUri, View view)
				{
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason)
				{
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view)
				{
				}
			});
			
		// set text
		if (imageCaption.trim().equals("") && imageSource.trim().equals(""))
		{
			// With both texts blank, the whole caption area is hidden; otherwise each blank text
			// is hidden on its own. A text of only spaces counts as blank.
			captionLayout.setVisibility(View.GONE);
		}
		else
		{
			if (imageCaption.trim().equals(""))
			{
				captionView.setVisibility(View.GONE);
			}
			else
			{
				captionView.setText(imageCaption);
			}
			
			if (imageSource.trim().equals(""))
			{
				sourceView.setVisibility(View.GONE);
			}
			else
			{
				sourceView.setText(imageSource);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// go back when home button pressed
		if (item.getItemId() == android.R.id.home)
		{
			this.finish();
			overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
