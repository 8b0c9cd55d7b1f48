/*
 * Checks the solutions screen shown after a successful evaluation and the order it creates. open
 * answers every question of a type-1 evaluation directly through HttpConnection, then passes the
 * last reply and the token to EvaluateSuccessActivity under the same extras EvaluateActivity uses.
 * Applying for a solution asks for confirmation: cancelling creates nothing, while confirming
 * creates one main order with a sub-order for each product, in display order.
 * LoanApplyActivityTest calls confirmQuickLoan before it opens LoanApplyActivity.
 */
package com.vallanor.youmi.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.p2p.jingdai.youmi.R;
import com.vallanor.youmi.AppTestCase;
import com.vallanor.youmi.core.JfUser;
import com.vallanor.youmi.models.AnswerModel;
import com.vallanor.youmi.models.ProductModel;
import com.vallanor.youmi.models.SolutionModel;
import com.vallanor.youmi.net.HttpConnection;
import com.vallanor.youmi.net.HttpContext;
import com.vallanor.youmi.ui.adapter.SolutionListViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class EvaluateSuccessActivityTest extends AppTestCase {

	@Test
	public void applyingForASolutionOrdersEachOfItsProducts() throws Exception {
		String phone = newPhone();
		EvaluateSuccessActivity success = open(phone);

		ViewGroup solutions = success.findViewById(R.id.id_listview_solutions);
		assertEquals(2, solutions.getChildCount());
		assertEquals("银行低息方案", rowText(solutions, 0, R.id.id_tv_solution));
		View quick = solutions.getChildAt(1);
		assertEquals("快速放款方案", rowText(solutions, 1, R.id.id_tv_solution));
		ViewGroup products = quick.findViewById(R.id.id_listview_solution_products);
		assertEquals("信用快贷", rowText(products, 0, R.id.id_tv_productname));
		assertEquals("随心借", rowText(products, 1, R.id.id_tv_productname));

		quick.findViewById(R.id.id_btn_apply).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_cancel).performClick();
		// Cancelling the dialog must leave the server with no order for this phone.
		assertEquals(0, server.mainOrders(phone).length());

		Intent state = confirmQuickLoan(success);
		assertEquals(EvaluateStateActivity.class.getName(), state.getComponent().getClassName());
		// 137 is the success state.
		assertEquals(137, state.getIntExtra("state", 0));
		JSONArray orders = server.mainOrders(phone).getJSONObject(0).getJSONArray("orders");
		assertEquals(2, orders.length());
		// Sub-orders follow the product order shown in the solution.
		assertEquals("信用快贷", orders.getJSONObject(0).getString("productName"));
		assertEquals("随心借", orders.getJSONObject(1).getString("productName"));
	}

	@Test
	public void theSolutionListTellsItsObserversOfNewRows() {
		// The adapter reads this very list, so a row added to it shows up after
		// notifyDataSetChanged.
		List<SolutionModel> solutions = new ArrayList<>();
		SolutionListViewAdapter adapter = new SolutionListViewAdapter(RuntimeEnvironment.getApplication(), solutions, true);
		int[] changes = { 0 };
		adapter.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				changes[0]++;
			}
		});
		SolutionModel solution = new SolutionModel();
		// An empty product array lets a solution row exist without any products.
		solution.Products = new ProductModel[0];
		solutions.add(solution);
		adapter.notifyDataSetChanged();
		assertEquals(1, adapter.getCount());
		assertEquals(1, changes[0]);
	}

	/** The solutions screen of a finished 个人贷款 evaluation, for the host app's user phone. */
	static EvaluateSuccessActivity open(String phone) throws Exception {
		// The user's mobile and name are set on JfUser directly rather than through a login.
		JfUser.setMobile(phone);
		JfUser.setName("王五");
		HttpConnection connection = HttpContext.getConnection();
		String token = new JSONObject(connection.generateToken()).getString("token");
		// Loads the type-1 question set for this token before any answers are sent.
		connection.initQuestionModel(1, token);
		String reply = null;
		// Question ids 101 to 104 each get choice 1 and text "10"; only the final reply, which
		// carries the solutions, is kept.
		for (int qid = 101; qid <= 104; qid++) {
			AnswerModel answer = new AnswerModel();
			answer.Token = token;
			answer.QID = qid;
			answer.CID = 1;
			answer.TextField = "10";
			reply = connection.submitAnswer(answer.toString());
		}
		// "evalutionToken" must keep this exact spelling to match the key the screens read.
		Intent intent = new Intent().putExtra("resultsData", reply).putExtra("evalutionToken", token);
		return Robolectric.buildActivity(EvaluateSuccessActivity.class, intent).setup().get();
	}

	/** Applies for the second solution, 快速放款方案 (信用快贷 and 随心借), as the user confirms it. */
	static Intent confirmQuickLoan(EvaluateSuccessActivity success) {
		ViewGroup solutions = success.findViewById(R.id.id_listview_solutions);
		solutions.getChildAt(1).findViewById(R.id.id_btn_apply).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_sure).performClick();
		// The screen finishes once the order has been placed.
		waitUntil(success::isFinishing);
		shadowOf(success).getNextStartedActivityForResult(); // Robolectric queues each start twice
		return shadowOf(success).getNextStartedActivity();
	}

	private static String rowText(ViewGroup list, int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}
}
