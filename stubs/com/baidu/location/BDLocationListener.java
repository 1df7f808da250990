package com.baidu.location;

/** SKELETON: to be written (issue 10). */
public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
	void onReceivePoi(BDLocation location);
}
