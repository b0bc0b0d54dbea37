/*
 * Uploads one local file by HTTP POST as a multipart/form-data body and returns the response
 * bytes. It returns null on an empty URL, or when an exception or OutOfMemoryError is thrown
 * before result is assigned. The caller's content bytes are written as-is, before the file part's
 * opening delimiter, so any form fields in them must already carry the same boundary framing. The
 * file part, named "file", follows, and then the closing delimiter. The response is read the same
 * way as in HttpPostAgent.
 */
package com.ixvilor.group.mine.utils.http;

import com.ixvilor.group.IxvilorApp;
import com.ixvilor.group.mine.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpPostFileAgent {

	/**
	 * The same boundary goes into the Content-Type header and into every delimiter line, so the
	 * two must match.
	 */
	public final static String boundary = "----------34530580FDLS";
	/**
	 * Multipart framing uses CRLF line endings.
	 */
	public final static String end = "\r\n";
	public final static String twoHyphens = "--";

	public static byte[] get(String url, byte[] content, String fileName) {
		byte[] result = null;
		if (url == null || url.length() == 0)
			return result;
		URL urlLink = null;
		HttpURLConnection httpURLConnection = null;
		InputStream inputStream = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		DataOutputStream dataOutputStream = null;
		FileInputStream fileInputStream = null;
		try {
			urlLink = new URL(url);
			httpURLConnection = (HttpURLConnection) urlLink.openConnection();
			// These are shorter than HttpPostAgent's timeouts: 10 s to connect and 20 s for each
			// read.
			httpURLConnection.setConnectTimeout(10 * 1000);
			httpURLConnection.setReadTimeout(20 * 1000);
			httpURLConnection.setUseCaches(false);
			httpURLConnection.setDoOutput(true);
			httpURLConnection.setDoInput(true);
			httpURLConnection.setUseCaches(false);
			httpURLConnection.setRequestMethod("POST");
			httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
			httpURLConnection.setRequestProperty("Charset", "UTF-8");
			httpURLConnection.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + boundary);

			// Unlike HttpPostAgent, the output stream is always opened, because the file part is
			// always written.
			dataOutputStream = new DataOutputStream(
					httpURLConnection.getOutputStream());
			if (null != content) {
				dataOutputStream.write(content, 0, content.length);
			}

			// 限定分隔符
			dataOutputStream.writeBytes(twoHyphens + boundary + end);

			// 文件部分的头信息
			dataOutputStream
					.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\""
							+ fileName.substring(fileName.lastIndexOf("/") + 1)
							+ "\""
							+ end);
			// This empty line ends the part headers. The filename sent in the header above is the
			// text after the last '/': "/sdcard/a/b.jpg" gives "b.jpg", and a name without '/' is
			// sent whole.
			dataOutputStream
					.writeBytes(end);
			File file = new File(fileName);
			// A missing or unreadable file throws here, and a null fileName throws earlier at
			// substring; both fall into the Exception handler and null is returned.
			fileInputStream = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int count = 0;
			while ((count = fileInputStream.read(buffer)) != -1) {
				dataOutputStream.write(buffer, 0, count);
			}
			fileInputStream.close();
			fileInputStream = null;
			
			// The CRLF ends the file data, and the boundary followed by two hyphens closes the
			// whole multipart body.
			dataOutputStream.writeBytes(end);
			dataOutputStream.writeBytes(twoHyphens + boundary + twoHyphens
					+ end);

			dataOutputStream.flush();
			dataOutputStream.close();
			dataOutputStream = null;

			inputStream = httpURLConnection.getInputStream();
			byteArrayOutputStream = new ByteArrayOutputStream();

			int CHUNK_SIZE = 1024 * 32;
			int readLength = 0;
			byte[] bytes = new byte[CHUNK_SIZE];
			// As in HttpPostAgent, reading stops early when IxvilorApp.app.threadForever turns
			// false.
			while (IxvilorApp.app.threadForever && (readLength = inputStream.read(bytes)) >= 0) {
				byteArrayOutputStream.write(bytes, 0, readLength);
			}

			result = byteArrayOutputStream.toByteArray();
			byteArrayOutputStream.close();
			byteArrayOutputStream = null;
			inputStream.close();
			inputStream = null;
		} catch (OutOfMemoryError oomex) {
			// The error is logged only when Logger.NeedLog is true, and the connection is not
			// disconnected on this path.
			Logger.d("HttpPostFileAgent OutOfMemoryError : " + oomex.getMessage());
		} catch (final Exception ex) {
			if (null != httpURLConnection) {
				httpURLConnection.disconnect();
			}
		} finally {
			// Each close has its own try, so one failing close does not skip the remaining ones,
			// including fileInputStream's if the upload stopped mid-file.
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

			if (null != fileInputStream) {
				try {
					fileInputStream.close();
				} catch (Exception ex) {
				}
			}
		}
		return result;
	}
}
