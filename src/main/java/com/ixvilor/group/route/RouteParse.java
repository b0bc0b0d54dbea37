/*
 * Turns a map Route into display text from string resources: a one-line summary, the total
 * distance and a step list that begins with a start line and ends with an end line. Mode 0 treats
 * the route as bus travel, so the summary lists bus line names and segments other than bus are
 * read as walking. Any other mode summarises the road names of driving segments. Lengths are shown
 * in meters below 1000 and in kilometers from 1000 up.
 */
package com.ixvilor.group.route;

import android.content.Context;

import com.amap.mapapi.route.BusSegment;
import com.amap.mapapi.route.DriveWalkSegment;
import com.amap.mapapi.route.Route;
import com.amap.mapapi.route.Segment;
import com.ixvilor.group.R;

import java.util.ArrayList;

/**
 * 把高德的 Route 转成文字：概要、距离和每一步。mode 为 0 是公交，10 是驾车
 */
public class RouteParse {
	private Route route;
	private int mode;
	private Context context;

	public RouteParse(Route route, int mode, Context context) {
		this.route = route;
		this.mode = mode;
		this.context = context;
	}

	/**
	 * 公交：依次乘坐的线路；驾车：途经的道路
	 */
	public String getRouteBrief() {
		StringBuilder sb = new StringBuilder();
		// Bus mode counts only BusSegment line names, and other modes count only DriveWalkSegment
		// road names. Segments with no name are skipped.
		for (int i = 0; i < route.getStepCount(); i++) {
			Segment segment = route.getStep(i);
			String name = null;
			if (mode == 0) {
				if (segment instanceof BusSegment) {
					name = ((BusSegment) segment).getLineName();
				}
			} else if (segment instanceof DriveWalkSegment) {
				name = ((DriveWalkSegment) segment).getRoadName();
			}
			if (name == null || name.length() == 0) {
				continue;
			}
			// 同一条路连续几段只写一次
			if (sb.length() > 0 && sb.toString().endsWith(name)) {
				continue;
			}
			// Example: roads A, A, B give "A → B", because the second A matches the end of the
			// text built so far.
			if (sb.length() > 0) {
				sb.append(" → ");
			}
			sb.append(name);
		}
		// In bus mode, no line names means the whole route is on foot, so a walk-only summary is
		// used.
		if (mode == 0) {
			if (sb.length() == 0) {
				// 没有要乘坐的线路
				return context.getString(R.string.str_route_brief_walk);
			}
			return context.getString(R.string.str_route_brief_bus, sb.toString());
		}
		return context.getString(R.string.str_route_brief_drive, sb.toString());
	}

	public String getRouteDistanceString() {
		return context.getString(R.string.str_route_distance, getLengthText(route.getLength()));
	}

	/**
	 * 起点、每一段、终点，依次加到 list 里
	 */
	public void parseRouteDetail(ArrayList<RouteDetailItem> list, String start, String end) {
		list.add(newItem(context.getString(R.string.str_route_start, start)));
		for (int i = 0; i < route.getStepCount(); i++) {
			Segment segment = route.getStep(i);
			String text;
			// Bus segments are described as rides in any mode. In bus mode a DriveWalkSegment
			// falls through to the walk text below.
			if (segment instanceof BusSegment) {
				BusSegment bus = (BusSegment) segment;
				text = context.getString(R.string.str_route_step_bus, bus.getLineName(),
						bus.getFirstStationName(), bus.getStopNumber(), bus.getLastStationName());
			} else if (mode != 0 && segment instanceof DriveWalkSegment) {
				DriveWalkSegment drive = (DriveWalkSegment) segment;
				text = context.getString(R.string.str_route_step_drive, drive.getRoadName(),
						getLengthText(drive.getLength()), drive.getActionDescription());
			} else {
				// 公交线路中两段之间的步行
				text = context.getString(R.string.str_route_step_walk, getLengthText(segment.getLength()));
			}
			list.add(newItem(text));
		}
		list.add(newItem(context.getString(R.string.str_route_end, end)));
	}

	private RouteDetailItem newItem(String text) {
		RouteDetailItem item = new RouteDetailItem();
		item.routeDetail = text;
		return item;
	}

	/**
	 * 一公里以上用公里（一位小数），否则用米
	 */
	private String getLengthText(int meters) {
		if (meters >= 1000) {
			// Example: 2350 m is passed as 2.35 to the kilometer format, while 999 m stays in
			// meters.
			return context.getString(R.string.str_route_km, meters / 1000.0);
		}
		return context.getString(R.string.str_route_m, meters);
	}
}
