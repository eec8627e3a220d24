// Stand-in for the Baidu location SDK's BDLocation: one location result, with the kind of fix
// (getLocType) and its latitude/longitude.
package com.baidu.location;

public class BDLocation {

	/** No fix: the device has no known location. */
	static final int TypeNone = 0;
	public static final int TypeGpsLocation = 1;
	public static final int TypeNetWorkLocation = 2;

	private int locType = TypeNone;
	private double latitude;
	private double longitude;

	public int getLocType() {
		return locType;
	}

	void setLocType(int locType) {
		this.locType = locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
