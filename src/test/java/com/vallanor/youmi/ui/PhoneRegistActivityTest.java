/*
 * Follows phone registration across three screens. The number screen rejects a malformed number,
 * asks for confirmation in a dialog whose message ends with the number, and then starts the code
 * screen. The code screen refuses a wrong code and, given the backend's code, starts
 * RegistActivity. A second test checks that the agreement button loads the protocol page bundled
 * in the app's assets.
 */
package com.vallanor.youmi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.p2p.jingdai.youmi.R;
import com.vallanor.youmi.AppTestCase;
import com.vallanor.youmi.ui.views.DialogueView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PhoneRegistActivityTest extends AppTestCase {

	@Test
	public void confirmedNumberAndItsCodeLeadToRegistration() {
		String phone = newPhone();
		PhoneRegistActivity bind = Robolectric.buildActivity(PhoneRegistActivity.class).setup().get();
		type(bind, R.id.et_phonenumber, "2391234567");
		click(bind, R.id.btn_regist);
		// The malformed number is refused locally, so the toast is read at once.
		assertEquals(bind.getString(R.string.str_phonenumbererror), ShadowToast.getTextOfLatestToast());

		type(bind, R.id.et_phonenumber, phone);
		click(bind, R.id.btn_regist);
		// Other dialogs may be shown as well, so the confirmation is picked out by its
		// DialogueView type.
		DialogueView dialog = (DialogueView) ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof DialogueView).findFirst().get();
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith(phone));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(bind::isFinishing);
		Intent started = shadowOf(bind).getNextStartedActivity();
		assertEquals(PhoneVeritycateActivity.class.getName(), started.getComponent().getClassName());

		PhoneVeritycateActivity check = Robolectric.buildActivity(PhoneVeritycateActivity.class, started).setup().get();
		assertEquals(phone, text(check, R.id.tv_phonenumber));
		type(check, R.id.et_veriticate, "1234567");
		click(check, R.id.btn_next);
		// A wrong code is only refused after the backend answers, hence the wait.
		waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// captchaOf reads the code the backend issued for this number.
		type(check, R.id.et_veriticate, server.captchaOf(phone));
		click(check, R.id.btn_next);
		waitUntil(check::isFinishing);
		assertEquals(RegistActivity.class.getName(),
				shadowOf(check).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void promiseOpensTheBundledAgreement() {
		PhoneRegistActivity bind = Robolectric.buildActivity(PhoneRegistActivity.class).setup().get();
		click(bind, R.id.id_btn_promise);
		Intent started = shadowOf(bind).getNextStartedActivity();
		ProtocolActivity protocol = Robolectric.buildActivity(ProtocolActivity.class, started).setup().get();
		WebView page = protocol.findViewById(R.id.id_wb_protocol);
		assertEquals("file:///android_asset/protocol.html", shadowOf(page).getLastLoadedUrl());
	}
}
