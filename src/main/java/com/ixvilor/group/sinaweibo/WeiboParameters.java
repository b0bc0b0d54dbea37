/*
 * Holds request parameters as parallel key and value lists in insertion order. Adding a key that
 * is already present replaces its value in place, so keys stay unique, index i pairs getKey(i)
 * with getValue(i), and size() counts distinct keys.
 */
package com.ixvilor.group.sinaweibo;

import java.util.ArrayList;
import java.util.List;

/**
 * 微博接口的请求参数（保持加入顺序）
 */
public class WeiboParameters {

	private List<String> keys = new ArrayList<String>();
	private List<String> values = new ArrayList<String>();

	public void add(String key, String value) {
		int index = keys.indexOf(key);
		if (index >= 0) {
			values.set(index, value);
		} else {
			keys.add(key);
			values.add(value);
		}
	}

	public int size() {
		return keys.size();
	}

	public String getKey(int index) {
		return keys.get(index);
	}

	public String getValue(int index) {
		return values.get(index);
	}
}
