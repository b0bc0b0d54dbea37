/*
 * Holds the payment server address as a single shared string constant.
 */
package com.ixvilor.group.other.alipay;

public class Constant {
	// 支付服务器地址
	public final static String server_url = "https://msp.alipay.com/x.htm";
}
