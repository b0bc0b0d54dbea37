// Stand-in for AMap's Route (com.amap.mapapi.route), the route service. It has no road data:
// calculateRoute gives one route straight from start to end, one DriveWalkSegment long (driving for
// mode DrivingDefault, walking for the transit mode BusDefault, as no bus lines are known), its
// length the great-circle distance and its time at 40 km/h driving or 5 km/h walking.
package com.amap.mapapi.route;

import android.content.Context;

import com.amap.mapapi.core.AMapException;
import com.amap.mapapi.core.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class Route {

	public static final int BusDefault = 0;
	public static final int DrivingDefault = 10;

	public static class FromAndTo {

		final GeoPoint from;
		final GeoPoint to;

		public FromAndTo(GeoPoint from, GeoPoint to) {
			this.from = from;
			this.to = to;
		}
	}

	private final int mode;
	private final GeoPoint startPos;
	private final GeoPoint targetPos;
	private final List<Segment> steps;

	private Route(int mode, GeoPoint startPos, GeoPoint targetPos, List<Segment> steps) {
		this.mode = mode;
		this.startPos = startPos;
		this.targetPos = targetPos;
		this.steps = steps;
	}

	public static List<Route> calculateRoute(Context context, FromAndTo fromAndTo, int mode) throws AMapException {
		if (fromAndTo == null || fromAndTo.from == null || fromAndTo.to == null) {
			throw new AMapException("起点或终点为空");
		}
		int length = (int) Math.round(distance(fromAndTo.from, fromAndTo.to));
		boolean driving = mode != BusDefault;
		double metresPerSecond = driving ? 40000 / 3600.0 : 5000 / 3600.0;
		int time = (int) Math.round(length / metresPerSecond);
		List<Segment> steps = new ArrayList<Segment>();
		steps.add(new DriveWalkSegment(new GeoPoint[] { fromAndTo.from, fromAndTo.to }, length, time,
				"无名道路", driving ? "直行" : "步行"));
		List<Route> routes = new ArrayList<Route>();
		routes.add(new Route(mode, fromAndTo.from, fromAndTo.to, steps));
		return routes;
	}

	private static double distance(GeoPoint a, GeoPoint b) {
		double lat1 = Math.toRadians(a.getLatitudeE6() / 1e6);
		double lat2 = Math.toRadians(b.getLatitudeE6() / 1e6);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians((b.getLongitudeE6() - a.getLongitudeE6()) / 1e6);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	public int getMode() {
		return mode;
	}

	public GeoPoint getStartPos() {
		return startPos;
	}

	public GeoPoint getTargetPos() {
		return targetPos;
	}

	public int getStepCount() {
		return steps.size();
	}

	public Segment getStep(int index) {
		return steps.get(index);
	}

	/** metres */
	public int getLength() {
		int sum = 0;
		for (Segment segment : steps) {
			sum += segment.getLength();
		}
		return sum;
	}
}
