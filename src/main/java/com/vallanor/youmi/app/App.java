/*
 * Application subclass that publishes its running instance through a static field, binds the
 * reminder service as the process starts, and keeps the server address in the app's private shared
 * preferences. The static helpers here, and User, reach the preferences through getInstance, so
 * they work only after onCreate has run.
 */
package com.vallanor.youmi.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.vallanor.youmi.commons.Constants;
import com.vallanor.youmi.tools.Util;
import com.vallanor.youmi.ui.service.RemindServiceConnection;

public class App extends Application {
	/**
	 * Set in onCreate and cleared in onTerminate; while it is null, setServerIp, getServerIp and
	 * User's constructor fail with a NullPointerException.
	 */
	private static App _instance = null;

	public static App getInstance() {
		return _instance;
	}

	@Override
	public void onCreate() {
		_instance = this;

		Intent intent = new Intent(Constants.S_SERVICE_IDENTIFIER);
		// Bound within this package by the action, so the intent stays valid where implicit service
		// intents are refused.
		intent.setPackage(getPackageName());
		// BIND_AUTO_CREATE starts the service if it is not already running. The connection object
		// is not kept, so nothing here can unbind it later.
		bindService(intent, new RemindServiceConnection(), Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onTerminate() {
		_instance = null;
	}

	/**
	 * Reads versionName from the package manager and falls back to "0.0" if the lookup throws
	 * NameNotFoundException.
	 */
	public String getVerCode() {
		String versionName = "0.0";
		try {
			versionName = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionName;
	}

	public static void setServerIp(String ip) {
		// An empty or null address is ignored, so the stored value stays as it was.
		if (!Util.isEmpty(ip)) {
			SharedPreferences prefrence = App.getInstance().getSharedPreferences(Constants.S_IDENTIFIER, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefrence.edit();
			editor.putString("serverIp", ip);
			editor.commit();
		}
	}

	public static String getServerIp() {
		SharedPreferences prefrence = App.getInstance().getSharedPreferences(Constants.S_IDENTIFIER, Context.MODE_PRIVATE);
		String ip = prefrence.getString("serverIp", null);
		if (ip == null) {
			// Host used when no address has ever been saved.
			ip = "server.example";
		}
		return ip;
	}
}
