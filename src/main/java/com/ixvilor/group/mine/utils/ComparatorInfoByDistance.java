/*
 * Orders items by distance from the point given to setParams, which stays at 0,0 until set.
 */
package com.ixvilor.group.mine.utils;

import com.ixvilor.group.IxvilorApp;
import com.ixvilor.group.mine.domain.SimpleProduct;

import java.util.Comparator;

/**
 * 按与给定位置的距离由近到远排序；没有坐标的排在最后
 */
public class ComparatorInfoByDistance<T> implements Comparator<T> {

	private double latitude;
	private double longitude;

	public void setParams(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public int compare(T lhs, T rhs) {
		return Double.compare(distanceOf(lhs), distanceOf(rhs));
	}

	/**
	 * Items that are not SimpleProduct, unparseable coordinates, and a latitude or longitude of
	 * exactly 0 all map to Double.MAX_VALUE, so they compare equal and fall to the end.
	 */
	private double distanceOf(T t) {
		if (t instanceof SimpleProduct) {
			SimpleProduct p = (SimpleProduct) t;
			try {
				double lat = Double.parseDouble(p.getLat());
				double lon = Double.parseDouble(p.getLon());
				if (lat != 0 && lon != 0) {
					return IxvilorApp.getDistance(latitude, longitude, lat, lon);
				}
			} catch (Exception e) {
			}
		}
		return Double.MAX_VALUE;
	}
}
