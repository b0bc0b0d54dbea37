/*
 * Integer identifiers for a pay request and an install check, counted up from a base of zero.
 */
package com.ixvilor.group.other.alipay;

public final class AlixId {
	public static final int BASE_ID = 0;
	public static final int RQF_PAY = BASE_ID + 1;
	public static final int RQF_INSTALL_CHECK = BASE_ID + 2;
}
