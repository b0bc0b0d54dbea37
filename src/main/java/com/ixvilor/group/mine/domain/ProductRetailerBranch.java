/*
 * Describes one branch of a retailer: name, site, phone, address and coordinates, all strings
 * defaulting to empty. Product.getBranchAddressList keeps only the branches whose lat and lon are
 * both non-empty.
 */
package com.ixvilor.group.mine.domain;

import java.io.Serializable;

public class ProductRetailerBranch implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name = "";
	private String siteUrl = "";
	private String tel = "";	// 多个号码以<br>分隔
	private String address = "";
	/**
	 * Coordinates stay as text; an empty lat or lon here keeps the branch out of the list Product
	 * builds for the map.
	 */
	private String lat = "";
	private String lon = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSiteUrl() {
		return siteUrl;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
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
}
