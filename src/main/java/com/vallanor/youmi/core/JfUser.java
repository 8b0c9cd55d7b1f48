/*
 * Holds a mobile number and a name in static fields that the whole process shares. isExist returns
 * false and shows a short toast when either field is empty, and clear resets both to empty
 * strings.
 */
package com.vallanor.youmi.core;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public class JfUser {

	private static String mobile = "";
	private static String name = "";

	public static String getMobile() {
		return mobile;
	}

	public static void setMobile(String mobile) {
		JfUser.mobile = mobile;
	}

	public static String getName() {
		return name;
	}

	public static void setName(String name) {
		JfUser.name = name;
	}

	public static boolean isExist(Context context) {
		boolean flag = true;

		if(TextUtils.isEmpty(mobile) || TextUtils.isEmpty(name) ) {
			flag = false;
			// The toast is shown as a side effect of the check, so every failed isExist call shows
			// it again.
			Toast.makeText(context, "信息不完整", Toast.LENGTH_SHORT).show();
		}
		return flag;
	}
	
	public static void clear(){
		mobile = "";
		name = "";
	}
	
}
