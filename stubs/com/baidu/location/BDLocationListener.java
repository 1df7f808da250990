package com.baidu.location;

/**
 * A stand-in for the Baidu location SDK's listener, called on the main thread. onReceiveLocation
 * gets null when the device knows no location; this stand-in never reports points of interest.
 */
public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation location);
}
