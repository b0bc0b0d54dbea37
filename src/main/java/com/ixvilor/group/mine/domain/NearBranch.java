/*
 * A nearby branch: name, latitude and longitude as strings, a product type code, and the
 * SimpleProduct items offered there.
 */
package com.ixvilor.group.mine.domain;

import java.util.ArrayList;
import java.util.List;

public class NearBranch {

	private String name = "";
	/**
	 * Coordinates are strings, so they need parsing before they can be placed on a map.
	 */
	private String lat = "";
	private String lon = "";
	private String productType = "";	// 1/2/3/4/6
	/**
	 * Starts as an empty list rather than null.
	 */
	private List<SimpleProduct> list = new ArrayList<SimpleProduct>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public List<SimpleProduct> getList() {
		return list;
	}

	public void setList(List<SimpleProduct> list) {
		this.list = list;
	}
}
