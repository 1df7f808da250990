package com.baidu.location;

/**
 * A stand-in for the Baidu location SDK's fix: the latitude and longitude a LocationClient
 * reports.
 */
public class BDLocation {
	private final double latitude;
	private final double longitude;

	BDLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
