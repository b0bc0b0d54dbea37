// Stand-in for AMap's RouteMessageHandler (com.amap.mapapi.map): callbacks of a RouteOverlay.
// nIndex is 0 for the start pin and 1 for the end pin.
package com.amap.mapapi.map;

import com.amap.mapapi.core.GeoPoint;

public interface RouteMessageHandler {

	void onDrag(MapView mapView, RouteOverlay overlay, int nIndex, GeoPoint point);

	void onDragBegin(MapView mapView, RouteOverlay overlay, int nIndex, GeoPoint point);

	void onDragEnd(MapView mapView, RouteOverlay overlay, int nIndex, GeoPoint point);

	boolean onRouteEvent(MapView mapView, RouteOverlay overlay, int type, int index);
}
