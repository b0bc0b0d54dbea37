/*
 * Subscribes to the application's location client and forwards each fix to a Handler as a copy of
 * a template Message. start registers this listener at most once and resets the counter.
 * onReceiveLocation counts callbacks under the object lock and unregisters itself when the count
 * reaches times, then converts the fix outside the lock and sends it. After stopGps, callbacks
 * still arriving are dropped by the listening check.
 */
package com.ixvilor.group.mine.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.ixvilor.group.IxvilorApp;
import com.ixvilor.group.mine.domain.ApsLocation;

/**
 * 通过应用的定位客户端取位置：收到定位后以 what=125 发给 handler，obj 为 ApsLocation，定位失败时为 null。
 * 取够 times 次后自动停止监听；stopGps 随时停止
 */
public class ApsGetLocation implements BDLocationListener {

	public static final int MSG_LOCATION = 125;

	private Handler handler;
	private Message msg;
	private int times;
	private Context context;
	/**
	 * Callbacks counted since the last start; with times 3 the third callback is still delivered
	 * and then the listener is removed, and with times 0 or less the first callback stops
	 * listening.
	 */
	private int received = 0;
	private boolean listening = false;

	public ApsGetLocation(Handler handler, Message msg, int times, Context context) {
		this.handler = handler;
		this.msg = msg;
		this.times = times;
		this.context = context;
	}

	/**
	 * 开始定位
	 */
	public synchronized void start() {
		LocationClient client = IxvilorApp.app.mLocationClient;
		// Without a client the caller still gets one message, with a null location.
		if (client == null) {
			deliver(null);
			return;
		}
		received = 0;
		// The flag keeps a repeated start from registering this listener twice.
		if (!listening) {
			listening = true;
			client.registerLocationListener(this);
		}
		client.start();
	}

	/**
	 * 停止定位，不再回调
	 */
	public synchronized void stopGps() {
		if (listening) {
			listening = false;
			LocationClient client = IxvilorApp.app.mLocationClient;
			if (client != null) {
				client.unRegisterLocationListener(this);
			}
		}
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		synchronized (this) {
			if (!listening) {
				return;
			}
			received++;
			if (received >= times) {
				stopGps();
			}
		}
		ApsLocation apsLocation = null;
		if (isFix(location)) {
			apsLocation = new ApsLocation();
			apsLocation.setLatitude(location.getLatitude());
			apsLocation.setLongitude(location.getLongitude());
			apsLocation.setCityName(location.getCity());
			apsLocation.setAddress(location.getAddrStr());
		}
		deliver(apsLocation);
	}

	/** GPS 或网络定位才算定到了位置 */
	public static boolean isFix(BDLocation location) {
		return location != null
				&& (location.getLocType() == BDLocation.TypeGpsLocation || location.getLocType() == BDLocation.TypeNetWorkLocation);
	}

	private void deliver(ApsLocation apsLocation) {
		// Message.obtain copies the template, so the same msg can serve every callback.
		Message m = Message.obtain(msg);
		m.what = MSG_LOCATION;
		m.obj = apsLocation;
		handler.sendMessage(m);
	}
}
