/*
 * Serializable record of one discount code with its value, status, start and end time strings,
 * note and low limit, filled field by field by XML2CheckDiscountCodeResult.
 */
package com.ixvilor.group.mine.model;

import java.io.Serializable;

public class DiscountCodeInfo implements Serializable{
	private static final long serialVersionUID = 1L;
	public String discountCode;
	public float discountValue;
	public int discountStatus;
	public String startTime;
	public String endTime;
	public String discountNote;
	public float discountLowLimit;
	@Override
	public String toString() {
		// Prints all seven instance fields in name=value form.
		return "DiscountCodeInfo [discountCode=" + discountCode
				+ ", discountValue=" + discountValue + ", discountStatus="
				+ discountStatus + ", startTime=" + startTime + ", endTime="
				+ endTime + ", discountNote=" + discountNote
				+ ", discountLowLimit=" + discountLowLimit + "]";
	}
}
