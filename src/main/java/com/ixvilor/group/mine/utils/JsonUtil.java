/*
 * Flattens the top level of a JSON object into string values for callers that only need key
 * lookups.
 */
package com.ixvilor.group.mine.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * JSON 工具
 */
public class JsonUtil {

	/**
	 * 把一个 JSON 对象的第一层键值转成字符串 Map；内层对象和数组保留为 JSON 文本。
	 * 空串或不是 JSON 对象时返回 null
	 */
	public static Map<String, String> toMap(String json) {
		if (json == null || json.trim().length() == 0) {
			return null;
		}
		try {
			JSONObject object = new JSONObject(json.trim());
			Map<String, String> map = new HashMap<String, String>();
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = object.get(key);
				// JSON null becomes an empty string; other values use their toString, so 5 becomes
				// "5" and a nested object becomes its JSON text.
				map.put(key, value == JSONObject.NULL ? "" : value.toString());
			}
			return map;
		} catch (JSONException e) {
			return null;
		}
	}
}
