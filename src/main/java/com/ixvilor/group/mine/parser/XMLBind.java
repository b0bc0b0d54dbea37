/*
 * Reads a bind or unbind reply with the mobile-bind result parser unchanged.
 */
package com.ixvilor.group.mine.parser;

/**
 * 绑定/解除绑定微博账号的结果（与手机绑定的结果同一格式）
 */
public class XMLBind extends XMl2MobileBind {

	/**
	 * 结果码，"0" 成功
	 */
	public String getData() {
		return result;
	}
}
