/*
 * Base for the screen tests. Besides the per-test reset, it offers helpers that drive screens by
 * view id: typing text, clicking, and reading text back. waitUntil waits for background work by
 * repeatedly idling the main looper, and registerAndLogin creates a logged-in account with a phone
 * number no other test has used.
 */
package com.vallanor.youmi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;

import com.vallanor.youmi.app.App;
import com.vallanor.youmi.core.JfUser;
import com.vallanor.youmi.core.User;
import com.vallanor.youmi.net.HttpConnection;
import com.vallanor.youmi.net.HttpContext;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the screen tests: the stub backend runs in-process and the app's server address points
 * at it, as the Settings screen would set it. Each test gets a fresh App, so the app's singletons
 * that cache the old one are reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected static BackendServer server;
	private static int phoneSeq = 0;

	@Before
	public void startBackend() throws Exception {
		// The server is started once and kept in a static field, and nothing here stops it. Tests
		// share its state and rely on newPhone for accounts that don't collide.
		if (server == null) {
			server = BackendServer.start();
		}
		App.setServerIp(server.address());
		// _self is private, so it is cleared through reflection. Renaming that field makes every
		// test fail here with NoSuchFieldException.
		Field self = User.class.getDeclaredField("_self");
		self.setAccessible(true);
		self.set(null, null);
		JfUser.clear();
	}

	/** A phone number no other test has used. */
	protected static String newPhone() {
		// The number is 139 followed by eight digits: microseconds from nanoTime plus a counter,
		// taken modulo 10^8 and zero-padded. For example, 1234567890123 gives 13967890123, and 42
		// gives 13900000042. The counter keeps two calls in the same microsecond apart.
		return String.format("139%08d", (System.nanoTime() / 1000 + phoneSeq++) % 100000000L);
	}

	/** Runs the main looper until the condition holds, for at most 15 seconds. */
	protected static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			// Idling runs the tasks that background threads have posted to the main looper. The
			// condition is checked after each idle, and the 20 ms sleep gives those threads time
			// to post.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// fail throws AssertionError, so a condition that never holds ends the test here.
		fail("condition not met within 15 s");
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		// performClick returns false when the view has no OnClickListener. Without this check, a
		// test could pass without anything having happened.
		if (!view.performClick()) {
			fail("nothing handles a click on " + activity.getResources().getResourceEntryName(id));
		}
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Registers and logs in a new account through the app's own connection, as RegistActivity does. */
	protected static String registerAndLogin(String password, String name) throws Exception {
		String phone = newPhone();
		HttpConnection connection = HttpContext.getConnection();
		connection.getCaptcha(phone);
		// The captcha is read from the stub server rather than from a message. The reply must
		// contain a token, or getString throws JSONException.
		JSONObject reply = new JSONObject(connection.regist(phone, server.captchaOf(phone), password, name));
		User user = User.getInstance();
		user.setPhoneNumber(phone);
		user.setName(name);
		user.setToken(reply.getString("token"));
		user.logined();
		// The phone is returned so that a test can log in again with it.
		return phone;
	}
}
