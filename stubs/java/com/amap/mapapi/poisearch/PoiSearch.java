// Stand-in for AMap's PoiSearch (com.amap.mapapi.poisearch), the POI search service. It has no POI
// data: a search finds one place named as asked, at a point within a few kilometres of the set position
// (standin.LocationSetting) that the name decides, so that a typed place can be routed to.
package com.amap.mapapi.poisearch;

import android.content.Context;

import com.amap.mapapi.core.AMapException;
import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiItem;

import java.util.ArrayList;

import standin.LocationSetting;

public class PoiSearch {

	public static class Query {

		final String queryString;
		final String category;
		final String city;

		public Query(String queryString, String category, String city) {
			this.queryString = queryString;
			this.category = category;
			this.city = city;
		}
	}

	private final Query query;

	public PoiSearch(Context context, Query query) {
		this.query = query;
	}

	public PoiPagedResult searchPOI() throws AMapException {
		ArrayList<PoiItem> items = new ArrayList<PoiItem>();
		String name = query.queryString == null ? "" : query.queryString.trim();
		if (name.length() > 0) {
			int h = name.hashCode();
			int lat = (int) (LocationSetting.latitude() * 1E6) + (h % 40000);
			int lon = (int) (LocationSetting.longitude() * 1E6) + ((h / 40000) % 40000);
			items.add(new PoiItem(String.valueOf(h), new GeoPoint(lat, lon), name, query.city));
		}
		return new PoiPagedResult(items);
	}
}
