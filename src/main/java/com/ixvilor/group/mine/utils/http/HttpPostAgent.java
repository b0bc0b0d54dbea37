/*
 * Sends an optional byte body by HTTP POST and returns the whole response body as a byte array. It
 * returns null when the URL is null or empty, and when an exception or OutOfMemoryError is thrown
 * before result is assigned. Streams are closed on the normal path, and the finally block closes
 * any stream an error left open.
 */
package com.ixvilor.group.mine.utils.http;

import com.ixvilor.group.IxvilorApp;
import com.ixvilor.group.mine.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpPostAgent {

	public static byte[] get(String url, byte[] content) {
		byte[] result = null;
		if (url == null || url.length() == 0)
			return result;
		URL urlLink = null;
		HttpURLConnection httpURLConnection = null;
		InputStream inputStream = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		DataOutputStream dataOutputStream = null;
		try {
			urlLink = new URL(url);
			httpURLConnection = (HttpURLConnection) urlLink.openConnection();
			// Both timeouts are 100 seconds (100 * 1000 ms).
			httpURLConnection.setConnectTimeout(100 * 1000);
			httpURLConnection.setReadTimeout(100 * 1000);
			httpURLConnection.setUseCaches(false);
			httpURLConnection.setDoOutput(true);
			httpURLConnection.setDoInput(true);
			httpURLConnection.setRequestMethod("POST");

			// With null content no body is written, and getInputStream alone sends the request.
			if (null != content) {
				dataOutputStream = new DataOutputStream(
						httpURLConnection.getOutputStream());
				dataOutputStream.write(content, 0, content.length);
				dataOutputStream.flush();
				dataOutputStream.close();
				// Nulling the stream after closing it keeps the finally block from closing it a
				// second time.
				dataOutputStream = null;
			}

			inputStream = httpURLConnection.getInputStream();
			byteArrayOutputStream = new ByteArrayOutputStream();

			int CHUNK_SIZE = 1024 * 32;
			int readLength = 0;
			byte[] bytes = new byte[CHUNK_SIZE];
			// Reading also stops when IxvilorApp.app.threadForever turns false; the bytes read so
			// far are then returned.
			while (IxvilorApp.app.threadForever && (readLength = inputStream.read(bytes)) >= 0) {
				byteArrayOutputStream.write(bytes, 0, readLength);
			}

			// result is set only after reading ends, so a failure before this point leaves it
			// null.
			result = byteArrayOutputStream.toByteArray();
			byteArrayOutputStream.close();
			byteArrayOutputStream = null;
			inputStream.close();
			inputStream = null;
		} catch (OutOfMemoryError oomex) {
			Logger.d("HttpPostAgent OutOfMemoryError : " + oomex.getMessage());
		} catch (final Exception ex) {
			if (null != httpURLConnection) {
				httpURLConnection.disconnect();
			}
		} finally {
			if (null != dataOutputStream) {
				try {
					dataOutputStream.close();
				} catch (Exception ex) {
				}
			}

			if (null != inputStream) {
				try {
					inputStream.close();
				} catch (Exception ex) {
				}
			}

			if (null != byteArrayOutputStream) {
				try {
					byteArrayOutputStream.close();
				} catch (Exception ex) {
				}
			}
		}
		return result;
	}
}
