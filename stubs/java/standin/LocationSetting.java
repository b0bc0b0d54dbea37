// Stand-in helper (no outside SDK): the position and city that the location stand-ins
// (com.baidu.location, com.amap.mapapi MyLocationOverlay / LocationManagerProxy / Geocoder) report.
// They come from the Java system properties location.latitude, location.longitude and
// location.city, by default Beijing (39.9042, 116.4074, "北京").
package standin;

import android.location.Location;

public final class LocationSetting {

	public static final String LATITUDE = "location.latitude";
	public static final String LONGITUDE = "location.longitude";
	public static final String CITY = "location.city";

	private LocationSetting() {
	}

	public static double latitude() {
		return Double.parseDouble(System.getProperty(LATITUDE, "39.9042"));
	}

	public static double longitude() {
		return Double.parseDouble(System.getProperty(LONGITUDE, "116.4074"));
	}

	public static String city() {
		return System.getProperty(CITY, "北京");
	}

	/** The set position as an android Location from the given provider. */
	public static Location location(String provider) {
		Location location = new Location(provider);
		location.setLatitude(latitude());
		location.setLongitude(longitude());
		location.setAccuracy(50f);
		location.setTime(System.currentTimeMillis());
		return location;
	}
}
