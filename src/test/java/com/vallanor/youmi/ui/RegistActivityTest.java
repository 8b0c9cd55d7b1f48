/*
 * Registers a new number on the registration screen. Requesting a code disables the button for a
 * one-minute countdown. Mismatched passwords are then refused, and matching ones finish the screen
 * with RESULT_OK. The backend must hold the name and the password's MD5 hash, and the same hash
 * must be saved locally.
 */
package com.vallanor.youmi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.p2p.jingdai.youmi.R;
import com.vallanor.youmi.AppTestCase;
import com.vallanor.youmi.tools.Md5;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RegistActivityTest extends AppTestCase {

	@Test
	public void sentCodeLocksTheButtonForAMinuteAndRegistersWithMatchingPasswords() throws Exception {
		String phone = newPhone();
		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
		type(regist, R.id.id_et_phonenumber, phone);
		click(regist, R.id.id_btn_getverity);
		String sent = regist.getString(R.string.str_getingveritycodesuccuss);
		waitUntil(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
		// Running the main looper's pending tasks lets the countdown write its first label.
		shadowOf(Looper.getMainLooper()).idle();
		String hint = regist.getString(R.string.str_regetverityhint);
		// The label may show 60 or 59 depending on whether a tick has already run, so the %d in
		// the hint is replaced by a choice of both.
		assertTrue(text(regist, R.id.id_btn_getverity).matches(hint.replace("%d", "(59|60)")));
		assertFalse(regist.findViewById(R.id.id_btn_getverity).isEnabled());
		// 61 seconds is past the 60-second countdown, so the button text resets and the button is
		// enabled again.
		shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
		assertEquals(regist.getString(R.string.str_regetverity), text(regist, R.id.id_btn_getverity));
		assertTrue(regist.findViewById(R.id.id_btn_getverity).isEnabled());

		type(regist, R.id.id_et_veriticate, server.captchaOf(phone));
		type(regist, R.id.id_et_username, "周七");
		type(regist, R.id.id_et_password, "secret1");
		type(regist, R.id.id_et_comfirmPsw, "secret2");
		click(regist, R.id.id_btn_regist);
		// Mismatched passwords are rejected before any request, so no wait is needed.
		assertEquals(regist.getString(R.string.str_notsame), ShadowToast.getTextOfLatestToast());

		type(regist, R.id.id_et_comfirmPsw, "secret1");
		click(regist, R.id.id_btn_regist);
		waitUntil(regist::isFinishing);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(regist).getResultCode());
		JSONObject account = server.account(phone);
		assertEquals("周七", account.getString("name"));
		assertEquals(Md5.getCapMD5("secret1"), account.getString("password"));
		// The local copy of the hash is stored under user_pwd in the com.p2p.jingdai preferences
		// file.
		assertEquals(Md5.getCapMD5("secret1"), regist.getSharedPreferences("com.p2p.jingdai", 0).getString("user_pwd", null));
	}
}
