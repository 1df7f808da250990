package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * A stand-in for the Baidu location SDK's client, over Android's own LocationManager:
 * requestLocation() reports the newest last known location of the providers in use (network, and
 * GPS when the option opens it), or null when there is none; while started with a scan span, each
 * new device fix is reported too. Listeners are called on the main thread.
 */
public class LocationClient {
	private final LocationManager locationManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started = false;

	private final LocationListener updates = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			report(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		if (option.scanSpan > 0) {
			for (String provider : providers()) {
				try {
					locationManager.requestLocationUpdates(provider, option.scanSpan, 0, updates, Looper.getMainLooper());
				} catch (RuntimeException e) {
					// no permission or no such provider: no updates from it
					Log.w("LocationClient", "No location updates from " + provider, e);
				}
			}
		}
	}

	public void stop() {
		if (started) {
			started = false;
			locationManager.removeUpdates(updates);
		}
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Reports the last known location to the listeners soon after. Returns 0 when asked, 1 when
	 * the client is not started (nothing is reported then).
	 */
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		Location newest = null;
		for (String provider : providers()) {
			try {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
			} catch (RuntimeException e) {
				// no permission or no such provider: nothing known from it
				Log.w("LocationClient", "No last known location from " + provider, e);
			}
		}
		final Location location = newest;
		handler.post(new Runnable() {
			@Override
			public void run() {
				report(location);
			}
		});
		return 0;
	}

	private List<String> providers() {
		List<String> providers = new ArrayList<String>();
		providers.add(LocationManager.NETWORK_PROVIDER);
		if (option.openGps) {
			providers.add(LocationManager.GPS_PROVIDER);
		}
		return providers;
	}

	private void report(Location location) {
		BDLocation fix = location == null ? null : new BDLocation(location.getLatitude(), location.getLongitude());
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
			listener.onReceiveLocation(fix);
		}
	}
}
