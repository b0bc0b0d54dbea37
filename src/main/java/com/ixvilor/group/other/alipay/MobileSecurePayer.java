/*
 * Looks up the payment service by its action and package name. If no such service resolves, pay
 * posts a cancel-style result string (status 6001) to the handler under the given what and returns
 * true. If the service does resolve, pay starts nothing and returns false.
 */
package com.ixvilor.group.other.alipay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

/**
 * 把订单交给支付宝安全支付服务。结果串（resultStatus={..};memo={..};result={..}）以 what 发给 handler。
 * 找不到支付服务时按用户取消（6001）回答，订单保持未付款
 */
public class MobileSecurePayer {

	/** 安全支付服务的 action */
	public static final String ALIPAY_SERVICE_ACTION = "com.alipay.android.app.IAlixPay";

	public static final String RESULT_CANCELLED = "resultStatus={6001};memo={支付服务不可用，支付已取消};result={}";

	/**
	 * 发起支付，已把结果交给 handler 时返回 true
	 */
	public boolean pay(String info, Handler callback, int what, Activity activity) {
		Intent intent = new Intent(ALIPAY_SERVICE_ACTION);
		intent.setPackage(MobileSecurePayHelper.ALIPAY_SERVICE_PACKAGE);
		if (activity.getPackageManager().resolveService(intent, 0) == null) {
			BaseHelper.log("MobileSecurePayer", "pay service not found");
			// sendMessage only queues the message, so the handler receives the result after pay
			// has returned.
			Message msg = callback.obtainMessage(what, RESULT_CANCELLED);
			callback.sendMessage(msg);
			return true;
		}
		// 本机的支付服务无法调用，不发起支付
		return false;
	}
}
