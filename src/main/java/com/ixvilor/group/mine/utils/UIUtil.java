/*
 * Shows short toasts with the application context, so no activity is needed; callers must be on a
 * thread with a Looper.
 */
package com.ixvilor.group.mine.utils;

import android.widget.Toast;

import com.ixvilor.group.IxvilorApp;

/**
 * 界面工具：以应用为上下文弹出短提示
 */
public class UIUtil {

	public static void showToast(int resId) {
		Toast.makeText(IxvilorApp.app, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(String text) {
		Toast.makeText(IxvilorApp.app, text, Toast.LENGTH_SHORT).show();
	}
}
