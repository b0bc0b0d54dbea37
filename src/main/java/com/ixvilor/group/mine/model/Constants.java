/*
 * Keeps mutable static values shared across the app: a list of cached page keys, access tokens and
 * account names for two sharing services, and a thumbnail link for sharing.
 */
package com.ixvilor.group.mine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局共享的值
 */
public class Constants {
	/**
	 * 附近列表已缓存的分页的键（城市+分类+偏移量）
	 */
	public static List<String> urlList = new ArrayList<String>();

	public static String sina_access_token = "";
	public static String renren_access_token = "";

	public static String sina_account_name = "";
	public static String renren_account_name = "";

	/**
	 * 分享到微信时的缩略图地址
	 */
	public static String weixinShareImgUrl = "";
}
