package com.baidu.location;

/** SKELETON: to be written (issue 10). */
public class BDLocation {
	public double getLatitude() {return 0;}
	public double getLongitude() {return 0;}
}
