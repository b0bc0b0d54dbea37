/*
 * Uses the package manager to check whether the payment service package is installed. If it is
 * not, detectMobile_sp shows a confirm dialog. Confirming copies the plugin APK bundled in assets
 * into the app's cache directory and opens it with the system installer. The check returns false
 * straight away and does not wait for the user's choice or the install.
 */
package com.ixvilor.group.other.alipay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 检查支付宝安全支付服务是否已安装；没有安装时提示从应用自带的插件安装
 */
public class MobileSecurePayHelper {

	/** 支付宝安全支付服务的包名 */
	public static final String ALIPAY_SERVICE_PACKAGE = "com.alipay.android.app";

	private Activity mContext;

	public MobileSecurePayHelper(Activity context) {
		this.mContext = context;
	}

	/**
	 * 服务已安装返回 true；否则弹出安装提示并返回 false
	 */
	public boolean detectMobile_sp() {
		if (isServiceInstalled()) {
			return true;
		}
		showInstallConfirmDialog();
		return false;
	}

	private boolean isServiceInstalled() {
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, and that
			// exception is the only signal used.
			mContext.getPackageManager().getPackageInfo(ALIPAY_SERVICE_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private void showInstallConfirmDialog() {
		new AlertDialog.Builder(mContext).setTitle("安装提示")
				.setMessage("为保证您的交易安全，需要您安装支付宝安全支付服务，才能进行付款。\n\n点击确定，立即安装。")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						installPlugin();
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * 把 assets 中的插件复制到缓存目录，交给系统安装
	 */
	private void installPlugin() {
		File apk = new File(mContext.getCacheDir(), PartnerConfig.ALIPAY_PLUGIN_NAME);
		try {
			InputStream in = mContext.getAssets().open(PartnerConfig.ALIPAY_PLUGIN_NAME);
			FileOutputStream out = new FileOutputStream(apk);
			byte[] b = new byte[4096];
			int n;
			// Copies in 4 KB chunks until read returns -1 at the end of the stream.
			while ((n = in.read(b)) != -1) {
				out.write(b, 0, n);
			}
			out.close();
			in.close();
		} catch (Exception e) {
			BaseHelper.log("MobileSecurePayHelper", "plugin not available: " + e);
			Toast.makeText(mContext, "无法安装支付宝安全支付服务", Toast.LENGTH_SHORT).show();
			return;
		}
		// Files in the cache directory are private to the app, so the APK is made readable by all
		// so the installer can open it through the file URI.
		apk.setReadable(true, false);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets the installer start in its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}
}
