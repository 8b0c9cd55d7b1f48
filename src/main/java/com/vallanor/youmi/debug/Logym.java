/*
 * Sends debug messages to the Android log at error priority, only while the shared static flag,
 * off by default, is set.
 */
package com.vallanor.youmi.debug;

import android.util.Log;

public class Logym {

	public static boolean isDebug = false;

	public Logym() {

	}

	public static void d(String tag, String msg) {
		if (isDebug) {
			Log.e(tag, msg);
		}
	}

	public static boolean isDebug() {
		return isDebug;
	}

	public static void setDebug(boolean isDebug) {
		Logym.isDebug = isDebug;
	}
}
