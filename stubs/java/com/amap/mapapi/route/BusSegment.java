// Stand-in for AMap's BusSegment (com.amap.mapapi.route): a transit ride. The stand-in has no transit data, so
// Route.calculateRoute never makes one.
package com.amap.mapapi.route;

import com.amap.mapapi.core.GeoPoint;

public class BusSegment extends Segment {

	private String lineName;
	private String firstStationName;
	private String lastStationName;
	private int stopNumber;

	BusSegment(GeoPoint[] shapes, int length, int consumeTime) {
		super(shapes, length, consumeTime);
	}

	public String getLineName() {
		return lineName;
	}

	public String getFirstStationName() {
		return firstStationName;
	}

	public String getLastStationName() {
		return lastStationName;
	}

	public int getStopNumber() {
		return stopNumber;
	}
}
