/*
 * Helpers for reading URL parameters and signing request parameters.
 */
package com.ixvilor.group.mine.utils;

import android.net.Uri;
import android.os.Bundle;

import com.ixvilor.group.IxvilorApp;

import java.util.Map;
import java.util.TreeMap;

public class Util {

	/** 取出地址中查询串和 # 之后的参数 */
	public static Bundle parseUrl(String url) {
		Bundle values = new Bundle();
		Uri uri = Uri.parse(url.replace('#', url.contains("?") ? '&' : '?'));
		for (String key : uri.getQueryParameterNames()) {
			values.putString(key, uri.getQueryParameter(key));
		}
		return values;
	}

	/** 按参数名排序拼接 k=v 再加密钥取 md5，结果放入 sig */
	public static String signature(TreeMap<String, String> params, String secret) {
		// Pairs are joined without separators in key order: a=1 and b=2 with secret s give
		// "a=1b=2s". A sig entry already in params is included in the string.
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		sb.append(secret);
		String sig = IxvilorApp.md5(sb.toString().getBytes());
		params.put("sig", sig);
		return sig;
	}
}
