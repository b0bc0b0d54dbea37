/*
 * Signs and verifies text with SHA1withRSA. Keys and signatures are Base64 strings decoded by this
 * package's Base64 class, and content is signed as its UTF-8 bytes. Each method turns any error,
 * including a bad key or undecodable Base64, into null or false plus a debug log line, so callers
 * cannot tell a bad key from a bad signature.
 */
package com.ixvilor.group.other.alipay;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * RSA 签名与验签（SHA1withRSA，密钥为 Base64 编码的 PKCS8 私钥 / X509 公钥）
 */
public class Rsa {

	private static final String ALGORITHM = "RSA";
	private static final String SIGN_ALGORITHMS = "SHA1WithRSA";
	private static final String CHARSET = "UTF-8";

	/**
	 * 用私钥签名，返回 Base64 签名；密钥无效时返回 null
	 */
	public static String sign(String content, String privateKey) {
		try {
			byte[] keyBytes = Base64.decode(privateKey);
			if (keyBytes == null) {
				return null;
			}
			// After decoding, the private key must be PKCS#8 DER bytes; the public key in doCheck
			// must be X.509 SubjectPublicKeyInfo bytes.
			PrivateKey priKey = KeyFactory.getInstance(ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
			Signature signature = Signature.getInstance(SIGN_ALGORITHMS);
			signature.initSign(priKey);
			signature.update(content.getBytes(CHARSET));
			// The signature is Base64 encoded without line breaks, the form that doCheck accepts
			// as its sign argument.
			return Base64.encode(signature.sign());
		} catch (Exception e) {
			BaseHelper.log("Rsa", "sign failed: " + e);
			return null;
		}
	}

	/**
	 * 用公钥验证签名
	 */
	public static boolean doCheck(String content, String sign, String publicKey) {
		try {
			byte[] keyBytes = Base64.decode(publicKey);
			byte[] signBytes = Base64.decode(sign);
			if (keyBytes == null || signBytes == null) {
				return false;
			}
			PublicKey pubKey = KeyFactory.getInstance(ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature signature = Signature.getInstance(SIGN_ALGORITHMS);
			signature.initVerify(pubKey);
			signature.update(content.getBytes(CHARSET));
			// verify returns false for a signature that does not match. Improperly encoded
			// signature bytes may throw instead, and the catch turns that into false.
			return signature.verify(signBytes);
		} catch (Exception e) {
			BaseHelper.log("Rsa", "check failed: " + e);
			return false;
		}
	}
}
