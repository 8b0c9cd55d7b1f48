/*
 * Holds shared constants: the preference file name and its keys, result codes for network replies,
 * integer message codes, notification names and a few size limits. App and User use S_IDENTIFIER
 * as the preference file name. User reads and writes the LOGIN_TOKEN, USER_PHONENUMBER and
 * USER_NAME keys, and App uses S_SERVICE_IDENTIFIER as the action when it binds the service.
 */
package com.vallanor.youmi.commons;

public class Constants {
	// shardPreferences keys
	public final static String S_IDENTIFIER = "com.p2p.jingdai";
	public final static String S_APP_NAME = "jingdai";
	public final static String USER_PWD = "user_pwd";
	public final static String USER_NAME = "user_name";
	public final static String USER_ID = "user_id";
	public final static String REM_USER_ID = "rem_user_id";
	public final static String REM_USER_PWD = "rem_user_pwd";
	public final static String LOGIN_TOKEN = "login_token";
	public final static String USER_PHONENUMBER = "user_phonenumber";
	public final static String IS_FIRST_LAUNCH = "is_first_launch";

	/* http 请求的返回code码 */
	public final static int NET_SUCCESS = 0;
	/**
	 * Network result codes: 0 means success and 1 means the user must log in again.
	 */
	public final static int NET_NEEDRELOGIN = 1;

	/**
	 * Integer message codes. Their values are compared directly, so a new code must not reuse a
	 * number unless it should be handled the same way.
	 */
	public final static int M_SUCCESS = 0;
	public final static int M_ERR = 1;
	public final static int M_EXCEPTION = 2;
	public final static int M_IMAGE_WILLLOADING = 3;
	public final static int M_IMAGE_DIDLOAD = 4;
	public final static int M_SUCCESS_1 = 3;
	public final static int M_IMAGE_POSTPROGRESS = 5;
	public final static int M_FILE_DOWNLOADING = 6;
	public final static int M_FILE_DOWNLOADED = 7;
	public final static int M_FILE_DOWNLOADFAILURE = 8;
	public static final int M_SENDING = 6;

	/** 正确登录 */
	public final static String M_LOGIN_SUCCESSED = "M_LOGIN_SUCCESSED";
	/** 用户手机改变 */
	public final static String M_NOTIFICATION_USERCHANGED = "M_NOTIFICATION_USERCHANGED";
	/** 提示用户需要注销 */
	public final static String M_NOTIFICATION_NEEDRELOGIN = "M_NOTIFICATION_NEEDRELOGIN";
	/**
	 * String notification names, set apart from the integer message codes above.
	 */
	public final static String M_APPICATION_WILLEXIST = "M_APPICATION_WILLEXIST";

	public final static int IMAGE_LOADER_POOL = 5;

	/**
	 * Fixed limits whose meaning is set by the code that reads them.
	 */
	public final static int CACHE_MAX_MSGCOUNT = 20;

	/**
	 * App.onCreate uses this as the intent action and limits the intent to its own package when
	 * binding the service.
	 */
	public final static String S_SERVICE_IDENTIFIER = "com.p2p.jingdai.service.RemindService";
}
