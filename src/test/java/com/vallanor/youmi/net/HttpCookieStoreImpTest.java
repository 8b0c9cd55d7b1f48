/*
 * Follows a real login against the stub backend. After login, the cookie table holds one
 * JSESSIONID and an authenticated call returns this user. After clearCookie, the table is empty
 * and the same call throws AuthenticateException, showing the session exists only in that table.
 */
package com.vallanor.youmi.net;

import static org.junit.Assert.assertEquals;

import com.vallanor.youmi.AppTestCase;
import com.vallanor.youmi.app.App;
import com.vallanor.youmi.database.DatabaseConnection;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;
import org.junit.Test;

public class HttpCookieStoreImpTest extends AppTestCase {

	@Test
	public void loginSessionLivesInTheCookieTableUntilCleared() throws Exception {
		String phone = registerAndLogin("secret1", "张三");
		HttpConnection connection = HttpContext.getConnection();
		connection.login(phone, "secret1");
		// The cookie is read through a new DatabaseConnection, which shows it was written to the
		// table rather than kept by the HTTP connection.
		List<Cookie> cookies = new DatabaseConnection(App.getInstance()).getCookies();
		assertEquals(1, cookies.size());
		assertEquals("JSESSIONID", cookies.get(0).getName());
		assertEquals(phone, new JSONObject(connection.getUserInfo()).getString("phoneNumber"));

		connection.clearCookie();
		assertEquals(0, new DatabaseConnection(App.getInstance()).getCookies().size());
		// The empty catch is the passing case. Any other outcome ends in the AssertionError or in
		// a different exception.
		try {
			connection.getUserInfo();
			throw new AssertionError("still logged in");
		} catch (AuthenticateException expected) {
		}
	}
}
