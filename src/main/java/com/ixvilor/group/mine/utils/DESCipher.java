/*
 * Wraps JCE DES in CBC mode with PKCS5 padding behind a lazily created singleton. The string-keyed
 * overloads turn the key string's bytes into a SecretKey through the shared keyFactory, attach the
 * fixed class IV and delegate to the SecretKey overloads, which build a fresh Cipher on each call.
 * Instance() must run first, because it is what fills keyFactory. Nothing is thrown to callers:
 * the SecretKey overloads return null on failure, and the string overloads return an empty array
 * when key setup fails.
 */
package com.ixvilor.group.mine.utils;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * DES加密解密工具类
 * 
 */
public class DESCipher {

	private static DESCipher instance = null;

	/**
	 * Assigned only inside Instance(), so it stays null until Instance() has run once.
	 */
	private static SecretKeyFactory keyFactory = null;

	private static final String Algorithm = "DES/CBC/PKCS5Padding"; // 加密算法

	/**
	 * Shared 8-byte IV for both string overloads; DES CBC needs an IV of exactly one 8-byte block,
	 * and decryption must use the same IV that encryption used.
	 */
	private static final byte[] iv1 = { 0x12, 0x34, 0x56, 0x78, (byte) 0x90,
			(byte) 0xAB, (byte) 0xCD, (byte) 0xEF };// DES 向量

	/**
	 * Synchronized so that concurrent first calls create one instance and one factory.
	 */
	public static synchronized DESCipher Instance() {
		if (instance == null) {
			instance = new DESCipher();
			try {
				// 实例化DES密钥规则
				keyFactory = SecretKeyFactory.getInstance("DES");
			} catch (Exception e) {

			}
		}
		return instance;
	}

	public byte[] encryptToDES(SecretKey key, String info, IvParameterSpec iv) {
		byte[] cipherByte = null;
		try {

			// 得到加密对像 Cipher
			Cipher cipher = Cipher.getInstance(Algorithm);
			// 设置工作模式为加密模式，给出密钥和向量
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			// getBytes() uses the platform default charset, so decrypted bytes must be decoded
			// with that same charset.
			cipherByte = cipher.doFinal(info.getBytes());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return cipherByte;
	}

	public byte[] encryptToDES(String key, String info) {
		// DESKeySpec reads only the first 8 bytes of the key string's bytes; a key shorter than 8
		// bytes throws InvalidKeyException and ends in the empty-array return.
		try {
			// 指定密钥规则
			DESKeySpec dks = new DESKeySpec(key.getBytes());
			// 生成密钥
			SecretKey securekey = keyFactory.generateSecret(dks);

			// 指定向量，用于 Cipher 初始化
			IvParameterSpec iv = new IvParameterSpec(iv1);
			return encryptToDES(securekey, info, iv);
		} catch (Exception e) {
			return new byte[0];
		}
	}

	public byte[] decryptByDES(SecretKey key, byte[] info, IvParameterSpec iv) {
		byte[] cipherByte = null;
		try {
			// 得到加密对像 Cipher
			Cipher cipher = Cipher.getInstance(Algorithm);
			// A null info skips decryption and returns null.
			if (cipher != null && info != null) {
				// 设置工作模式为解密模式，给出密钥和向量
				cipher.init(Cipher.DECRYPT_MODE, key, iv);
				// A wrong key or IV, or damaged input, usually fails the padding check here; the
				// exception is printed and null is returned.
				cipherByte = cipher.doFinal(info);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cipherByte;
	}

	public byte[] decryptByDES(String key, byte[] info) {
		try {
			// 实例化DES密钥
			DESKeySpec dks = new DESKeySpec(key.getBytes());

			// 生成密钥
			SecretKey securekey = keyFactory.generateSecret(dks);

			// 指定向量，用于 Cipher 初始化
			IvParameterSpec iv = new IvParameterSpec(iv1);
			return decryptByDES(securekey, info, iv);
		} catch (Exception e) {
			return new byte[0];
		}
	}
}
