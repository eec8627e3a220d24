/*
 * Both directions derive the same 16-byte AES key as the MD5 of the key string, so any key string
 * gives a valid 128-bit key; encrypt writes each cipher byte as two lowercase hex digits and
 * decrypt reverses that.
 */
package com.brilarix.jahl.utils;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密/解密：AES（密钥取传入字符串的 MD5），密文为十六进制文本。
 * App 与服务器用同一个类，同一个密钥字符串即可互相解开。
 */
public class Crypto {

	private static SecretKeySpec key(String key) throws Exception {
		return new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8")), "AES");
	}

	public static String encrypt(String key, String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key(key));
		byte[] out = cipher.doFinal(text.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : out) {
			// Masking with 0xff keeps negative bytes positive, e.g. byte -1 becomes "ff".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	public static String decrypt(String key, String hex) throws Exception {
		// An odd-length input ignores its last character; a non-hex pair throws
		// NumberFormatException.
		byte[] in = new byte[hex.length() / 2];
		for (int i = 0; i < in.length; i++) {
			in[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key(key));
		return new String(cipher.doFinal(in), "UTF-8");
	}
}
