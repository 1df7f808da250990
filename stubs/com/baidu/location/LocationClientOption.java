package com.baidu.location;

/**
 * A stand-in for the Baidu location SDK's client options, as LocationClient reads them.
 */
public class LocationClientOption {
	boolean openGps = false;
	String coorType;
	int scanSpan = 0;

	/** Adds the GPS provider to the network one. */
	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	/**
	 * Kept only: this stand-in reports coordinates as the device gives them, with no conversion.
	 */
	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	/** Milliseconds between repeated fixes; 0 or less means one fix per requestLocation(). */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
