/*
 * Callback that receives each selected platform mapped to its own map of share values.
 */
package com.ixvilor.group.onekeyshare;

import cn.sharesdk.framework.Platform;

import java.util.HashMap;

public interface ThemeShareCallback {
	
	public void doShare(HashMap<Platform, HashMap<String,Object>> selectedHashMap);

}
