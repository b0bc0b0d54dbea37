/*
 * Server reply to placing an order: a result code that stays -1 until set, plus deal id, remaining
 * count, balance, payment URL, deal sequence and payment notify URL, as strings that start empty.
 */
package com.ixvilor.group.mine.domain;

public class DealResult {

	/**
	 * The -1 start marks a result the reply has not yet filled in.
	 */
	private int result = -1;
	private String dealId = "";
	private String remain = "";
	private String balance = "";
	private String payUrl = "";
	private String dealSeq = "";
	private String alipayNotifyUrl = "";

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getDealId() {
		return dealId;
	}

	public void setDealId(String dealId) {
		this.dealId = dealId;
	}

	public String getRemain() {
		return remain;
	}

	public void setRemain(String remain) {
		this.remain = remain;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public String getPayUrl() {
		return payUrl;
	}

	public void setPayUrl(String payUrl) {
		this.payUrl = payUrl;
	}

	public String getDealSeq() {
		return dealSeq;
	}

	public void setDealSeq(String dealSeq) {
		this.dealSeq = dealSeq;
	}

	public String getAlipayNotifyUrl() {
		return alipayNotifyUrl;
	}

	public void setAlipayNotifyUrl(String alipayNotifyUrl) {
		this.alipayNotifyUrl = alipayNotifyUrl;
	}
}
