package com.vallanor.youmi.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.p2p.jingdai.youmi.R;
import com.vallanor.youmi.AppTestCase;
import com.vallanor.youmi.net.HttpContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class EvaluateFailureActivityTest extends AppTestCase {

	@Test
	public void leavesAValidNumberWithTheEvaluationToken() throws Exception {
		String token = new JSONObject(HttpContext.getConnection().generateToken()).getString("token");
		EvaluateFailureActivity failure = Robolectric.buildActivity(EvaluateFailureActivity.class,
				new Intent().putExtra("evalutionToken", token)).setup().get();
		click(failure, R.id.id_btn_done);
		assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
		type(failure, R.id.id_et_phonenumber, "12345678901");
		click(failure, R.id.id_btn_done);
		assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());

		String phone = newPhone();
		type(failure, R.id.id_et_phonenumber, phone);
		click(failure, R.id.id_btn_done);
		waitUntil(failure::isFinishing);
		JSONArray callbacks = server.callbacks();
		JSONObject last = callbacks.getJSONObject(callbacks.length() - 1);
		assertEquals(phone, last.getString("phoneNumber"));
		assertEquals(token, last.getString("token"));
	}
}
