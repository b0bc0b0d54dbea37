// Stand-in for AMap's Projection (com.amap.mapapi.map): a linear projection between micro-degrees and
// view pixels around the map center, 256 * 2^zoom pixels for 360 degrees, north up.
package com.amap.mapapi.map;

import android.graphics.Point;

import com.amap.mapapi.core.GeoPoint;

/**
 * Maps latitude linearly, unlike the library's Mercator projection, so north-south distances drift
 * from it away from the equator.
 */
public class Projection {

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	private double pixelsPerDegree() {
		return 256.0 * Math.pow(2, mapView.zoom) / 360.0;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		double ppd = pixelsPerDegree();
		GeoPoint center = mapView.center;
		out.x = mapView.getWidth() / 2
				+ (int) Math.round((in.getLongitudeE6() - center.getLongitudeE6()) / 1e6 * ppd);
		out.y = mapView.getHeight() / 2
				- (int) Math.round((in.getLatitudeE6() - center.getLatitudeE6()) / 1e6 * ppd);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double ppd = pixelsPerDegree();
		GeoPoint center = mapView.center;
		double lat = center.getLatitudeE6() / 1e6 + (mapView.getHeight() / 2 - y) / ppd;
		double lon = center.getLongitudeE6() / 1e6 + (x - mapView.getWidth() / 2) / ppd;
		return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
	}
}
