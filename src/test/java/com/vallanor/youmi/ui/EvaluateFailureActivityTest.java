/*
 * Drives an evaluation that matches no product, then the callback form it leads to. An amount of
 * 999 with the first choice everywhere sends the user to EvaluateFailureActivity along with the
 * evaluation token. The form rejects an empty and a badly formed phone number; a valid one is sent
 * to the server with that token before the state screen opens.
 */
package com.vallanor.youmi.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.p2p.jingdai.youmi.R;
import com.vallanor.youmi.AppTestCase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class EvaluateFailureActivityTest extends AppTestCase {

	@Test
	public void noMatchLeavesAValidNumberWithTheEvaluationToken() throws Exception {
		EvaluateActivity evaluate = EvaluateActivityTest.start(1);
		type(evaluate, R.id.id_et_answer, "999");
		EvaluateActivityTest.next(evaluate, "您的职业身份是？");
		EvaluateActivityTest.choose(evaluate, 0, "您的税后月收入是？");
		EvaluateActivityTest.choose(evaluate, 0, "您近两年的信用记录？");
		EvaluateActivityTest.choose(evaluate, 0, null);
		Intent form = shadowOf(evaluate).getNextStartedActivity();
		assertEquals(EvaluateFailureActivity.class.getName(), form.getComponent().getClassName());
		String token = form.getStringExtra("evalutionToken");
		// The token in the intent is the one the server filed the answers under.
		assertEquals("999", server.answers(token).get("101"));

		EvaluateFailureActivity failure = Robolectric.buildActivity(EvaluateFailureActivity.class, form).setup().get();
		click(failure, R.id.id_btn_done);
		assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
		// Eleven digits, but the second digit is 2, outside the accepted 3 to 9.
		type(failure, R.id.id_et_phonenumber, "12345678901");
		click(failure, R.id.id_btn_done);
		assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());

		String phone = newPhone();
		type(failure, R.id.id_et_phonenumber, phone);
		click(failure, R.id.id_btn_done);
		waitUntil(failure::isFinishing);
		Intent state = shadowOf(failure).getNextStartedActivity();
		assertEquals(EvaluateStateActivity.class.getName(), state.getComponent().getClassName());
		// 136 is the state value handed to EvaluateStateActivity for the no-match case.
		assertEquals(136, state.getIntExtra("state", 0));
		JSONArray callbacks = server.callbacks();
		// The newest callback request is the last entry of the array.
		JSONObject last = callbacks.getJSONObject(callbacks.length() - 1);
		assertEquals(phone, last.getString("phoneNumber"));
		assertEquals(token, last.getString("token"));
	}
}
