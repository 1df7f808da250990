/*
 * Launch screen: a user already registered goes straight to PlayActivity with the splash flag set.
 * Anyone else sees a splash image that, after two seconds, becomes clickable and moves on to the
 * first page. From there, taps step through three tutorial pictures and then open
 * InitiateActivity. tutorialNumber counts the pages already passed, and a saved token starts it at
 * 3, so the first advance leaves for InitiateActivity.
 */
package com.sellanor.pengpenggou;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.sellanor.pengpenggou.models.MyUserProfile;
import com.sellanor.pengpenggou.utils.Utils;

public class HomeActivity extends Activity {

	private ImageView imageViewSplashScreen;

	/**
	 * Ranges 0 to 3 while pages remain; values above 3 make goNextPage do nothing.
	 */
	private int tutorialNumber = 0;

	private Handler splashHandler;

	private void goInitiate() {
		Intent intent = new Intent(this, InitiateActivity.class);
		startActivity(intent);
		// Finishing keeps the back button from returning to the splash.
		finish();
	}

	private void displaySplash() {
		imageViewSplashScreen.setScaleType(ImageView.ScaleType.FIT_XY);
		imageViewSplashScreen.setImageBitmap(Utils.getAdjustRatioBitmapForFullScreen(this, R.drawable.start));
		// After 2000 ms the splash turns clickable and moves to the next page once, unless the
		// screen was destroyed before.
		splashHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				imageViewSplashScreen.setClickable(true);
				goNextPage();
				removeCallbacksAndMessages(null);
			};
		};
		splashHandler.sendEmptyMessageDelayed(0, 2000);
	}

	private void goNextPage() {
		imageViewSplashScreen.setScaleType(ImageView.ScaleType.FIT_XY);
		// Post-increment reads the current page, then advances: from 0 it shows introduction1 and
		// leaves 1. The call that sees 3 opens InitiateActivity, and any later call falls to
		// default.
		switch (tutorialNumber++) {
		case 0:
			imageViewSplashScreen.setImageBitmap(Utils.getAdjustRatioBitmapForFullScreen(this,
					R.drawable.introduction1));
			break;
		case 1:
			imageViewSplashScreen.setImageBitmap(Utils.getAdjustRatioBitmapForFullScreen(this,
					R.drawable.introduction2));
			break;
		case 2:
			imageViewSplashScreen.setImageBitmap(Utils.getAdjustRatioBitmapForFullScreen(this,
					R.drawable.introduction3));
			break;
		case 3:
			goInitiate();
			break;
		default:
			break;
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageViewSplashScreen:
			goNextPage();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MyUserProfile myUserProfile = new MyUserProfile();
		myUserProfile.getMySavedUserProfile(this);

		if (myUserProfile.sns_registered) {
			Intent intent = new Intent(this, PlayActivity.class);
			intent.putExtra(PlayActivity.START_WITH_SPLASH, true);
			startActivity(intent);
			finish();
		} else {
			setContentView(R.layout.home);

			imageViewSplashScreen = (ImageView) findViewById(R.id.imageViewSplashScreen);

			// Taps are ignored until the splash handler fires, so the splash cannot be skipped
			// during its first two seconds.
			imageViewSplashScreen.setClickable(false);

			// a saved token skips the tutorial pages after the splash
			if (!myUserProfile.token.equals("")) {
				tutorialNumber = 3;
				displaySplash();
			} else {
				displaySplash();
			}
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(getClass().getSimpleName(), "Activity detroyed");
		if (splashHandler != null) {
			// Drops the pending delayed message so the handler cannot advance pages after the
			// activity is gone.
			splashHandler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}

}
