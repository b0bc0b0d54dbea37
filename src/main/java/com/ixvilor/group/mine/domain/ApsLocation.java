/*
 * Holds one location fix as latitude, longitude, city name and address. Two static helpers go with
 * it: one trims the city suffix from a name, and one draws the user's own position on a MapView
 * through MyPoiOverlay.
 */
package com.ixvilor.group.mine.domain;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiItem;
import com.amap.mapapi.map.MapView;
import com.ixvilor.group.R;
import com.ixvilor.group.mine.location.MyPoiOverlay;

import java.util.ArrayList;
import java.util.List;

/**
 * 一次定位的结果，经纬度为0表示没有定位
 */
public class ApsLocation {
	/**
	 * 地图上自己所在位置的名字，MyPoiOverlay据此不响应点击
	 */
	private static final String MYSELF_NAME = "###***";

	/**
	 * Both coordinates default to 0, which the class treats as no fix having been made.
	 */
	private double latitude = 0;
	private double longitude = 0;
	private String cityName = "";
	private String address = "";

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * 去掉城市名末尾的"市"，如"北京市"得到"北京"；null和不足两个字的名字原样返回
	 */
	public static String getSimpleCityName(String fullName, Context context) {
		String s = fullName;
		if (fullName != null && fullName.length() >= 2) {
			String strCity = context.getResources().getString(R.string.city);
			// Compares the last character with the first character of the R.string.city resource;
			// the length check keeps a one-character name from being cut to nothing.
			if (fullName.charAt(fullName.length() - 1) == strCity.charAt(0)) {
				s = fullName.substring(0, fullName.length() - 1);
			}
		}
		return s;
	}

	/**
	 * 在地图上标出自己所在的位置（不可点击）
	 */
	public static void printMySelfLocation(GeoPoint point, MapView mapView, Context context) {
		if (point == null || mapView == null) {
			return;
		}
		Drawable marker = context.getResources().getDrawable(R.drawable.pin_type0);
		// A drawable needs bounds before it can draw; here they are its intrinsic size, with the
		// top-left corner at the origin.
		marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());

		List<PoiItem> poiItems = new ArrayList<PoiItem>();
		// The item and the NearBranch both use MYSELF_NAME as their name, which is how the overlay
		// recognises this pin as the user's own.
		poiItems.add(new PoiItem(MYSELF_NAME, point, MYSELF_NAME, ""));

		NearBranch myself = new NearBranch();
		myself.setName(MYSELF_NAME);

		MyPoiOverlay overlay = new MyPoiOverlay(context, marker, poiItems, myself, null);
		overlay.addToMap(mapView);
		// Forces a redraw so the new overlay appears at once.
		mapView.invalidate();
	}
}
