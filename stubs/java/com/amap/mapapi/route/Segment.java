// Stand-in for AMap's route Segment (com.amap.mapapi.route): one step of a Route, a line through its
// shape points, with its length in metres and its time in seconds.
package com.amap.mapapi.route;

import com.amap.mapapi.core.GeoPoint;

public class Segment {

	private final GeoPoint[] shapes;
	private final int length;
	private final int consumeTime;

	Segment(GeoPoint[] shapes, int length, int consumeTime) {
		this.shapes = shapes;
		this.length = length;
		this.consumeTime = consumeTime;
	}

	public GeoPoint[] getShapes() {
		return shapes;
	}

	public GeoPoint getFirstPoint() {
		return shapes[0];
	}

	public GeoPoint getLastPoint() {
		return shapes[shapes.length - 1];
	}

	/** metres */
	public int getLength() {
		return length;
	}

	/** seconds */
	public int getConsumeTime() {
		return consumeTime;
	}
}
