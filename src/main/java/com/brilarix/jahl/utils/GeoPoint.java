/*
 * Stores a latitude and a longitude as ints and returns each one widened to double.
 */
package com.brilarix.jahl.utils;

public class GeoPoint {
	private int mLat1E6;
	private int mLon1E6;
	
	public GeoPoint(int latE6, int lonE6)
	{
		this.mLat1E6 = latE6;
		this.mLon1E6 = lonE6;
	}

	public double getLatitudeE6() {
		return mLat1E6;
	}

	public double getLongitudeE6() {
		return mLon1E6;
	}
}
