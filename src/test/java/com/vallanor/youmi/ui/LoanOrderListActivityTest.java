/*
 * Drives the order list screen against the test backend. It applies for two loans and opens the
 * list for the first application's main order id. It checks that exactly two sub-order rows load
 * between one header and one footer, and that a pull-to-refresh cycles the label and keeps the
 * count at two. It then lays the list out and clicks each row to check which order id is passed
 * on. A screen opened with main id 1 must show the not-found toast.
 */
package com.vallanor.youmi.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.p2p.jingdai.youmi.R;
import com.vallanor.youmi.AppTestCase;
import com.vallanor.youmi.ui.views.RefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoanOrderListActivityTest extends AppTestCase {

	@Test
	public void listsTheSubOrdersOfOneMainOrderAndReloadsOnPull() throws Exception {
		String phone = registerAndLogin("secret1", "张三");
		long mainId = CreditReportActivityTest.applyLoan(phone);
		// The second application gives the same user another order, so the count of two shows only
		// the chosen main order's rows.
		CreditReportActivityTest.applyLoan(phone);
		LoanOrderListActivity screen = Robolectric.buildActivity(LoanOrderListActivity.class,
				new Intent().putExtra("mainOrderId", mainId)).setup().get();
		RefreshListView list = screen.findViewById(R.id.rlv_listview);
		HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
		// Rows arrive asynchronously, so the count is polled rather than read once; the wrapped
		// adapter's count excludes header and footer.
		waitUntil(() -> rows.getWrappedAdapter().getCount() == 2);
		assertEquals(1, rows.getHeadersCount());
		assertEquals(1, rows.getFootersCount());
		assertEquals(View.GONE, list.findViewById(R.id.rl_listview_footer).getVisibility());

		TextView pullText = list.findViewById(R.id.tv_refresh_text);
		// startRefresh switches the header label to the refreshing text at once, and it returns to
		// the pull text only when the reload completes, which the next wait relies on.
		list.startRefresh();
		assertEquals(screen.getString(R.string.str_refreshrefreshinglabel), pullText.getText().toString());
		waitUntil(() -> pullText.getText().toString().equals(screen.getString(R.string.str_refreshpulllabel)));
		assertEquals(2, rows.getWrappedAdapter().getCount());

		// Robolectric lays nothing out by itself, and without this 480x800 pass getChildAt would
		// have no row views to return.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// List positions start at 1 because the header takes position 0.
		for (int position = 1; position <= 2; position++) {
			View row = list.getChildAt(position - list.getFirstVisiblePosition());
			assertEquals(position == 1 ? "工行快贷" : "建行融e贷",
					((TextView) row.findViewById(R.id.id_tv_productname)).getText().toString());
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
			// Each sub-order id is the main id times 100 plus its position, so main id 7 gives 701
			// and 702.
			assertEquals(mainId * 100 + position, shadowOf(screen).getNextStartedActivity().getLongExtra("order", 0));
		}

		Robolectric.buildActivity(LoanOrderListActivity.class, new Intent().putExtra("mainOrderId", 1L)).setup();
		waitUntil(() -> "订单不存在".equals(ShadowToast.getTextOfLatestToast()));
	}
}
