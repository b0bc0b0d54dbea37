// Stand-in for the WeChat SDK's WXAPIFactory (com.tencent.mm.sdk.openapi). The WeChat app is not
// installed here: registration succeeds, nothing can be sent and no intent is handled. The last
// request the app handed over is kept for tests to read (lastRequest).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {

	private static BaseReq lastRequest;

	public static BaseReq lastRequest() {
		return lastRequest;
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new NotInstalled();
	}

	private static class NotInstalled implements IWXAPI {

		public boolean registerApp(String appId) {
			return true;
		}

		public boolean isWXAppInstalled() {
			return false;
		}

		public int getWXAppSupportAPI() {
			return 0;
		}

		public boolean sendReq(BaseReq req) {
			lastRequest = req;
			return false;
		}

		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			return false;
		}
	}
}
