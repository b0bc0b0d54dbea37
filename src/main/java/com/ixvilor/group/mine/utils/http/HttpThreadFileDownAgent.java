/*
 * Thread that downloads one URL into a file and reports through a listener. run calls download and
 * then, if a listener is set, doHttpFinished once with the result code. download creates the
 * folder, asks the listener to clear it, streams the body into the file with progress callbacks,
 * and deletes the partial file when cancelled or failing.
 */
package com.ixvilor.group.mine.utils.http;

import com.ixvilor.group.mine.listener.HttpThreadFileDownAgentListener;
import com.ixvilor.group.mine.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载文件的线程：把 url 下载为 dir/fileName，进度和结果通过监听回调。
 * 回调参数的顺序与各实现方一致：doHttpProcess(总大小, 已下载, id, obj)，doHttpFinished(结果, id, obj)
 */
public class HttpThreadFileDownAgent extends Thread {

	private HttpThreadFileDownAgentListener listener;
	private int id;
	private Object obj;
	private String url;
	private String dir;
	private String fileName;

	public HttpThreadFileDownAgent(HttpThreadFileDownAgentListener listener, int id, Object obj, String url,
			String dir, String fileName) {
		this.listener = listener;
		this.id = id;
		this.obj = obj;
		this.url = url;
		this.dir = dir;
		this.fileName = fileName;
	}

	@Override
	public void run() {
		int result = download();
		if (listener != null) {
			listener.doHttpFinished(result, id, obj);
		}
	}

	private int download() {
		File dirFile = new File(dir);
		// A folder that is missing and cannot be created ends the download before any network
		// access.
		if (!dirFile.exists() && !dirFile.mkdirs()) {
			// 存储目录不可用
			return HttpThreadFileDownAgentListener.HTTP_RESULT_NOSDCARD;
		}
		if (listener != null) {
			listener.doDeleteAllOriginalFile(dirFile);
		}
		File file = new File(dirFile, fileName);
		HttpURLConnection conn = null;
		InputStream in = null;
		FileOutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(30 * 1000);
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return HttpThreadFileDownAgentListener.HTTP_RESULT_FAILED;
			}
			int totalSize = conn.getContentLength();
			in = conn.getInputStream();
			out = new FileOutputStream(file);
			byte[] b = new byte[8192];
			int n;
			int hasDownSize = 0;
			int lastPercent = -1;
			while ((n = in.read(b)) != -1) {
				// Interrupting the thread cancels between reads; a read already waiting returns
				// only on data or at the 30 second read timeout.
				if (isInterrupted()) {
					out.close();
					out = null;
					file.delete();
					return HttpThreadFileDownAgentListener.HTTP_RESULT_CANCEL;
				}
				out.write(b, 0, n);
				hasDownSize += n;
				// 进度每变化一个百分点回调一次
				int percent = totalSize > 0 ? (int) (hasDownSize * 100L / totalSize) : hasDownSize / 8192;
				if (percent != lastPercent && listener != null) {
					lastPercent = percent;
					listener.doHttpProcess(totalSize, hasDownSize, id, obj);
				}
			}
			out.flush();
			return HttpThreadFileDownAgentListener.HTTP_RESULT_SUCCESS;
		} catch (Exception e) {
			Logger.d("HttpThreadFileDownAgent", url + " failed: " + e);
			if (out != null) {
				try {
					out.close();
				} catch (Exception ex) {
				}
				out = null;
			}
			file.delete();
			return HttpThreadFileDownAgentListener.HTTP_RESULT_FAILED;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
