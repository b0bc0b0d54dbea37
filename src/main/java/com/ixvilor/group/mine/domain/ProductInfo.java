/*
 * Pairs a product id with its current deal count, both as text; unlike Product, it is not
 * Serializable.
 */
package com.ixvilor.group.mine.domain;

public class ProductInfo {

	private String id = "";
	private String currentDealCount = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCurrentDealCount() {
		return currentDealCount;
	}

	public void setCurrentDealCount(String currentDealCount) {
		this.currentDealCount = currentDealCount;
	}
}
