/*
 * Checks DegreeScaleView's rules for max and progress. setMax rounds up to the next multiple of
 * ten, so 37 gives 40 and 1 gives 10, while 30 stays 30. Progress is capped at the max, and before
 * any max is set, a progress of 5 reads back as 0.
 */
package com.vallanor.youmi.ui.views;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DegreeScaleViewTest {

	@Test
	public void maxRoundsUpToTensAndCapsTheProgress() {
		DegreeScaleView view = new DegreeScaleView(RuntimeEnvironment.getApplication());
		view.setProgress(5);
		assertEquals(0, view.getProgress());
		view.setMax(37);
		assertEquals(40, view.getMax());
		view.setMax(1);
		assertEquals(10, view.getMax());
		view.setMax(30);
		assertEquals(30, view.getMax());
		view.setProgress(45);
		assertEquals(30, view.getProgress());
		view.setProgress(12);
		assertEquals(12, view.getProgress());
	}
}
