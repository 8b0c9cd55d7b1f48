/*
 * Tests the remind and cookie tables of DatabaseConnection directly, without the HTTP layer, on
 * the App instance the base class sets up. Each test writes rows, reads them back, deletes them,
 * and asserts both the order of the rows and which fields survive storage.
 */
package com.vallanor.youmi.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vallanor.youmi.AppTestCase;
import com.vallanor.youmi.app.App;
import com.vallanor.youmi.models.LoanRemind;

import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;

public class DatabaseConnectionTest extends AppTestCase {

	@Test
	public void remindsAreStoredDeletedAndUnreadableRowsSkipped() {
		DatabaseConnection db = new DatabaseConnection(App.getInstance());
		db.addReminds(List.of(remind(7, "房贷", 1718413200000L), remind(8, "车贷", 0)));
		// A raw row with a remind value that is not JSON is inserted around the API. The count of
		// two below shows that getReminds skips rows it cannot parse instead of failing.
		db.getWritableDatabase().execSQL("insert into remind (remindID, remind) values (9, 'not json')");
		List<LoanRemind> stored = db.getReminds();
		assertEquals(2, stored.size());
		// Reminds come back in the order they were added, and the full millisecond value of
		// timeInterval is kept.
		assertEquals("房贷", stored.get(0).name);
		assertEquals(1718413200000L, stored.get(0).timeInterval);
		assertEquals(8, stored.get(1).id);

		// Deleting id 7 leaves 8 first, and deleteReminds then empties the table.
		db.deleteRemind(7);
		assertEquals(8, db.getReminds().get(0).id);
		db.deleteReminds();
		assertEquals(0, db.getReminds().size());
	}

	@Test
	public void cookiesKeepOnePerNameAndExpire() {
		DatabaseConnection db = new DatabaseConnection(App.getInstance());
		// Saving a second cookie named JSESSIONID replaces the first. Four saves therefore leave
		// three rows, and JSESSIONID holds the value new.
		db.saveCookie(cookie("JSESSIONID", "old", null));
		db.saveCookie(cookie("JSESSIONID", "new", null));
		Date tomorrow = new Date(System.currentTimeMillis() + 86400000L);
		db.saveCookie(cookie("remember", "yes", tomorrow));
		db.saveCookie(cookie("gone", "x", new Date(System.currentTimeMillis() - 1000)));

		// The cookie that expired a second ago is still returned. Only clearExpired removes it. A
		// null expiry stays null, and the path is stored.
		List<Cookie> cookies = db.getCookies();
		assertEquals(3, cookies.size());
		assertEquals("new", cookies.get(0).getValue());
		assertNull(cookies.get(0).getExpiryDate());
		assertEquals(tomorrow, cookies.get(1).getExpiryDate());
		assertEquals("/", cookies.get(1).getPath());

		db.clearExpired();
		cookies = db.getCookies();
		assertEquals(2, cookies.size());
		// After the cleanup, remember is second, behind JSESSIONID, in save order.
		assertEquals("remember", cookies.get(1).getName());
		db.clear();
		assertEquals(0, db.getCookies().size());
	}

	private static LoanRemind remind(long id, String name, long timeInterval) {
		LoanRemind remind = new LoanRemind();
		remind.id = id;
		remind.name = name;
		remind.timeInterval = timeInterval;
		return remind;
	}

	/**
	 * All test cookies share one domain and the root path, so only name, value and expiry differ.
	 */
	private static Cookie cookie(String name, String value, Date expiry) {
		BasicClientCookie cookie = new BasicClientCookie(name, value);
		cookie.setDomain("127.0.0.1");
		cookie.setPath("/");
		cookie.setExpiryDate(expiry);
		return cookie;
	}
}
