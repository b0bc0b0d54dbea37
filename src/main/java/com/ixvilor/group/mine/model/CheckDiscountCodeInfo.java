/*
 * Public fields cityName, discountCode, dealNum and promotionId, defaulting to empty strings and
 * 0.
 */
package com.ixvilor.group.mine.model;

public class CheckDiscountCodeInfo {
	public String cityName = "";
	public String discountCode = "";
	public int dealNum = 0;
	public int promotionId = 0;
}
