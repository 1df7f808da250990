package com.baidu.location;

/** SKELETON: to be written (issue 10). */
public class LocationClientOption {
	public void setOpenGps(boolean openGps) {}
	public void setCoorType(String coorType) {}
	public void setScanSpan(int scanSpan) {}
}
