/*
 * A wrapper over java.util.Base64 that returns null for null input and, when decoding, returns
 * null for malformed input instead of throwing.
 */
package com.ixvilor.group.other.alipay;

/**
 * 标准 Base64 编解码（不换行）
 */
public final class Base64 {

	private Base64() {
	}

	public static String encode(byte[] data) {
		if (data == null) {
			return null;
		}
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * 解码，忽略空白；内容不是 Base64 时返回 null
	 */
	public static byte[] decode(String text) {
		if (text == null) {
			return null;
		}
		try {
			// The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
			// unlike the basic decoder.
			return java.util.Base64.getMimeDecoder().decode(text.trim());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
