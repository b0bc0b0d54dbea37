// Stand-in for AMap's MapController (com.amap.mapapi.map): moves and zooms its MapView at once.
package com.amap.mapapi.map;

import com.amap.mapapi.core.GeoPoint;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** A null point leaves the map where it is. */
	public void setCenter(GeoPoint point) {
		if (point != null) {
			mapView.moveTo(point);
		}
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/** Zoom levels run from 3 to 20; returns the level set. */
	public int setZoom(int zoomLevel) {
		return mapView.zoomTo(zoomLevel);
	}
}
