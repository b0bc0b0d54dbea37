/*
 * Extracts the result={...} part of a payment result string and verifies its RSA signature against
 * the configured public key. The signed content is everything in result before &sign_type=, and
 * the signature is the quoted value after &sign=.
 */
package com.ixvilor.group.other.alipay;

/**
 * 检查安全支付返回串的签名。返回串形如
 * resultStatus={9000};memo={...};result={partner="..."&...&success="true"&sign_type="RSA"&sign="..."}
 */
public class ResultChecker {

	/** 没有可验证的内容（result 为空或没有签名） */
	public static final int RESULT_INVALID_PARAM = 0;
	/** 验签失败 */
	public static final int RESULT_CHECK_SIGN_FAILED = 1;
	/** 验签成功 */
	public static final int RESULT_CHECK_SIGN_SUCCEED = 2;

	private String content;

	public ResultChecker(String content) {
		this.content = content;
	}

	public int checkSign() {
		String result = getValue(content, "result");
		// A missing or empty result, or one without either marker, is reported as invalid rather
		// than as a failed check.
		if (result == null || result.length() == 0) {
			return RESULT_INVALID_PARAM;
		}
		int signTypeIndex = result.indexOf("&sign_type=");
		int signIndex = result.indexOf("&sign=");
		if (signTypeIndex < 0 || signIndex < 0) {
			return RESULT_INVALID_PARAM;
		}
		// Example: for result={a=1&sign_type="RSA"&sign="xyz"}, the signed content is a=1 and
		// trimQuotes yields the signature xyz.
		String signContent = result.substring(0, signTypeIndex);
		String sign = trimQuotes(result.substring(signIndex + "&sign=".length()));
		if (Rsa.doCheck(signContent, sign, PartnerConfig.RSA_ALIPAY_PUBLIC)) {
			return RESULT_CHECK_SIGN_SUCCEED;
		}
		return RESULT_CHECK_SIGN_FAILED;
	}

	/**
	 * 取 key={value} 中的 value
	 */
	private static String getValue(String content, String key) {
		if (content == null) {
			return null;
		}
		String prefix = key + "={";
		int start = content.indexOf(prefix);
		if (start < 0) {
			return null;
		}
		start += prefix.length();
		// The value runs to the last closing brace in the whole string, so braces inside it are
		// kept.
		int end = content.lastIndexOf("}");
		if (end < start) {
			return null;
		}
		return content.substring(start, end);
	}

	private static String trimQuotes(String s) {
		// Cuts at the next & in case more fields follow the signature, then removes one leading
		// and one trailing quote.
		int end = s.indexOf('&');
		if (end >= 0) {
			s = s.substring(0, end);
		}
		if (s.startsWith("\"")) {
			s = s.substring(1);
		}
		if (s.endsWith("\"")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}
}
