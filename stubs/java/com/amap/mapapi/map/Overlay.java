// Stand-in for AMap's Overlay (com.amap.mapapi.map): something drawn over a MapView. The MapView
// calls draw(canvas, mapView, false, when) for each overlay, hands touches to onTouchEvent (last
// overlay first) and a tap at a point to onTap (last overlay first, until one returns true).
package com.amap.mapapi.map;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.amap.mapapi.core.GeoPoint;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}

	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}
}
