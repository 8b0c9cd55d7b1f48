/*
 * An Apache HttpClient cookie store that keeps no cookies in memory. Every call opens a
 * DatabaseConnection on the App instance, hands the work to it and closes it again. This is why a
 * session outlives a restart. The methods are synchronized, so only one call at a time works on
 * the cookie table through a given store.
 */
package com.vallanor.youmi.net;

import com.vallanor.youmi.app.App;
import com.vallanor.youmi.database.DatabaseConnection;

import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

/**
 * Cookie存储，保存在数据库的cookie表中，程序重启后会话仍然有效
 */
public class HttpCookieStoreImp implements CookieStore {

	@Override
	public synchronized void addCookie(Cookie cookie) {
		DatabaseConnection connection = new DatabaseConnection(App.getInstance());
		connection.saveCookie(cookie);
		connection.close();
	}

	@Override
	public synchronized List<Cookie> getCookies() {
		DatabaseConnection connection = new DatabaseConnection(App.getInstance());
		// The list is read from the table on every call, so it includes cookies saved by any
		// earlier store or connection.
		List<Cookie> cookies = connection.getCookies();
		connection.close();
		return cookies;
	}

	@Override
	public synchronized boolean clearExpired(Date date) {
		DatabaseConnection connection = new DatabaseConnection(App.getInstance());
		connection.clearExpired();
		connection.close();
		// Returns true whatever clearExpired removed.
		return true;
	}

	@Override
	public synchronized void clear() {
		DatabaseConnection connection = new DatabaseConnection(App.getInstance());
		connection.clear();
		connection.close();
	}
}
