/*
 * Static helpers used by the payment classes: an alert dialog with a single confirm button, and
 * debug logging.
 */
package com.ixvilor.group.other.alipay;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

/**
 * 安全支付用到的界面与日志工具
 */
public class BaseHelper {

	/**
	 * 显示带图标的提示框，只有一个“确定”按钮
	 */
	public static void showDialog(Activity context, String title, String message, int iconRes) {
		new AlertDialog.Builder(context).setIcon(iconRes).setTitle(title).setMessage(message)
				.setPositiveButton("确定", null).show();
	}

	public static void log(String tag, String info) {
		// Concatenating with "" turns a null info into the text "null", so Log never receives a
		// null message.
		Log.d(tag, "" + info);
	}
}
