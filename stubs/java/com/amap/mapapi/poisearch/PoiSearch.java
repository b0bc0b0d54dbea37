// Stand-in for AMap's PoiSearch (com.amap.mapapi.poisearch), the POI search service. It has no POI
// data: every search succeeds and finds nothing.
package com.amap.mapapi.poisearch;

import android.content.Context;

import com.amap.mapapi.core.AMapException;
import com.amap.mapapi.core.PoiItem;

import java.util.ArrayList;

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
		return new PoiPagedResult(new ArrayList<PoiItem>());
	}
}
