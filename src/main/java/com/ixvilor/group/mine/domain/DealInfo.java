/*
 * Collects the fields of one purchase order: deal id, quantity, contact mobile and name, address,
 * split and extra options, chosen delivery slot, discount and discount code, authorization code,
 * payment method and purchase city. Most fields are strings that start empty; the delivery slot
 * and payment method are ints that start at 0.
 */
package com.ixvilor.group.mine.domain;

public class DealInfo {

	private String id = "";
	/**
	 * The quantity is kept as a string, so it must be parsed before arithmetic.
	 */
	private String count = "";
	private String mobile = "";
	private String userName = "";
	private String address = "";
	private String split = "";
	private String extra = "";
	private String orderExtraIds = "";
	/**
	 * Starting at 0 selects the first delivery choice by default.
	 */
	private int deliverytime = 0;	// express_time下标
	private String discount = "";
	private String authcode = "";
	/**
	 * The default of 0 selects the first payment route listed in its comment.
	 */
	private int typePay = 0;	// 0 网页支付宝 / 1 支付宝客户端 / 2 微信
	private String discountCode = "";
	private String buyCity = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getSplit() {
		return split;
	}

	public void setSplit(String split) {
		this.split = split;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getOrderExtraIds() {
		return orderExtraIds;
	}

	public void setOrderExtraIds(String orderExtraIds) {
		this.orderExtraIds = orderExtraIds;
	}

	public int getDeliverytime() {
		return deliverytime;
	}

	public void setDeliverytime(int deliverytime) {
		this.deliverytime = deliverytime;
	}

	public String getDiscount() {
		return discount;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}

	public String getAuthcode() {
		return authcode;
	}

	public void setAuthcode(String authcode) {
		this.authcode = authcode;
	}

	public int getTypePay() {
		return typePay;
	}

	public void setTypePay(int typePay) {
		this.typePay = typePay;
	}

	public String getDiscountCode() {
		return discountCode;
	}

	public void setDiscountCode(String discountCode) {
		this.discountCode = discountCode;
	}

	public String getBuyCity() {
		return buyCity;
	}

	public void setBuyCity(String buyCity) {
		this.buyCity = buyCity;
	}
}
