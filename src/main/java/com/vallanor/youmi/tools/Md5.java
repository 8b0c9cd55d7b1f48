/*
 * Hashes the UTF-8 bytes of a string with MD5 and writes the 16-byte digest as 32 uppercase hex
 * digits.
 */
package com.vallanor.youmi.tools;

import java.security.MessageDigest;

public class Md5 {

	/**
	 * 大写十六进制的MD5
	 */
	public static String getCapMD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("utf-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff gives a value from 0 to 255, so byte -1 prints as FF, and %02X pads
				// single digits, so 10 becomes 0A.
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure gives null, including a null str.
			return null;
		}
	}
}
