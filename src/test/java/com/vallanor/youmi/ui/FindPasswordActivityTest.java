/*
 * Resets a registered user's password through the SMS code flow after logging off. The code
 * request is asynchronous, so the test waits for its success toast before typing the code the
 * server issued. A four-character password is refused on the screen; an eight-character one is
 * accepted, and the server stores it as its upper-case MD5 hex.
 */
package com.vallanor.youmi.ui;

import static org.junit.Assert.assertEquals;

import com.p2p.jingdai.youmi.R;
import com.vallanor.youmi.AppTestCase;
import com.vallanor.youmi.core.User;
import com.vallanor.youmi.tools.Md5;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FindPasswordActivityTest extends AppTestCase {

	@Test
	public void resetsThePasswordWithTheSmsCode() throws Exception {
		String phone = registerAndLogin("oldpass1", "王五");
		User.getInstance().logoffed();
		FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
		type(find, R.id.id_et_phonenumber, phone);
		click(find, R.id.id_btn_getverity);
		String sent = find.getString(R.string.str_getingveritycodesuccuss);
		// The request does not finish at once; waiting for the success toast ensures the server
		// has issued a code.
		waitUntil(() -> sent.equals(ShadowToast.getTextOfLatestToast()));

		type(find, R.id.id_et_veriticate, server.captchaOf(phone));
		type(find, R.id.id_et_password, "new1");
		type(find, R.id.id_et_passwordconfime, "new1");
		click(find, R.id.id_btn_findpsw);
		assertEquals(find.getString(R.string.str_passwordtooshort), ShadowToast.getTextOfLatestToast());

		type(find, R.id.id_et_password, "newpass1");
		type(find, R.id.id_et_passwordconfime, "newpass1");
		click(find, R.id.id_btn_findpsw);
		waitUntil(find::isFinishing);
		assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
		// The server keeps the hash, not the plain password.
		assertEquals(Md5.getCapMD5("newpass1"), server.account(phone).getString("password"));
	}
}
