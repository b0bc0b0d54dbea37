// Stand-in for AMap's LocationManagerProxy (com.amap.mapapi.location), the location device. A
// request posts one fix (position from standin.LocationSetting, i.e. the system properties
// location.latitude / location.longitude) to the listener on the main Looper.
package com.amap.mapapi.location;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationListener;
import android.os.Handler;
import android.os.Looper;

import standin.LocationSetting;

import java.util.ArrayList;
import java.util.List;

public class LocationManagerProxy {

	private final List<LocationListener> listeners = new ArrayList<LocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	private LocationManagerProxy() {
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy();
	}

	public String getBestProvider(Criteria criteria, boolean enabledOnly) {
		return "network";
	}

	public synchronized void requestLocationUpdates(final String provider, long minTime, float minDistance,
			final LocationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
		handler.post(new Runnable() {
			public void run() {
				synchronized (LocationManagerProxy.this) {
					if (!listeners.contains(listener)) {
						return;
					}
				}
				listener.onLocationChanged(LocationSetting.location(provider));
			}
		});
	}

	public synchronized void removeUpdates(LocationListener listener) {
		listeners.remove(listener);
	}
}
