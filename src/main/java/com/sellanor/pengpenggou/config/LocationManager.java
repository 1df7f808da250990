/*
 * Tracks the device position and writes it into the saved user profile. The constructor loads the
 * saved profile, configures the location client and registers a listener. start begins updates and
 * asks for a first fix, after which each fix stores latitude and longitude as strings and saves
 * the profile. stop unregisters the listener and drops the client, so calling start afterwards
 * only logs a warning.
 */
package com.sellanor.pengpenggou.config;

import android.content.Context;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.sellanor.pengpenggou.models.MyUserProfile;

public class LocationManager {

	private LocationClient locationClient;
	private LocationListener locationListener;
	private Context context;
	private MyUserProfile myUserProfile;

	public LocationManager(Context context) {
		this.context = context;
		myUserProfile = new MyUserProfile();
		myUserProfile = myUserProfile.getMySavedUserProfile(context);
		locationClient = new LocationClient(context);
		locationClient.setLocOption(getLocationOption());
		locationListener = new LocationListener();
		locationClient.registerLocationListener(locationListener);
	}

	public void start() {
		if (locationClient == null) {
			Log.w(getClass().getSimpleName(), "locationClient is null");
		} else {
			locationClient.start();
			locationClient.requestLocation();
		}
	}

	public void stop() {
		// Does nothing unless the client has been started. After it runs the client is null, and
		// this instance cannot be started again.
		if (locationClient != null && locationClient.isStarted()) {
			locationClient.unRegisterLocationListener(locationListener);
			locationClient.stop();
			locationClient = null;
		}
	}

	private LocationClientOption getLocationOption() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("gcj02");
		// GPS is enabled, coordinates use the gcj02 system, and the 5000 ms scan span sets the
		// interval between fixes.
		option.setScanSpan(5000);// 5 seconds
		return option;
	}

	private class LocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null) {
				Log.d(getClass().getSimpleName(), "location is null");
			} else {
				Log.d(getClass().getSimpleName(), "latitude: "
						+ location.getLatitude() + ", longitude: "
						+ location.getLongitude());
				// re-read, so a profile saved since the start (e.g. on registration) is kept
				myUserProfile.getMySavedUserProfile(context);
				myUserProfile.latitude = String
						.valueOf(location.getLatitude());
				myUserProfile.longitude = String.valueOf(location
						.getLongitude());
				myUserProfile.saveMyUserProfile(context);
			}
		}

		@Override
		public void onReceivePoi(BDLocation location) {
		}

	}
}
