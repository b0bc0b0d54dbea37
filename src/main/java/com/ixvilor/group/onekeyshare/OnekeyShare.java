/*
 * Collects share text and an optional image path. show then sends the same parameters to every
 * platform the share service lists, with this object as each platform's result listener. Each
 * platform's success, failure or cancel is posted as a notification using the icon and title from
 * setNotification, with one notification id per platform name. Call the setters before show. show
 * saves the context that later callbacks post with, and unless silent is set it shows a "sharing"
 * toast when sharing starts.
 */
package com.ixvilor.group.onekeyshare;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

/**
 * 一键分享：把文字和图片交给分享服务提供的各个平台，每个平台的结果显示在通知栏
 * （图标和标题由 setNotification 设定）。静默方式下不在界面上提示“分享中”
 */
public class OnekeyShare implements PlatformActionListener {

	private static final String CHANNEL_ID = "onekeyshare";
	private static final int NOTIFICATION_BASE_ID = 0x5300;

	/**
	 * Parameters shared by every platform. Each platform gets its own ShareParams built from this
	 * map.
	 */
	private final HashMap<String, Object> shareParamsMap = new HashMap<String, Object>();
	private int notifyIcon;
	private String notifyTitle;
	private boolean silent;
	private Context context;

	public void setNotification(int icon, String title) {
		notifyIcon = icon;
		notifyTitle = title;
	}

	public void setText(String text) {
		shareParamsMap.put("text", text);
	}

	/** 本地图片路径 */
	public void setImagePath(String imagePath) {
		// A null or empty path is ignored, so any path set earlier stays in the map.
		if (imagePath != null && imagePath.length() > 0) {
			shareParamsMap.put("imagePath", imagePath);
		}
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public void show(Context context) {
		// The application context is kept when there is one, so later callbacks do not depend on
		// the calling screen.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		ShareSDK.initSDK(context);
		Platform[] platforms = ShareSDK.getPlatformList(context);
		// If no platform is available, a single failure notification is posted under the base id.
		if (platforms == null || platforms.length == 0) {
			showNotification(NOTIFICATION_BASE_ID, "分享失败");
			return;
		}
		if (!silent) {
			Toast.makeText(context, "分享中...", Toast.LENGTH_SHORT).show();
		}
		for (Platform platform : platforms) {
			Platform.ShareParams sp = new Platform.ShareParams(shareParamsMap);
			platform.setPlatformActionListener(this);
			platform.share(sp);
		}
	}

	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		showNotification(notificationId(platform), platform.getName() + " 分享成功");
	}

	public void onError(Platform platform, int action, Throwable t) {
		showNotification(notificationId(platform), platform.getName() + " 分享失败");
	}

	public void onCancel(Platform platform, int action) {
		showNotification(notificationId(platform), platform.getName() + " 分享已取消");
	}

	private int notificationId(Platform platform) {
		// Adds the low 8 bits of the name's hash to the base, so ids fall between base and base +
		// 255. A later result for the same platform replaces its earlier notification.
		return NOTIFICATION_BASE_ID + (platform.getName().hashCode() & 0xff);
	}

	private void showNotification(int id, String text) {
		// A callback that arrives before show has set the context posts nothing.
		if (context == null) {
			return;
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null) {
			return;
		}
		Notification.Builder builder;
		// From API 26 a notification needs a channel. It is created with low importance on first
		// use and reused after that.
		if (Build.VERSION.SDK_INT >= 26) {
			if (nm.getNotificationChannel(CHANNEL_ID) == null) {
				nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "分享",
						NotificationManager.IMPORTANCE_LOW));
			}
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// setAutoCancel removes the notification when the user taps it.
		builder.setSmallIcon(notifyIcon).setContentTitle(notifyTitle).setContentText(text).setTicker(text)
				.setAutoCancel(true);
		nm.notify(id, builder.build());
	}
}
