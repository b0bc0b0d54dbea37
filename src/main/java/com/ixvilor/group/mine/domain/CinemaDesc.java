/*
 * Describes one cinema: id, name, address, coordinates, phone and image as strings, plus the
 * parsed deal list for it, held as an XML2Product.
 */
package com.ixvilor.group.mine.domain;

import com.ixvilor.group.mine.parser.XML2Product;

public class CinemaDesc {

	private String cid = "";
	private String name = "";
	private String address = "";
	/**
	 * Latitude and longitude share one string, separated by a comma.
	 */
	private String geo = "";	// "纬度,经度"
	private String tel = "";
	private String img = "";
	/**
	 * Null until setProducts is called, unlike the string fields, which start empty.
	 */
	private XML2Product products = null;	// 影院的团购

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getGeo() {
		return geo;
	}

	public void setGeo(String geo) {
		this.geo = geo;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public XML2Product getProducts() {
		return products;
	}

	public void setProducts(XML2Product products) {
		this.products = products;
	}
}
