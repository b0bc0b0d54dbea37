/*
 * Serializable stock record whose canBuy decides whether the item can be bought right now, from a
 * flag and an optional expiry time string.
 */
package com.ixvilor.group.mine.domain;

import com.ixvilor.group.IxvilorApp;

import java.io.Serializable;

public class ProductStock implements Serializable {
	private static final long serialVersionUID = 1L;
	private String stockids = "";
	private String stockcount = "";
	private String flag = "";
	private String expiretime = "";
	
	public String getStockids() {
		return stockids;
	}
	
	public void setStockids(String stockids) {
		this.stockids = stockids;
	}
	
	public String getStockcount() {
		return stockcount;
	}
	
	public void setStockcount(String stockcount) {
		this.stockcount = stockcount;
	}
	
	public String getFlag() {
		return flag;
	}
	
	public void setFlag(String flag) {
		this.flag = flag;
	}
	
	public String getExpiretime() {
		return expiretime;
	}
	
	public void setExpiretime(String expiretime) {
		this.expiretime = expiretime;
	}
	
	/**
	 * Checks run in order, so flag "0" blocks buying whatever the expiry says. Next, a non-empty
	 * expiretime is parsed by IxvilorApp.stringToTime and compared with
	 * IxvilorApp.app.getCurTime(). Buying is blocked only when the current time is strictly later,
	 * so a time equal to the expiry still returns true. A null or empty flag and expiry returns
	 * true.
	 */
	public boolean canBuy() {
		boolean isCanBuy = true;
		
    	if (flag != null && flag.equals("0"))
    		isCanBuy = false;
    	else if (expiretime != null && expiretime.length() > 0)
    	{
    		long curTime = IxvilorApp.app.getCurTime();
    		long expTime = IxvilorApp.stringToTime(expiretime);
    		
    		if (curTime > expTime)
    			isCanBuy = false;
    	}
    	
    	return isCanBuy;
	}
}
