/*
 * One daily deal notice: its id, a type code, the value that type refers to, and the notification
 * title, all strings that start empty.
 */
package com.ixvilor.group.mine.domain;

public class DailyBuyRemind {

	private String id = "";
	private String type = "";	// 1 专题 / 2 商品 / 4 新版本
	private String val = "";	// 专题id、商品id或版本号
	private String alert = "";	// 通知标题

	/**
	 * Reads the id stored by setId.
	 */
	public String getIdString() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVal() {
		return val;
	}

	public void setVal(String val) {
		this.val = val;
	}

	public String getAlert() {
		return alert;
	}

	public void setAlert(String alert) {
		this.alert = alert;
	}
}
