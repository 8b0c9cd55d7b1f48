/*
 * Pins Util's input checks and its exception-to-toast mapping under Robolectric. The validation
 * cases fix the exact bounds: eleven digits, a leading 1 and a second digit from 3 to 9, with null
 * counted as invalid. exceptionDeal is checked through toastFor, which reads back whatever text
 * the shadow toast showed last.
 */
package com.vallanor.youmi.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vallanor.youmi.net.AuthenticateException;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void mobileNumbersAreElevenDigitsStartingWithOneThenThreeToNine() {
		assertTrue(Util.isValidMobiNumber("13912345678"));
		assertTrue(Util.isValidMobiNumber("19912345678"));
		assertFalse(Util.isValidMobiNumber("1391234567"));
		assertFalse(Util.isValidMobiNumber("139123456789"));
		assertFalse(Util.isValidMobiNumber("23912345678"));
		// The second digit 2 falls outside the accepted 3 to 9.
		assertFalse(Util.isValidMobiNumber("12912345678"));
		assertFalse(Util.isValidMobiNumber("1391234567a"));
		assertFalse(Util.isValidMobiNumber(null));
	}

	@Test
	public void numbersAreDigitsOnlyAndEmptyMeansNullOrNoCharacters() {
		assertTrue(Util.isNumber("0123"));
		assertFalse(Util.isNumber(""));
		assertFalse(Util.isNumber("12a"));
		// A minus sign is not a digit, so negative numbers are rejected.
		assertFalse(Util.isNumber("-1"));
		assertTrue(Util.isEmpty(null));
		assertTrue(Util.isEmpty(""));
		// A single space counts as not empty; no trimming takes place.
		assertFalse(Util.isEmpty(" "));
	}

	@Test
	public void exceptionDealToastsByExceptionKind() {
		assertEquals("登录已过期，请重新登录", toastFor(new AuthenticateException()));
		assertEquals("网络连接超时，请稍后重试", toastFor(new SocketTimeoutException()));
		// Both kinds of timeout share one message.
		assertEquals("网络连接超时，请稍后重试", toastFor(new ConnectTimeoutException()));
		assertEquals("网络连接失败，请检查网络", toastFor(new IOException()));
		assertEquals("服务器返回数据错误", toastFor(new JSONException("bad")));
		// An exception matching none of the kinds above gets the generic failure message.
		assertEquals("操作失败，请重试", toastFor(new IllegalStateException()));
	}

	private static String toastFor(Exception e) {
		// Passed true so a toast is expected; its text is taken as the result.
		Util.exceptionDeal(RuntimeEnvironment.getApplication(), e, true);
		return ShadowToast.getTextOfLatestToast();
	}
}
