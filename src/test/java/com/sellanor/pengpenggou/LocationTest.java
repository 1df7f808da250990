/*
 * Checks that DuelStarApplication, the test's application object, turns a device location fix into
 * latitude and longitude in the saved profile. The token saved after the application started is
 * still there afterwards, so the fix is written into the profile as stored at that moment.
 */
package com.sellanor.pengpenggou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.sellanor.pengpenggou.models.MyUserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The application's location manager saves a device fix in the profile. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	@Test
	public void fixAfterRegistrationIsSavedWithTheProfile() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof DuelStarApplication);
		// registered after the application started
		MyUserProfile profile = new MyUserProfile().getMySavedUserProfile(app);
		profile.token = "t21";
		profile.saveMyUserProfile(app);

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.25);
		fix.setLongitude(121.5);
		fix.setTime(System.currentTimeMillis());
		// simulateLocation delivers the fix to listeners registered with the shadow
		// LocationManager; idling then runs whatever they posted to the main looper.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();

		profile = new MyUserProfile().getMySavedUserProfile(app);
		// Coordinates are stored as strings in plain decimal form.
		assertEquals("31.25", profile.latitude);
		assertEquals("121.5", profile.longitude);
		assertEquals("t21", profile.token);
	}
}
