/*
 * Performs blocking HTTP GET and POST calls and feeds GET replies into SAX parsers. The
 * Message-based get downloads with the plain get, parses into t, stores the reply in the XML cache
 * when asked, and then reports to a listener, all on the caller's thread. One static listener is
 * shared by every caller that passes none.
 */
package com.ixvilor.group.mine.utils.http;

import android.os.Message;
import android.util.Xml;

import com.ixvilor.group.mine.parser.XML2Obj;
import com.ixvilor.group.mine.utils.InfoLoader;
import com.ixvilor.group.mine.utils.Logger;

import org.xml.sax.SAXException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * GET 请求、解析与缓存。连接走 HttpURLConnection，系统的 http.proxyHost 设置对它生效
 */
public class HttpAgent {

	private static final int TIME_OUT = 30 * 1000;

	/**
	 * Static, so setLisener or removeListener affects every later request that passes no listener
	 * of its own.
	 */
	private static RequestListener mListener;

	/**
	 * 请求结果的回调，msg 即发起请求时给出的 Message，obj 为解析好的对象
	 */
	public interface RequestListener {
		public void doSucceed(Message msg);

		public void doFailed(Message msg);
	}

	public static void setLisener(RequestListener listener) {
		mListener = listener;
	}

	public static RequestListener getListener() {
		return mListener;
	}

	public static void removeListener() {
		mListener = null;
	}

	/**
	 * 同步 GET，返回整个应答；失败返回 null。needCache 只对带 Message 的 get 起作用
	 */
	public static byte[] get(String url, boolean needCache) {
		if (url == null || url.length() == 0) {
			return null;
		}
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIME_OUT);
			conn.setReadTimeout(TIME_OUT);
			conn.setRequestMethod("GET");
			conn.setUseCaches(false);
			// Any status other than 200 yields null, the same as a network error.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Logger.d("HttpAgent", "GET " + url + " -> " + conn.getResponseCode());
				return null;
			}
			in = conn.getInputStream();
			return readAll(in);
		} catch (Exception e) {
			Logger.d("HttpAgent", "GET " + url + " failed: " + e);
			return null;
		} catch (OutOfMemoryError e) {
			Logger.d("HttpAgent OutOfMemoryError : " + e.getMessage());
			return null;
		} finally {
			// The stream and the connection are closed on every path, including the early returns.
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * GET 后解析进 t，msg.obj = t。成功时若 needCache 且 msg.arg2 不为 0，按 arg2 把应答存入 XML 缓存，
	 * 然后回调 doSucceed；下载或解析失败回调 doFailed。l 为空时用 setLisener 注册的监听
	 */
	@SuppressWarnings("rawtypes")
	public static void get(String url, boolean needCache, Message msg, XML2Obj t, RequestListener l) {
		// Resolved once here, so listener changes during the download do not affect this request.
		RequestListener listener = (l != null) ? l : mListener;
		byte[] buffer = get(url, needCache);
		boolean ok = false;
		if (buffer != null) {
			try {
				parse(new String(buffer, "UTF-8"), t);
				ok = true;
			} catch (SAXException e) {
				Logger.d("HttpAgent", "parse " + url + " failed: " + e);
			} catch (UnsupportedEncodingException e) {
			} catch (Exception e) {
				Logger.d("HttpAgent", "parse " + url + " failed: " + e);
			}
		}
		// t is attached even on failure, so doFailed may see a partly filled parser.
		msg.obj = t;
		if (ok) {
			// Only replies that parsed are cached, so a broken reply never reaches the cache; an
			// arg2 of 0 turns caching off.
			if (needCache && msg.arg2 != 0) {
				InfoLoader.saveIndexXmlToFile(url, buffer, msg.arg2);
			}
			if (listener != null) {
				listener.doSucceed(msg);
			}
		} else {
			if (listener != null) {
				listener.doFailed(msg);
			}
		}
	}

	/**
	 * 用 SAX 把 xml 解析进 t
	 */
	@SuppressWarnings("rawtypes")
	public static void parse(String xml, XML2Obj t) throws SAXException {
		Xml.parse(xml, t);
	}

	/**
	 * 表单方式 POST（UTF-8），返回应答文本；失败返回 null
	 */
	public static String postData(String url, Map<String, String> params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			// A null map sends an empty body, and a null value sends just "key=". For example, a
			// value of "x y" for key a becomes a=x+y.
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					if (body.length() > 0) {
						body.append('&');
					}
					body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
					if (entry.getValue() != null) {
						body.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
					}
				}
			}
			byte[] data = body.toString().getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIME_OUT);
			conn.setReadTimeout(TIME_OUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.flush();
			out.close();
			// Status 400 and above reads the error stream, so an error body is returned as text
			// rather than null.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in == null) {
				return null;
			}
			byte[] answer = readAll(in);
			in.close();
			return new String(answer, "UTF-8");
		} catch (Exception e) {
			Logger.d("HttpAgent", "POST " + url + " failed: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		// Reads to the end of the stream in 4 KiB chunks and keeps the whole body in memory.
		ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) != -1) {
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}
}
