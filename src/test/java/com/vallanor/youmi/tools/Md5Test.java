/*
 * Checks that Md5.getCapMD5 returns the well-known MD5 digests of "abc" and of the empty string as
 * upper-case hex.
 */
package com.vallanor.youmi.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Md5Test {

	@Test
	public void givesTheUpperCaseHexDigest() {
		assertEquals("900150983CD24FB0D6963F7D28E17F72", Md5.getCapMD5("abc"));
		assertEquals("D41D8CD98F00B204E9800998ECF8427E", Md5.getCapMD5(""));
	}
}
