/*
 * Follows an order from the main order list down to rating one of its sub-orders. Two loans are
 * placed for one user, the older one with a one-file credit report, and the list must show them
 * newest first. Tapping a main row opens its sub-order list, tapping a sub-order opens
 * LoanProductActivity, and its comment button leads to LoanOrderCommentActivity. Sub-order numbers
 * are the main order id times 100 plus the product's position from 1, so the second product of
 * order N is N*100+2. Last, an order number outside this user's orders shows an error toast and
 * hides the comment button.
 */
package com.vallanor.youmi.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.p2p.jingdai.youmi.R;
import com.vallanor.youmi.AppTestCase;
import com.vallanor.youmi.net.HttpContext;
import com.vallanor.youmi.ui.views.LinearLayoutListView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoanMainOrderListActivityTest extends AppTestCase {

	@Test
	public void subOrderOpensItsDetailWhereItIsRated() throws Exception {
		String phone = registerAndLogin("secret1", "张三");
		long older = CreditReportActivityTest.applyLoan(phone);
		long newer = CreditReportActivityTest.applyLoan(phone);
		File report = File.createTempFile("report", ".jpg");
		report.deleteOnExit();
		Files.write(report.toPath(), new byte[] { 1, 2, 3 });
		// Gives the older order one material and a second timeline step.
		HttpContext.getConnection().submitCreditReport(older, List.of(report.getPath()));

		LoanMainOrderListActivity list = Robolectric.buildActivity(LoanMainOrderListActivity.class).setup().get();
		LinearLayoutListView rows = list.findViewById(R.id.id_listview_orders);
		// Rows load asynchronously, so the test waits for both.
		waitUntil(() -> rows.getChildCount() == 2);
		assertEquals(newer + "", rowText(rows.getChildAt(0), R.id.id_tv_ordernum));
		assertEquals(older + "", rowText(rows.getChildAt(1), R.id.id_tv_ordernum));
		// The older order is the second row because the list is newest first.
		rows.getChildAt(1).performClick();
		Intent subList = shadowOf(list).getNextStartedActivity();
		assertEquals(LoanOrderListActivity.class.getName(), subList.getComponent().getClassName());
		assertEquals(older, subList.getLongExtra("mainOrderId", 0));
		// Each main row embeds its own sub-order rows.
		LinearLayoutListView subs = rows.getChildAt(1).findViewById(R.id.id_listview_orders);
		assertEquals(2, subs.getChildCount());
		assertEquals("建行融e贷", rowText(subs.getChildAt(1), R.id.id_tv_productname));
		subs.getChildAt(1).performClick();
		Intent detail = shadowOf(list).getNextStartedActivity();
		// The second sub-order of the older order, numbered older*100+2.
		assertEquals(older * 100 + 2, detail.getLongExtra("order", 0));

		LoanProductActivity product = Robolectric.buildActivity(LoanProductActivity.class, detail).setup().get();
		waitUntil(() -> text(product, R.id.id_tv_ordernum).equals(older * 100 + 2 + ""));
		assertEquals("审核中", text(product, R.id.id_tv_status));
		assertEquals(View.VISIBLE, product.findViewById(R.id.id_btn_comment).getVisibility());
		ListView materials = product.findViewById(R.id.id_lv_materials);
		// The single material is the credit report submitted above.
		assertEquals(1, materials.getAdapter().getCount());
		ListView timeline = product.findViewById(R.id.id_lv_orderstatustimeline);
		assertEquals(2, timeline.getAdapter().getCount());
		// Timeline entry 1 is the credit report step that submitCreditReport added.
		assertEquals("补充征信报告", rowText(timeline.getAdapter().getView(1, null, timeline), R.id.id_tv_status));

		click(product, R.id.id_btn_comment);
		Intent comment = shadowOf(product).getNextStartedActivity();
		assertEquals(older * 100 + 2, comment.getLongExtra("orderNumber", 0));
		LoanOrderCommentActivity rating = Robolectric.buildActivity(LoanOrderCommentActivity.class, comment).setup().get();
		((RatingBar) rating.findViewById(R.id.id_rb_rating)).setRating(4);
		type(rating, R.id.id_et_comment, "放款很快");
		click(rating, R.id.id_btn_submit);
		waitUntil(rating::isFinishing);
		assertEquals("评价成功", ShadowToast.getTextOfLatestToast());
		// Index 1 of the server's list is the older main order, and its second sub-order is the
		// one rated.
		JSONObject rated = server.mainOrders(phone).getJSONObject(1).getJSONArray("orders").getJSONObject(1);
		assertEquals(4, rated.getInt("score"));
		assertEquals("放款很快", rated.getString("comment"));
		JSONArray progress = rated.getJSONArray("loanProgress");
		// Rating appends a final progress step.
		assertEquals("已评价", progress.getJSONObject(progress.length() - 1).getString("name"));

		LoanProductActivity notMine = Robolectric.buildActivity(LoanProductActivity.class,
				new Intent().putExtra("order", 101L)).setup().get();
		waitUntil(() -> "订单不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, notMine.findViewById(R.id.id_btn_comment).getVisibility());
	}

	private static String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
