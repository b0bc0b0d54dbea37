/*
 * Routes location updates from a map library's location manager to one listener supplied by the
 * caller. startListening picks the best enabled provider for coarse, low-power criteria and
 * registers this object only if that provider is gps, network or lbs. Each callback forwards to
 * the stored listener while it is set. stopListening clears the listener before unregistering, so
 * callbacks that arrive during teardown are dropped.
 */
package com.ixvilor.group.mine.location;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.amap.mapapi.location.LocationManagerProxy;

public class LocationListenerProxy implements LocationListener {
	private final LocationManagerProxy mLocationManager;
	/**
	 * Two minutes in milliseconds (120000): the age gap beyond which isBetterLocation ignores
	 * accuracy.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	private LocationListener mListener = null;

	public LocationListenerProxy(LocationManagerProxy lm) {
		mLocationManager = lm;
	}

	/**
	 * The listener is stored even when false is returned. A null provider is handled because
	 * equals is called on the literal.
	 */
	public boolean startListening(LocationListener l, long min_ms,
			float min_meter) {
		boolean result = false;
		mListener = l;
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setSpeedRequired(false);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		String provider = mLocationManager.getBestProvider(criteria, true);

		if ("gps".equals(provider)
				|| "network".equals(provider)
				|| "lbs".equals(provider)) {
			result = true;
			mLocationManager.requestLocationUpdates(provider, min_ms, min_meter, this);
		}
		return result;
	}

	public void stopListening() {
		mListener = null;
		mLocationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		if (mListener != null) {
			mListener.onLocationChanged(location);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (mListener != null) {
			mListener.onProviderDisabled(provider);
		}

	}

	@Override
	public void onProviderEnabled(String provider) {
		if (mListener != null) {
			mListener.onProviderEnabled(provider);
		}

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (mListener != null) {
			mListener.onStatusChanged(provider, status, extras);
		}
	}

	protected boolean isBetterLocation(Location location,
			Location currentBestLocation) {
		boolean result = false;
		if (currentBestLocation == null) {
			result = true;
		} else if (location.getLatitude() == 0) {
			// a zero latitude is treated as no valid fix
		} else {
			// Example: a fix three minutes newer always wins. One minute newer with accuracy 50
			// against 30 (delta 20) wins only if it comes from the same provider. Within the
			// two-minute window, a delta above 200 never wins.
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;

			if (isSignificantlyNewer) {
				result = true;
			} else if (isSignificantlyOlder) {
				result = false;
			} else {
				// The float difference is truncated toward zero, so accuracies less than one unit
				// apart count as equal.
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
						.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				boolean isFromSameProvider = isSameProvider(
						location.getProvider(),
						currentBestLocation.getProvider());

				if (isMoreAccurate) {
					result = true;
				} else if (isNewer && !isLessAccurate) {
					result = true;
				} else if (isNewer && !isSignificantlyLessAccurate
						&& isFromSameProvider) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Two null providers count as the same.
	 */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}
}
