/*
 * Covers the loan application screen for a guest and for a logged-in user. Both tests first
 * confirm the quick solution through EvaluateSuccessActivityTest, then open LoanApplyActivity. A
 * guest must give a name, a phone and an SMS code, then set a password in SetPasswordActivity;
 * once its OK result comes back, the flow goes on to the credit report screen. A logged-in user
 * reaches that screen with no input at all. Either way the new main order belongs to the applying
 * phone and holds both products of the solution.
 */
package com.vallanor.youmi.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.p2p.jingdai.youmi.R;
import com.vallanor.youmi.AppTestCase;
import com.vallanor.youmi.tools.Md5;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoanApplyActivityTest extends AppTestCase {

	@Test
	public void guestAppliesWithACodeAndSetsAPasswordBeforeTheCreditReport() throws Exception {
		// This is the phone that applies; the evaluation below is opened with a different new
		// number.
		String phone = newPhone();
		EvaluateSuccessActivityTest.confirmQuickLoan(EvaluateSuccessActivityTest.open(newPhone()));
		LoanApplyActivity apply = Robolectric.buildActivity(LoanApplyActivity.class).setup().get();
		click(apply, R.id.id_btn_submit);
		// An empty form is rejected first for the missing name.
		assertEquals(apply.getString(R.string.str_nameprompt), ShadowToast.getTextOfLatestToast());

		type(apply, R.id.id_et_name, "钱八");
		type(apply, R.id.id_et_phonenumber, phone);
		click(apply, R.id.id_btn_getcaptcha);
		String sent = apply.getString(R.string.str_getingveritycodesuccuss);
		waitUntil(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
		type(apply, R.id.id_et_captcha, server.captchaOf(phone));
		click(apply, R.id.id_btn_submit);
		// Submission completes asynchronously; waits until the password screen has been started
		// for a result.
		waitUntil(() -> shadowOf(apply).peekNextStartedActivityForResult() != null);
		Intent started = shadowOf(apply).getNextStartedActivityForResult().intent;
		assertEquals(SetPasswordActivity.class.getName(), started.getComponent().getClassName());

		SetPasswordActivity set = Robolectric.buildActivity(SetPasswordActivity.class, started).setup().get();
		type(set, R.id.id_et_password, "loanpw1");
		type(set, R.id.id_et_passwordconfirm, "loanpw1");
		click(set, R.id.id_btn_submit);
		waitUntil(set::isFinishing);
		assertEquals(Md5.getCapMD5("loanpw1"), server.account(phone).getString("password"));

		assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
		// The two activities are built separately, so the OK result is handed back to the apply
		// screen by hand.
		shadowOf(apply).receiveResult(started, shadowOf(set).getResultCode(), null);
		assertCreditReportOfTheOrder(apply, phone);
	}

	@Test
	public void loggedInUserIsSubmittedAtOnce() throws Exception {
		String phone = registerAndLogin("secret1", "孙九");
		EvaluateSuccessActivityTest.confirmQuickLoan(EvaluateSuccessActivityTest.open(phone));
		LoanApplyActivity apply = Robolectric.buildActivity(LoanApplyActivity.class).setup().get();
		// With a logged-in user the screen submits and finishes without any input.
		waitUntil(apply::isFinishing);
		assertCreditReportOfTheOrder(apply, phone);
	}

	private static void assertCreditReportOfTheOrder(LoanApplyActivity apply, String phone) throws Exception {
		Intent report = shadowOf(apply).getNextStartedActivity();
		assertEquals(CreditReportActivity.class.getName(), report.getComponent().getClassName());
		JSONObject order = server.mainOrders(phone).getJSONObject(0);
		// The credit report screen must be opened for the main order just created.
		assertEquals(order.getLong("orderNumber"), report.getLongExtra("orderMainId", 0));
		JSONArray products = order.getJSONArray("orders");
		assertEquals(2, products.length());
		assertEquals("信用快贷", products.getJSONObject(0).getString("productName"));
		assertEquals("随心借", products.getJSONObject(1).getString("productName"));
	}
}
