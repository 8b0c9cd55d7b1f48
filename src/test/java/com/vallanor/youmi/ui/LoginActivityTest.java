/*
 * Checks the login screen against accounts made on the backend. A too-short password is refused
 * locally, a wrong one gets the backend's error toast, and the right one finishes the screen and
 * marks the user logged in. A second account is then registered straight through HttpConnection,
 * and its login shows that the user's name is taken from the backend's reply.
 */
package com.vallanor.youmi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.p2p.jingdai.youmi.R;
import com.vallanor.youmi.AppTestCase;
import com.vallanor.youmi.core.User;
import com.vallanor.youmi.net.HttpConnection;
import com.vallanor.youmi.net.HttpContext;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestCase {

	@Test
	public void logsInWithANumberRegisteredThroughRegistActivitysCalls() throws Exception {
		String phone = registerAndLogin("secret1", "李四");
		User.getInstance().logoffed();

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.id_et_username, phone);
		type(login, R.id.id_et_password, "short");
		click(login, R.id.id_btn_login);
		// The toast is read without waiting, as the length check comes before any request.
		assertEquals(login.getString(R.string.str_passwordtooshort), ShadowToast.getTextOfLatestToast());

		type(login, R.id.id_et_password, "secret2");
		click(login, R.id.id_btn_login);
		// The wrong-password toast comes from the backend, so it is awaited.
		waitUntil(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));

		type(login, R.id.id_et_password, "secret1");
		click(login, R.id.id_btn_login);
		waitUntil(login::isFinishing);
		assertTrue(User.getInstance().isLogin());
		assertEquals(phone, User.getInstance().getPhoneNumber());

		// a second account that registered elsewhere: only the server knows its name
		String other = newPhone();
		HttpConnection connection = HttpContext.getConnection();
		// The captcha is requested first so the backend has a code to hand out for the regist
		// call.
		connection.getCaptcha(other);
		connection.regist(other, server.captchaOf(other), "secret3", "王五");
		User.getInstance().logoffed();
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(again, R.id.id_et_username, other);
		type(again, R.id.id_et_password, "secret3");
		click(again, R.id.id_btn_login);
		waitUntil(again::isFinishing);
		assertEquals("王五", User.getInstance().getName());
	}
}
