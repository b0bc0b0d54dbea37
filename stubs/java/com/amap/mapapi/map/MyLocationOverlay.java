// Stand-in for AMap's MyLocationOverlay (com.amap.mapapi.map): the device position as a dot.
// enableMyLocation() posts one fix (standin.LocationSetting, i.e. the system properties
// location.latitude / location.longitude) to onLocationChanged on the main Looper; the first fix
// runs the runOnFirstFix runnables.
package com.amap.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.amap.mapapi.core.GeoPoint;

import standin.LocationSetting;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay {

	private final MapView mapView;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
	private volatile boolean locationEnabled = false;
	private boolean compassEnabled = false;
	private GeoPoint myLocation = null;

	private final Runnable fix = new Runnable() {
		public void run() {
			if (locationEnabled) {
				onLocationChanged(LocationSetting.location("network"));
			}
		}
	};

	public MyLocationOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
	}

	public boolean enableMyLocation() {
		locationEnabled = true;
		handler.post(fix);
		return true;
	}

	public void disableMyLocation() {
		locationEnabled = false;
		handler.removeCallbacks(fix);
	}

	public boolean enableCompass() {
		compassEnabled = true;
		return true;
	}

	public void disableCompass() {
		compassEnabled = false;
	}

	/** null before the first fix. */
	public synchronized GeoPoint getMyLocation() {
		return myLocation;
	}

	/** Runs the runnable at once when a fix is there, otherwise at the first fix. */
	public boolean runOnFirstFix(Runnable runnable) {
		synchronized (this) {
			if (myLocation == null) {
				firstFixRunnables.add(runnable);
				return false;
			}
		}
		runnable.run();
		return true;
	}

	public void onLocationChanged(Location location) {
		List<Runnable> toRun;
		synchronized (this) {
			myLocation = new GeoPoint((int) Math.round(location.getLatitude() * 1e6),
					(int) Math.round(location.getLongitude() * 1e6));
			toRun = new ArrayList<Runnable>(firstFixRunnables);
			firstFixRunnables.clear();
		}
		mapView.postInvalidate();
		for (Runnable runnable : toRun) {
			runnable.run();
		}
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint location = getMyLocation();
		if (shadow || location == null) {
			return;
		}
		Point p = mapView.getProjection().toPixels(location, null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLUE);
		canvas.drawCircle(p.x, p.y, 8, paint);
	}
}
