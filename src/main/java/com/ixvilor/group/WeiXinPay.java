/*
 * Lazily created singleton wrapping a WeChat IWXAPI registered with APP_ID. doWeiXinPay checks the
 * order result, that WeChat is installed and that its supported API level reaches
 * PAY_SUPPORTED_SDK_INT. It then builds a PayReq from the order and sends it. Each failed check
 * shows a toast and sends nothing.
 */
package com.ixvilor.group;

import android.content.Context;

import com.ixvilor.group.mine.domain.DealResult;
import com.ixvilor.group.mine.utils.Logger;
import com.ixvilor.group.mine.utils.UIUtil;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.UUID;

/**
 * 微信支付：下单成功后把订单交给微信客户端付款。
 * 没有安装微信或版本不支持支付时给出提示，订单保持未付款
 */
public class WeiXinPay {

	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	/** 支持支付的最低微信版本 */
	public static final int PAY_SUPPORTED_SDK_INT = 0x22000001;

	private static WeiXinPay instance;

	private IWXAPI api;

	/**
	 * The application context is preferred when available, so the singleton does not keep the
	 * calling activity.
	 */
	private WeiXinPay(Context context) {
		api = WXAPIFactory.createWXAPI(context.getApplicationContext() != null ? context.getApplicationContext()
				: context, APP_ID);
		api.registerApp(APP_ID);
	}

	/**
	 * synchronized, so concurrent first calls cannot build two instances; contexts passed on later
	 * calls are ignored.
	 */
	public static synchronized WeiXinPay getInstance(Context context) {
		if (instance == null) {
			instance = new WeiXinPay(context);
		}
		return instance;
	}

	/**
	 * 用下单结果发起微信支付：订单号 dealSeq 作为预支付单号
	 */
	public void doWeiXinPay(DealResult dealResult) {
		if (dealResult == null || dealResult.getResult() != 0) {
			UIUtil.showToast(R.string.system_error);
			return;
		}
		if (!api.isWXAppInstalled()) {
			UIUtil.showToast(R.string.weixin_no_install);
			return;
		}
		if (api.getWXAppSupportAPI() < PAY_SUPPORTED_SDK_INT) {
			UIUtil.showToast(R.string.weixin_version_fail);
			return;
		}
		PayReq req = new PayReq();
		req.appId = APP_ID;
		req.prepayId = dealResult.getDealSeq();
		req.packageValue = "Sign=WXPay";
		// Each request gets a fresh random nonce, the UUID with its four dashes removed (32
		// characters), and the current Unix time in seconds.
		req.nonceStr = UUID.randomUUID().toString().replace("-", "");
		req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
		// Tag is "pay" plus the deal id, e.g. deal id 123 gives pay123.
		req.transaction = "pay" + dealResult.getDealId();
		boolean sent = api.sendReq(req);
		Logger.d("WeiXinPay", "sendReq " + sent);
		// false only means the request could not be handed to WeChat; the payment outcome is not
		// known here.
		if (!sent) {
			UIUtil.showToast(R.string.remote_call_failed);
		}
	}
}
