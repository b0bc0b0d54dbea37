/*
 * Holds the short form of a product used in list results: id, links, image, prices, deal count,
 * state, times, refund flags and location, each a string defaulting to empty. Unlike Product, it
 * is not Serializable and carries no nested retailer, properties or stock. The only derived
 * member, isHassub, reads the hassub code the same way Product.hasSub does.
 */
package com.ixvilor.group.mine.domain;

public class SimpleProduct {

	private String pid = "";
	private String name = "";
	private String title = "";
	private String surl = "";
	private String durl = "";
	private String wsdImg = "";
	private String price = "";
	private String priceOff = "";
	private String currentDealCount = "";
	private String flag = "";	// "1" 售罄
	private String district = "";
	/**
	 * Spelled with a lower-case t, unlike Product's startTime, so property access by name for this
	 * class uses starttime and getStarttime.
	 */
	private String starttime = "";
	private String endTime = "";
	private String sevenrefundallowed = "";
	private String expirerefundallowed = "";
	/**
	 * lat, lon and geo are independent fields; nothing here derives one from the others or checks
	 * that they agree.
	 */
	private String lat = "";
	private String lon = "";
	private String geo = "";
	private String hassub = "";	// "0" 有子商品

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSurl() {
		return surl;
	}

	public void setSurl(String surl) {
		this.surl = surl;
	}

	public String getDurl() {
		return durl;
	}

	public void setDurl(String durl) {
		this.durl = durl;
	}

	public String getWsdImg() {
		return wsdImg;
	}

	public void setWsdImg(String wsdImg) {
		this.wsdImg = wsdImg;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getPriceOff() {
		return priceOff;
	}

	public void setPriceOff(String priceOff) {
		this.priceOff = priceOff;
	}

	public String getCurrentDealCount() {
		return currentDealCount;
	}

	public void setCurrentDealCount(String currentDealCount) {
		this.currentDealCount = currentDealCount;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getStarttime() {
		return starttime;
	}

	public void setStarttime(String starttime) {
		this.starttime = starttime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getSevenrefundallowed() {
		return sevenrefundallowed;
	}

	public void setSevenrefundallowed(String sevenrefundallowed) {
		this.sevenrefundallowed = sevenrefundallowed;
	}

	public String getExpirerefundallowed() {
		return expirerefundallowed;
	}

	public void setExpirerefundallowed(String expirerefundallowed) {
		this.expirerefundallowed = expirerefundallowed;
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

	public String getGeo() {
		return geo;
	}

	public void setGeo(String geo) {
		this.geo = geo;
	}

	public String getHassub() {
		return hassub;
	}

	public void setHassub(String hassub) {
		this.hassub = hassub;
	}

	/**
	 * Null-safe; returns true only for the exact string "0", so the empty default means no
	 * sub-items. It sits beside getHassub, which returns the raw string for the same field.
	 */
	public boolean isHassub() {
		return "0".equals(hassub);
	}
}
