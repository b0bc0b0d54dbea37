/*
 * Sends one HTTP request to the Weibo open API through HttpURLConnection and returns the response
 * body decoded as UTF-8. openUrl builds the request from WeiboParameters. encodeUrl turns them
 * into a percent-encoded query string or form body, and multipartBody builds a multipart body with
 * the file's bytes read in. readAll drains both the file and the response streams. Any exception
 * is logged and becomes a null result, and the finally block disconnects the connection whenever
 * one was opened.
 */
package com.ixvilor.group.sinaweibo;

import com.ixvilor.group.mine.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 微博开放接口的 HTTP 请求。GET 参数放在查询串；POST 无文件时按表单发送，
 * 有文件（file 非空）时按 multipart 发送，文件作为 pic 部分，其余参数为文本部分
 */
public class HttpManager {

	/**
	 * Used both in the Content-Type header and in every part delimiter, so the two always agree.
	 */
	private static final String BOUNDARY = "----------7d4a6d158c9WeiboBoundary";
	private static final String FILE_PARAM = "pic";
	/**
	 * Applied to both connecting and reading, 30 000 ms each.
	 */
	private static final int TIME_OUT = 30 * 1000;

	/**
	 * 返回应答文本（出错时为接口返回的错误 JSON）；网络失败返回 null
	 */
	public static String openUrl(String url, String method, WeiboParameters params, String file) {
		HttpURLConnection conn = null;
		try {
			if ("GET".equalsIgnoreCase(method)) {
				String query = encodeUrl(params);
				if (query.length() > 0) {
					// Adds & when the URL already has a query, so /path?a=1 plus b=2 becomes
					// /path?a=1&b=2. With no parameters the URL is left as it is.
					url = url + (url.indexOf('?') >= 0 ? "&" : "?") + query;
				}
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(TIME_OUT);
				conn.setReadTimeout(TIME_OUT);
				conn.setRequestMethod("GET");
			} else {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(TIME_OUT);
				conn.setReadTimeout(TIME_OUT);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				byte[] body;
				// A null or empty file name selects the URL-encoded form body instead of
				// multipart.
				if (file != null && file.length() > 0) {
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
					body = multipartBody(params, file);
				} else {
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					body = encodeUrl(params).getBytes("UTF-8");
				}
				// The body is fully built in memory before the stream opens, so the whole request
				// is written in one call.
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.flush();
				out.close();
			}
			// Status 400 and above reads the error stream, so the API's error body is returned as
			// text rather than thrown. A null stream, meaning there is no body, gives null.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in == null) {
				return null;
			}
			String answer = new String(readAll(in), "UTF-8");
			in.close();
			return answer;
		} catch (Exception e) {
			Logger.d("HttpManager", url + " failed: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Joins key=value pairs with &, percent-encoding both in UTF-8, and writes a null value as an
	 * empty value. Null params, or no entries, give an empty string, which the GET branch uses to
	 * skip adding a query.
	 */
	private static String encodeUrl(WeiboParameters params) throws java.io.UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (params == null) {
			return "";
		}
		for (int i = 0; i < params.size(); i++) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			String value = params.getValue(i);
			sb.append(URLEncoder.encode(params.getKey(i), "UTF-8")).append('=')
					.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
		}
		return sb.toString();
	}

	private static byte[] multipartBody(WeiboParameters params, String file) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (params != null) {
			for (int i = 0; i < params.size(); i++) {
				String key = params.getKey(i);
				// A parameter named pic is left out because the file part is sent under that name.
				if (FILE_PARAM.equals(key)) {
					continue;
				}
				StringBuilder part = new StringBuilder();
				part.append("--").append(BOUNDARY).append("\r\n");
				part.append("Content-Disposition: form-data; name=\"").append(key).append("\"\r\n\r\n");
				// Each text part is the boundary line, a Content-Disposition header, a blank line,
				// the value and CRLF, and a null value is sent as empty.
				part.append(params.getValue(i) == null ? "" : params.getValue(i)).append("\r\n");
				out.write(part.toString().getBytes("UTF-8"));
			}
		}
		File f = new File(file);
		StringBuilder head = new StringBuilder();
		head.append("--").append(BOUNDARY).append("\r\n");
		head.append("Content-Disposition: form-data; name=\"").append(FILE_PARAM).append("\"; filename=\"")
				.append(f.getName()).append("\"\r\n");
		head.append("Content-Type: image/png\r\n\r\n");
		out.write(head.toString().getBytes("UTF-8"));
		FileInputStream in = new FileInputStream(f);
		out.write(readAll(in));
		in.close();
		// The closing delimiter follows the file bytes after a CRLF and carries the trailing --
		// that ends the body.
		out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
		byte[] b = new byte[4096];
		int n;
		// Copies in 4096-byte chunks until read returns -1. The caller closes the stream.
		while ((n = in.read(b)) != -1) {
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}
}
