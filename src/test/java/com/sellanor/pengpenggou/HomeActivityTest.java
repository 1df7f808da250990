/*
 * Checks the launch screen under Robolectric: which picture the splash shows, recognised by the
 * colour of its centre pixel, when it starts taking taps, and where it hands over for a fresh
 * user, a user with a saved token and an SNS-registered user. Time passes by idling the main
 * looper for two seconds rather than by real waiting.
 */
package com.sellanor.pengpenggou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.sellanor.pengpenggou.models.MyUserProfile;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The launch: the splash, the three tutorial pages, then InitiateActivity. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	/**
	 * Alpha is masked off so only the centre pixel's RGB is compared; each splash and tutorial
	 * picture is told apart by that value.
	 */
	private static int centreColour(ImageView view) {
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xffffff;
	}

	@Test
	public void splashThenTutorialThenInitiate() {
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity activity = controller.get();
		ImageView splash = activity.findViewById(R.id.imageViewSplashScreen);
		assertEquals(0xe0457b, centreColour(splash));

		// taps are taken only after the delay
		assertFalse(splash.isClickable());

		// After two seconds the splash turns clickable and shows the first tutorial page; each tap
		// moves one page on, and a tap on the third page starts InitiateActivity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertTrue(splash.isClickable());
		assertEquals(0x3a7bd5, centreColour(splash));
		splash.performClick();
		assertEquals(0x2e9e5b, centreColour(splash));
		splash.performClick();
		assertEquals(0xe8a33d, centreColour(splash));
		// Still on the third page, so nothing has been started yet.
		assertNull(shadowOf(activity).getNextStartedActivity());
		splash.performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(InitiateActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void savedTokenSkipsTutorial() {
		MyUserProfile profile = new MyUserProfile().getMySavedUserProfile(RuntimeEnvironment.getApplication());
		profile.token = "t1";
		profile.saveMyUserProfile(RuntimeEnvironment.getApplication());
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(InitiateActivity.class.getName(), next.getComponent().getClassName());

		// Back during the splash: nothing opens afterwards
		ActivityController<HomeActivity> left = Robolectric.buildActivity(HomeActivity.class).setup();
		// Backing out and destroying before two seconds pass must cancel the pending start,
		// checked by idling past the delay afterwards.
		left.get().onBackPressed();
		left.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertNull(shadowOf(left.get()).getNextStartedActivity());
	}

	@Test
	public void snsRegisteredGoesStraightToPlay() {
		MyUserProfile profile = new MyUserProfile().getMySavedUserProfile(RuntimeEnvironment.getApplication());
		profile.sns_registered = true;
		profile.saveMyUserProfile(RuntimeEnvironment.getApplication());
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// No looper time is needed: an SNS-registered profile starts PlayActivity during setup.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), next.getComponent().getClassName());
	}
}
