/*
 * Checks back-key handling. Back on a shown ProgressView dismisses it, calls the listener given to
 * setEventLicener and finishes the screen that owns it. For YmDialog, the flag passed to getDialog
 * decides whether back closes the dialog.
 */
package com.vallanor.youmi.ui.views;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.vallanor.youmi.ui.AboutUsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProgressViewTest {

	@Test
	public void backOnTheProgressFinishesItsScreenAndBackOnlyClosesACancelableDialog() {
		AboutUsActivity screen = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
		ProgressView progress = new ProgressView(screen);
		// A one-element array lets the lambda record the call, since captured locals must be
		// effectively final.
		boolean[] cancelled = { false };
		progress.setEventLicener(() -> cancelled[0] = true);
		progress.show();
		progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(progress.isShowing());
		assertTrue(cancelled[0]);
		assertTrue(screen.isFinishing());

		YmDialog fixed = YmDialog.getDialog(screen, false);
		fixed.show();
		fixed.onBackPressed();
		assertTrue(fixed.isShowing());
		YmDialog cancelable = YmDialog.getDialog(screen, true);
		cancelable.show();
		cancelable.onBackPressed();
		assertFalse(cancelable.isShowing());
	}
}
