/*
 * Builds a RefreshListView in code under Robolectric, gives it a two-row adapter and a down/up
 * touch pair, then checks which positions its item click and long-click listeners receive, before
 * and after enableRefresh(false).
 */
package com.vallanor.youmi.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RefreshListViewTest {

	@Test
	public void aListBuiltInCodeTakesTouchesAndReportsRowsBelowTheHeader() {
		Context context = RuntimeEnvironment.getApplication();
		RefreshListView list = new RefreshListView(context);
		list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new String[] { "a", "b" }));
		// Both events sit at 0,0, so there is no drag distance; the test only needs the list's own
		// onTouch to accept the pair without throwing.
		list.onTouch(list, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		list.onTouch(list, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));

		List<Integer> clicked = new ArrayList<>();
		list.setOnItemClickListener((parent, view, position, id) -> clicked.add(position));
		list.setOnItemLongClickListener((parent, view, position, id) -> clicked.add(-position));
		View row = new View(context);
		list.performItemClick(row, 2, 0);
		list.enableRefresh(false);
		list.performItemClick(row, 1, 0);
		assertTrue(list.onItemLongClick(list, row, 2, 0));
		// Every position arrives one lower than the one passed: click 2 gives 1, click 1 still
		// gives 0 after enableRefresh(false), and long click 2 gives 1, which the listener stores
		// negated as -1.
		assertEquals(Arrays.asList(1, 0, -1), clicked);
	}
}
