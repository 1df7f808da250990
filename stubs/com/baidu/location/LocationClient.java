package com.baidu.location;

import android.content.Context;

/** SKELETON: to be written (issue 10). */
public class LocationClient {
	public LocationClient(Context context) {}
	public void setLocOption(LocationClientOption option) {}
	public void registerLocationListener(BDLocationListener listener) {}
	public void unRegisterLocationListener(BDLocationListener listener) {}
	public void start() {}
	public void stop() {}
	public boolean isStarted() {return false;}
	public int requestLocation() {return 0;}
}
