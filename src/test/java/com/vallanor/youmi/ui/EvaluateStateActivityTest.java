/*
 * Opens EvaluateStateActivity with each state value and checks its title, heading and reminder
 * text. The failure state hides the heading, and its close button finishes the screen; 137 is the
 * success state that EvaluateSuccessActivity passes after an application.
 */
package com.vallanor.youmi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.p2p.jingdai.youmi.R;
import com.vallanor.youmi.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EvaluateStateActivityTest extends AppTestCase {

	@Test
	public void showsTheNoMatchStatePromisingACallAndTheSuccessState() {
		EvaluateStateActivity state = Robolectric.buildActivity(EvaluateStateActivity.class,
				new Intent().putExtra("state", EvaluateStateActivity.STATE_FAILURE)).setup().get();
		assertEquals("评估无匹配产品", text(state, R.id.title_tv));
		// INVISIBLE rather than GONE, so the heading still takes up its space in the layout.
		assertEquals(View.INVISIBLE, state.findViewById(R.id.evalue_state_tv).getVisibility());
		assertTrue(text(state, R.id.evalue_state_remind_tv).startsWith("根据您目前填写的内容"));
		click(state, R.id.close_btn);
		assertTrue(state.isFinishing());

		state = Robolectric.buildActivity(EvaluateStateActivity.class, new Intent().putExtra("state", 137)).setup().get();
		assertEquals("申请成功", text(state, R.id.title_tv));
		assertEquals("恭喜您!", text(state, R.id.evalue_state_tv));
		assertTrue(text(state, R.id.evalue_state_remind_tv).startsWith("成功选择了贷款产品"));
	}
}
