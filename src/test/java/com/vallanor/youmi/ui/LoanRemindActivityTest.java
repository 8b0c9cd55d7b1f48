/*
 * Exercises the reminder screen end to end: two reminders are added through the editor and date
 * picker, one is edited, and one is removed by swiping its row to reveal a delete button. After
 * each change the backend's reminder list is compared, in order, with the local database rows. The
 * add, row and touch helpers carry the shared mechanics. Robolectric starts no activities itself,
 * so each started intent is built into a real activity and its result is handed back with
 * receiveResult.
 */
package com.vallanor.youmi.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.p2p.jingdai.youmi.R;
import com.vallanor.youmi.AppTestCase;
import com.vallanor.youmi.app.App;
import com.vallanor.youmi.database.DatabaseConnection;
import com.vallanor.youmi.models.LoanRemind;
import com.vallanor.youmi.ui.commons.DatePickerActivity;
import com.vallanor.youmi.ui.views.RefreshListView;

import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoanRemindActivityTest extends AppTestCase {

	@Test
	public void remindsAreAddedEditedAndSwipedAway() throws Exception {
		String phone = registerAndLogin("secret1", "张三");
		LoanRemindActivity screen = Robolectric.buildActivity(LoanRemindActivity.class).setup().get();
		// Waits for the initial load's dialog to close before any reminder is added.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		RefreshListView list = screen.findViewById(R.id.rlv_listview);
		long june15 = add(screen, "房贷", "还招行房贷", 15);
		// The count includes the list's header and footer, so one reminder gives 3 and two give 4.
		waitUntil(() -> list.getCount() == 3);
		long june20 = add(screen, "车贷", "还车贷", 20);
		waitUntil(() -> list.getCount() == 4);
		JSONArray onServer = server.reminds(phone);
		// The backend stores as timeInterval the millisecond value the date picker returned, and
		// it keeps reminders in insertion order.
		assertEquals(june15, onServer.getJSONObject(0).getLong("timeInterval"));
		assertEquals(june20, onServer.getJSONObject(1).getLong("timeInterval"));
		assertStoredAsOnServer(phone);
		// The row shows only the day of the month of the picked time, here 20.
		assertEquals("每月20号", rowText(row(list, 1), R.id.id_tv_timeinterval));

		// Tapping a row opens the editor for a result, with that reminder as a parcelable extra
		// whose id matches the backend's.
		tap(row(list, 0));
		LoanRemind first = shadowOf(screen).getNextStartedActivityForResult().intent.getParcelableExtra("remind");
		assertEquals(onServer.getJSONObject(0).getLong("id"), first.id);
		tap(row(list, 1));
		Intent edit = shadowOf(screen).getNextStartedActivityForResult().intent;
		LoanRemindEditActivity editor = Robolectric.buildActivity(LoanRemindEditActivity.class, edit).setup().get();
		assertEquals("还车贷", rowText(editor.getWindow().getDecorView(), R.id.id_et_description));
		type(editor, R.id.id_et_description, "还车贷和保险");
		click(editor, R.id.id_btn_submit);
		waitUntil(editor::isFinishing);
		assertEquals("还车贷和保险", server.reminds(phone).getJSONObject(1).getString("description"));
		// The editor's result must be passed back by hand before the list can show the new
		// description.
		shadowOf(screen).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		waitUntil(() -> rowText(row(list, 1), R.id.id_tv_description).equals("还车贷和保险"));

		View swiped = row(list, 0);
		// A drag from x 300 to x 240, 60 pixels leftwards, reveals the delete button, which sits
		// in the row's parent rather than in the id_ll_remind view itself.
		touch(swiped, MotionEvent.ACTION_DOWN, 300);
		touch(swiped, MotionEvent.ACTION_MOVE, 240);
		touch(swiped, MotionEvent.ACTION_UP, 240);
		((View) swiped.getParent()).findViewById(R.id.id_btn_delete).performClick();
		// Deleting the first reminder leaves the second at index 0 and one entry on the backend.
		waitUntil(() -> list.getCount() == 3);
		assertEquals("车贷", rowText(row(list, 0), R.id.id_tv_name));
		assertEquals(1, server.reminds(phone).length());
		assertStoredAsOnServer(phone);
	}

	/**
	 * Adds one reminder through the editor and returns the time the picker produced, so callers
	 * can compare it with the backend's value.
	 */
	private static long add(LoanRemindActivity screen, String name, String description, int day) {
		click(screen, R.id.fl_nav_right);
		Intent add = shadowOf(screen).getNextStartedActivityForResult().intent;
		LoanRemindEditActivity editor = Robolectric.buildActivity(LoanRemindEditActivity.class, add).setup().get();
		// Submitting the empty form first checks that the name prompt toast appears.
		click(editor, R.id.id_btn_submit);
		assertEquals(editor.getString(R.string.str_loanremind_nameprompt), ShadowToast.getTextOfLatestToast());
		type(editor, R.id.id_et_name, name);
		type(editor, R.id.id_et_description, description);
		click(editor, R.id.id_ll_timeinterval);
		Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
		DatePickerActivity picker = Robolectric.buildActivity(DatePickerActivity.class, pick).setup().get();
		((DatePicker) picker.findViewById(R.id.id_dp_datepicker)).updateDate(2025, 5, day);
		click(picker, R.id.id_btn_ok);
		long date = shadowOf(picker).getResultIntent().getLongExtra("date", 0);
		// The picker fixes the time of day at 09:00 on the chosen day.
		assertEquals(new GregorianCalendar(2025, 5, day, 9, 0).getTimeInMillis(), date);
		// Results travel from picker to editor and then from editor to list, each handed over with
		// receiveResult in that order.
		shadowOf(editor).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		click(editor, R.id.id_btn_submit);
		waitUntil(editor::isFinishing);
		shadowOf(screen).receiveResult(add, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		return date;
	}

	/**
	 * Compares the local database with the backend index by index, so the count and the order of
	 * ids and descriptions must both agree.
	 */
	private static void assertStoredAsOnServer(String phone) throws Exception {
		List<LoanRemind> stored = new DatabaseConnection(App.getInstance()).getReminds();
		JSONArray onServer = server.reminds(phone);
		assertEquals(onServer.length(), stored.size());
		for (int i = 0; i < stored.size(); i++) {
			assertEquals(onServer.getJSONObject(i).getLong("id"), stored.get(i).id);
			assertEquals(onServer.getJSONObject(i).getString("description"), stored.get(i).description);
		}
	}

	/** The id_ll_remind view of the remind at that index, after a layout pass. */
	private static View row(RefreshListView list, int index) {
		// Laying out on every call makes the children reflect the adapter's current rows, and the
		// header count shifts reminder indexes past the header row.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(index + list.getHeaderViewsCount() - list.getFirstVisiblePosition())
				.findViewById(R.id.id_ll_remind);
	}

	/**
	 * A down and an up at the same x, with no movement between them, is read as a tap rather than
	 * a swipe.
	 */
	private static void tap(View row) {
		touch(row, MotionEvent.ACTION_DOWN, 100);
		touch(row, MotionEvent.ACTION_UP, 100);
	}

	private static void touch(View view, int action, float x) {
		// Every event uses one timestamp for both down time and event time, and a fixed y of 20
		// inside the row.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 20, 0));
	}

	private static String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
