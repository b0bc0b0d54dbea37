/*
 * Callback that receives a Platform and its ShareParams, so content can be adjusted per platform.
 */
package com.ixvilor.group.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {
	
	public void onShare(Platform platform, Platform.ShareParams paramsToShare);

}
