package com.jalrarel.greatwhitelabel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class Activity_LoadingOverlay extends AppCompatActivity
{
	/* variables */
	@SuppressLint("StaticFieldLeak")
	public static Activity instance;
	
	// Disable the device back button
	@Override
	public void onBackPressed() { }
	
	// Show loading overlay
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// super
		super.onCreate(savedInstanceState);

		// set up layout
		setContentView(R.layout.activity_loading);
		// Other screens finish the overlay through this static. It holds the most recently created
		// overlay.
		instance = this;
	}
}
