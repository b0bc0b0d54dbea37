// Stand-in for ShareSDK's entry class ShareSDK (cn.sharesdk.framework), the share service. It reaches
// no network; its platforms are plain Platform objects, one per name.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class ShareSDK {

	/** The share targets the service offers (its configuration file is absent here). */
	private static final String[] NAMES = { "SinaWeibo", "Renren", "Wechat", "WechatMoments", "ShortMessage" };

	private static final Map<String, Platform> platforms = new LinkedHashMap<String, Platform>();

	public static synchronized void initSDK(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		for (String name : NAMES) {
			if (!platforms.containsKey(name)) {
				platforms.put(name, new Platform(app, name));
			}
		}
	}

	/** null for a name the service does not offer, or before initSDK. */
	public static synchronized Platform getPlatform(Context context, String name) {
		return platforms.get(name);
	}

	public static synchronized Platform[] getPlatformList(Context context) {
		return platforms.values().toArray(new Platform[platforms.size()]);
	}
}
