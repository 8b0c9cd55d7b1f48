/*
 * Makes a gallery move exactly one item per swipe by turning each fling into one D-pad key press,
 * whatever the swipe speed.
 */
package com.vallanor.youmi.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/*
 * 自定义androidGallery达到划一步停到下一页的效果
 */
public class SmoothGallery extends Gallery {

	public SmoothGallery(Context context) {
		super(context);
	}

	public SmoothGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SmoothGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		int keyCode;
		// A swipe ending right of its start maps to LEFT, showing the previous item; a fling with
		// no horizontal distance maps to RIGHT.
		if (e2.getX() > e1.getX()) {
			keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
		} else {
			keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
		}
		onKeyDown(keyCode, null);
		return true;
	}

}
