package com.garlalia.medical.patient.activity;

import android.content.Intent;
import android.os.Handler;

import com.garlalia.medical.patient.R;

/**
 * Shows the splash layout for SPLASH_DISPLAY_LENGHT milliseconds (3000), then starts
 * StartupActivity and finishes.
 */
public class SplashActivity extends BaseActivity {
	
	private final int SPLASH_DISPLAY_LENGHT = 3000;
	private final Handler handler = new Handler();

	public int getLayoutId() {
		return R.layout.splash;
	}

	@Override
	public void initControl() {
		handler.postDelayed(new Runnable(){   
			public void run() {   
	            Intent mainIntent = new Intent(SplashActivity.this, StartupActivity.class);   
	            SplashActivity.this.startActivity(mainIntent);   
	            SplashActivity.this.finish();   
			}   
			}, SPLASH_DISPLAY_LENGHT);   
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the pending Runnable, so StartupActivity is not started after the splash has
		// already been destroyed.
		handler.removeCallbacksAndMessages(null);
	}
}
