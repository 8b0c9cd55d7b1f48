/*
 * Checks the entry screen that a host app opens with mobile and name extras. With both extras,
 * each loan tile starts the evaluation screen with its own type value, and the back image finishes
 * the screen. Without them, a toast is shown on opening and again on every tile tap, and nothing
 * is started.
 */
package com.vallanor.youmi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.p2p.jingdai.youmi.R;
import com.vallanor.youmi.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainFrameActivityTest extends AppTestCase {

	@Test
	public void tilesOpenTheEvaluationOfTheirTypeOnlyWhenTheHostGaveTheUser() {
		Intent host = new Intent().putExtra("mobile", "13800138000").putExtra("name", "张三");
		MainFrameActivity main = Robolectric.buildActivity(MainFrameActivity.class, host).setup().get();

		click(main, R.id.loan_personal_lay);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(EvaluateActivity.class.getName(), started.getComponent().getClassName());
		// The personal tile passes type 1, and the car tile below passes type 4.
		assertEquals(1, started.getIntExtra("type", 0));

		click(main, R.id.loan_car_lay);
		assertEquals(4, shadowOf(main).getNextStartedActivity().getIntExtra("type", 0));

		click(main, R.id.main_back_img);
		assertTrue(main.isFinishing());
	}

	@Test
	public void withoutTheHostsExtrasTheTilesRefuse() {
		MainFrameActivity main = Robolectric.buildActivity(MainFrameActivity.class, new Intent()).setup().get();
		assertEquals("信息不完整", ShadowToast.getTextOfLatestToast());
		// Clearing the toast record proves that the next assertion sees a new toast from the tap,
		// not the one from opening.
		ShadowToast.reset();

		click(main, R.id.loan_personal_lay);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("信息不完整", ShadowToast.getTextOfLatestToast());
	}
}
