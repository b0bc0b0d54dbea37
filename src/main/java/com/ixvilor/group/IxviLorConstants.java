/*
 * Holds static references shared across screens: the current sharing platform, and the purchase
 * screen in progress with its order for the payment callback.
 */
package com.ixvilor.group;

import cn.sharesdk.framework.Platform;

import com.ixvilor.group.mine.domain.DealInfo;

/**
 * 全局共享的对象
 */
public class IxviLorConstants {
	/**
	 * 当前分享平台（ShareSDK）
	 */
	public static Platform plat = null;

	/**
	 * 正在进行的购买页面及其订单，供支付回调使用
	 */
	public static DealActivity dealactivity = null;
	public static DealInfo dealInfo = null;
}
