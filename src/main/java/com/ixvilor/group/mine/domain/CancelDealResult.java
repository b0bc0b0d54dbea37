/*
 * Result of cancelling a deal: an integer code that stays -1 until set, and the remaining balance
 * as a string.
 */
package com.ixvilor.group.mine.domain;

public class CancelDealResult {

	private int result = -1;
	private String balance = "";

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}
}
