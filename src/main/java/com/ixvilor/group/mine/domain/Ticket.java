/*
 * Holds one purchased order: order and pay times, quantity, total price, delivery details, buyer
 * contact, refund state, the issued codes and the Product bought. It is Serializable, so a Ticket
 * and its attached Product are stored or passed as one object.
 */
package com.ixvilor.group.mine.domain;

import java.io.Serializable;

public class Ticket implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id = "";
	private String orderTime = "";
	private String payTime = "";
	private String dealNum = "";
	/**
	 * A float, unlike Product's string prices, so a value such as 0.1 is stored inexactly and
	 * formatting is left to the caller.
	 */
	private float totalPrice = 0;
	private String expName = "";
	private String expId = "";
	private String trace = "";
	private String deliverAddress = "";
	private String deliverTime = "";	// express_time下标
	private String userName = "";
	private String userPhone = "";
	private String isFreeze = "";	// 0 正常 / 1、3 退款中 / 2 已退款
	/**
	 * Starts as an empty array rather than null, so a loop over getCodes works before any codes
	 * are set; the setter can still replace it with null.
	 */
	private String[] codes = new String[0];	// 团购码
	/**
	 * Null until set, unlike the nested objects Product creates for itself, so a caller must check
	 * it before reading product fields.
	 */
	private Product product = null;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOrderTime() {
		return orderTime;
	}

	public void setOrderTime(String orderTime) {
		this.orderTime = orderTime;
	}

	public String getPayTime() {
		return payTime;
	}

	public void setPayTime(String payTime) {
		this.payTime = payTime;
	}

	public String getDealNum() {
		return dealNum;
	}

	public void setDealNum(String dealNum) {
		this.dealNum = dealNum;
	}

	public float getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(float totalPrice) {
		this.totalPrice = totalPrice;
	}

	public String getExpName() {
		return expName;
	}

	public void setExpName(String expName) {
		this.expName = expName;
	}

	public String getExpId() {
		return expId;
	}

	public void setExpId(String expId) {
		this.expId = expId;
	}

	public String getTrace() {
		return trace;
	}

	public void setTrace(String trace) {
		this.trace = trace;
	}

	public String getDeliverAddress() {
		return deliverAddress;
	}

	public void setDeliverAddress(String deliverAddress) {
		this.deliverAddress = deliverAddress;
	}

	public String getDeliverTime() {
		return deliverTime;
	}

	public void setDeliverTime(String deliverTime) {
		this.deliverTime = deliverTime;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPhone() {
		return userPhone;
	}

	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}

	public String getIsFreeze() {
		return isFreeze;
	}

	public void setIsFreeze(String isFreeze) {
		this.isFreeze = isFreeze;
	}

	public String[] getCodes() {
		return codes;
	}

	/**
	 * Stores the caller's array itself, so later changes to that array show through getCodes.
	 */
	public void setCodes(String[] codes) {
		this.codes = codes;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}
}
