// Stand-in for the Baidu location SDK's LocationClientOption. Of the settings the app makes, the
// stand-in LocationClient uses whether GPS may be read and which provider is asked first; the
// others (coordinate system, service and product names, scan span, cache, POI info) have nothing
// to act on and are ignored.
package com.baidu.location;

public class LocationClientOption {

	public static final int NetWorkFirst = 2;

	boolean openGps;
	int priority;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
	}

	public void setServiceName(String serviceName) {
	}

	public void setProdName(String prodName) {
	}

	public void setScanSpan(int scanSpan) {
	}

	public void disableCache(boolean disable) {
	}

	public void setPoiExtraInfo(boolean poiExtraInfo) {
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
