/*
 * Background thread that sends the shake strength to the server, parses the reply and posts one
 * message to the handler. A missing reply, or any exception during the request or the parse,
 * leaves obj null.
 */
package com.ixvilor.group.mine.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import com.ixvilor.group.IxvilorApp;
import com.ixvilor.group.mine.parser.XML2ShakeMobile;
import com.ixvilor.group.mine.utils.Logger;

/**
 * 摇一摇请求：把摇动力度发给服务器，解析结果后以 what=19 发给 handler（失败时 obj 为 null）
 */
public class ShakeThread extends Thread {

	public static final int MSG_SHAKE = 19;

	private Handler handler;
	private float strength;

	public ShakeThread(Handler handler, float strength) {
		this.handler = handler;
		this.strength = strength;
	}

	@Override
	public void run() {
		XML2ShakeMobile xml2ShakeMobile = null;
		try {
			// The strength goes out as its decimal text; for example 2.5f becomes "2.5".
			byte[] data = IxvilorApp.app.netAgent.shakeMobile(String.valueOf(strength));
			if (data != null) {
				XML2ShakeMobile t = new XML2ShakeMobile();
				Xml.parse(new String(data, "UTF-8"), t);
				xml2ShakeMobile = t;
			}
		} catch (Exception e) {
			Logger.d("ShakeThread", e);
		}
		Message msg = handler.obtainMessage();
		msg.what = MSG_SHAKE;
		msg.obj = xml2ShakeMobile;
		handler.sendMessage(msg);
	}
}
