/*
 * Static helpers for strings and errors. The checks are null-safe and use regular expressions, and
 * a toast maps an exception from the network or parsing layer to one fixed user message.
 */
package com.vallanor.youmi.tools;

import android.content.Context;
import android.widget.Toast;

import com.vallanor.youmi.net.AuthenticateException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.regex.Pattern;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

public class Util {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 11位大陆手机号码
	 */
	public static boolean isValidMobiNumber(String mobile) {
		// Needs exactly eleven digits, with 1 first and 3 to 9 second. 13800138000 passes, while
		// 12800138000 and any 10- or 12-digit number fail.
		return mobile != null && Pattern.matches("^1[3-9]\\d{9}$", mobile);
	}

	public static boolean isNumber(String str) {
		// An empty string fails because + needs at least one digit. null also fails.
		return str != null && Pattern.matches("^\\d+$", str);
	}

	/**
	 * 按异常种类提示用户
	 */
	public static void exceptionDeal(Context context, Exception e, boolean longToast) {
		String msg;
		if (e instanceof AuthenticateException) {
			msg = "登录已过期，请重新登录";
		} else if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException) {
			msg = "网络连接超时，请稍后重试";
		} else if (e instanceof IOException) {
			msg = "网络连接失败，请检查网络";
		} else if (e instanceof JSONException) {
			msg = "服务器返回数据错误";
		} else {
			msg = "操作失败，请重试";
		}
		Toast.makeText(context, msg, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}
}
