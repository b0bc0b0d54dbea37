// Stand-in for AMap's Geocoder (com.amap.mapapi.geocoder), the reverse-geocoding service. It has no
// map data: every point resolves to the city of standin.LocationSetting (system property
// location.city), with that name as its only address line.
package com.amap.mapapi.geocoder;

import android.content.Context;
import android.location.Address;

import com.amap.mapapi.core.AMapException;

import standin.LocationSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Geocoder {

	public Geocoder(Context context, String apiKey) {
	}

	public List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws AMapException {
		List<Address> list = new ArrayList<Address>();
		if (maxResults < 1) {
			return list;
		}
		String city = LocationSetting.city();
		Address address = new Address(Locale.CHINA);
		address.setLatitude(latitude);
		address.setLongitude(longitude);
		address.setCountryName("中国");
		address.setLocality(city);
		address.setAddressLine(0, city);
		list.add(address);
		return list;
	}
}
