/*
 * Converts bytes to Base64 text and back with one alphabet string: encode packs each 3-byte group
 * into 24 bits and emits four characters, and decode shifts in six bits per letter and writes a
 * byte whenever eight have collected.
 */
package com.brilarix.jahl.utils.alipay;

import java.io.ByteArrayOutputStream;

/**
 * 标准 Base64 编码/解码（RFC 4648 字母表，带 '=' 补齐）。
 */
public final class Base64 {

	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	public static String encode(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i += 3) {
			int b = (data[i] & 0xff) << 16;
			if (i + 1 < data.length) b |= (data[i + 1] & 0xff) << 8;
			if (i + 2 < data.length) b |= data[i + 2] & 0xff;
			sb.append(ALPHABET.charAt((b >> 18) & 63));
			sb.append(ALPHABET.charAt((b >> 12) & 63));
			// A short last group still gives four characters: two leftover bytes end in one '=',
			// one leftover byte in two.
			sb.append(i + 1 < data.length ? ALPHABET.charAt((b >> 6) & 63) : '=');
			sb.append(i + 2 < data.length ? ALPHABET.charAt(b & 63) : '=');
		}
		return sb.toString();
	}

	public static byte[] decode(String str) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int bits = 0, n = 0;
		for (int i = 0; i < str.length(); i++) {
			int v = ALPHABET.indexOf(str.charAt(i));
			if (v < 0) continue; // '=' 和空白
			bits = (bits << 6) | v;
			n += 6;
			// bits keeps growing and overflows on long input, but only the 8 bits just above n are
			// ever read, so the lost high bits never matter.
			if (n >= 8) {
				n -= 8;
				out.write((bits >> n) & 0xff);
			}
		}
		return out.toByteArray();
	}
}
