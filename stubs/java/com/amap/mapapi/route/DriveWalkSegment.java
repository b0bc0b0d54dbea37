// Stand-in for AMap's DriveWalkSegment (com.amap.mapapi.route): a driving or walking step along a road.
package com.amap.mapapi.route;

import com.amap.mapapi.core.GeoPoint;

public class DriveWalkSegment extends Segment {

	private final String roadName;
	private final String actionDescription;

	DriveWalkSegment(GeoPoint[] shapes, int length, int consumeTime, String roadName, String actionDescription) {
		super(shapes, length, consumeTime);
		this.roadName = roadName;
		this.actionDescription = actionDescription;
	}

	public String getRoadName() {
		return roadName;
	}

	public String getActionDescription() {
		return actionDescription;
	}
}
