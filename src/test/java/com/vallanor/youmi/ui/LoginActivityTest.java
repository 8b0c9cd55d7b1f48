package com.vallanor.youmi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.p2p.jingdai.youmi.R;
import com.vallanor.youmi.AppTestCase;
import com.vallanor.youmi.core.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestCase {

	@Test
	public void logsInWithANumberRegisteredThroughRegistActivity() {
		String phone = newPhone();
		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
		type(regist, R.id.id_et_phonenumber, phone);
		click(regist, R.id.id_btn_getverity);
		String sent = regist.getString(R.string.str_getingveritycodesuccuss);
		waitUntil(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
		type(regist, R.id.id_et_veriticate, server.captchaOf(phone));
		type(regist, R.id.id_et_username, "李四");
		type(regist, R.id.id_et_password, "secret1");
		type(regist, R.id.id_et_comfirmPsw, "secret1");
		click(regist, R.id.id_btn_regist);
		waitUntil(regist::isFinishing);
		User.getInstance().logoffed();

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.id_et_username, phone);
		type(login, R.id.id_et_password, "short");
		click(login, R.id.id_btn_login);
		assertEquals(login.getString(R.string.str_passwordtooshort), ShadowToast.getTextOfLatestToast());

		type(login, R.id.id_et_password, "secret1");
		click(login, R.id.id_btn_login);
		waitUntil(login::isFinishing);
		assertTrue(User.getInstance().isLogin());
		assertEquals(phone, User.getInstance().getPhoneNumber());
	}
}
