// Stand-in for AMap's PoiItem (com.amap.mapapi.core): a point of interest.
package com.amap.mapapi.core;

public class PoiItem extends OverlayItem {

	private final String poiId;

	public PoiItem(String poiId, GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
		this.poiId = poiId;
	}
}
