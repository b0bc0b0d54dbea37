/*
 * Payment status of one deal as reported back: result, deal id, pay time, payment method, amount
 * and discount, all kept as strings that start empty.
 */
package com.ixvilor.group.mine.domain;

public class PayStatus {

	/**
	 * Unlike DealResult, the result here is a string and starts empty rather than at -1.
	 */
	private String result = "";
	private String dealId = "";
	private String payTime = "";
	private String payMethod = "";
	private String amount = "";
	private String discount = "";

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getDealId() {
		return dealId;
	}

	public void setDealId(String dealId) {
		this.dealId = dealId;
	}

	public String getPayTime() {
		return payTime;
	}

	public void setPayTime(String payTime) {
		this.payTime = payTime;
	}

	public String getPayMethod() {
		return payMethod;
	}

	public void setPayMethod(String payMethod) {
		this.payMethod = payMethod;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getDiscount() {
		return discount;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}
}
