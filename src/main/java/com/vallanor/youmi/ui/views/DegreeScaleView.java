/*
 * Draws a vertical scale of 51 ticks on the left and, in the right half, a bar whose height tracks
 * progress against max. onMeasure stores the size minus padding. onDraw draws the scale first,
 * which records scaleplateHeight, and then the bar, which depends on that value. Labels up to the
 * current progress are drawn in black.
 */
package com.vallanor.youmi.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

@SuppressLint("NewApi")
public class DegreeScaleView extends View {
	private Drawable progressDrawable;
	private Drawable progressBackground;
	private int max;
	private float scaleplateHeight;
	private int width;
	private int height;
	private int progress;

	public DegreeScaleView(Context context) {
		super(context, null);
	}

	public DegreeScaleView(Context context, AttributeSet attr) {
		super(context, attr, 0);
	}

	public DegreeScaleView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
	}

	public Drawable getProgressBackground() {
		return progressBackground;
	}

	public void setProgressBackground(Drawable progressBackground) {
		this.progressBackground = progressBackground;
		invalidate();
	}

	public Drawable getProgressDrawable() {
		return progressDrawable;
	}

	public void setProgressDrawable(Drawable progressDrawable) {
		this.progressDrawable = progressDrawable;
		invalidate();
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		// Max is rounded up to a multiple of 10 so the ten labelled ticks get whole values: 95
		// becomes 100, and 100 stays 100.
		this.max = max % 10 == 0 ? max : (max / 10 + 1) * 10;
		postInvalidate();
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		// Progress is clamped only from above and against the current max, so call setMax first;
		// while max is still 0, a positive progress becomes 0.
		this.progress = progress > max ? max : progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawScaleplate(canvas);
		drawProgress(canvas);
	}

	private void drawScaleplate(Canvas canvas) {
		int saveCount = canvas.save();
		int defaultColor = Color.argb(0xFF, 0xC4, 0xD5, 0xE5);
		float startX = 0;
		float startY = height - 5;
		float textHeight = 21;
		float textMorginTop = 5;
		Paint paint = new Paint();
		paint.setColor(defaultColor);
		paint.setTextSize(25);
		paint.setStrokeWidth(5);
		canvas.drawText("万元", 0, startY, paint);
		// The scale ends 36 px above the bottom: the label baseline sits at height - 5, then come
		// 21 px of text, a 5 px margin and 5 px more.
		startY = startY - (textHeight + textMorginTop) - 5;
		scaleplateHeight = startY;
		canvas.drawLine(startX, startY, startX, 0, paint);
		float linePadding = startY / 50;
		for (int i = 0; i < 51; i++) {
			if (i % 5 == 0) {
				paint.setStrokeWidth(2);
				canvas.drawLine(startX, startY, startX + 10, startY, paint);
				if(max > 0) {
					int count = canvas.save();
					// With max 100, ticks 0, 5, ..., 50 get labels 0, 10, ..., 100; ticks are
					// drawn from bottom to top, startY / 50 apart.
					int text = (i / 5) * max / 10;
					if(progress >= text) {
						paint.setColor(Color.BLACK);
					}
					canvas.rotate(90, startX + 10, startY + 2);
					canvas.drawText(text+"", startX + 10, startY + 2, paint);
					canvas.restoreToCount(count);
					paint.setColor(defaultColor);
				}
			} else {
				paint.setStrokeWidth(1);
				canvas.drawLine(startX, startY, startX + 5, startY, paint);
			}
			startY -= linePadding;
		}
		canvas.restoreToCount(saveCount);
	}

	private void drawProgress(Canvas canvas) {
		int saveCount = canvas.save();
		canvas.translate(width / 2, 0);
		if (progressBackground != null) {
			progressBackground.setBounds(0, 0, width / 2, height);
			progressBackground.draw(canvas);
		}
		if (progressDrawable != null && progress > 0) {
			// The fraction progress / max is scaled by height / scaleplateHeight: with height 436,
			// scale 400 and progress 50 of 100, top = (int)(436 * (1 - 0.545)) = 198, near the 50
			// tick at y 200; a top above the view is clamped to 0.
			int top = (int) (height * (1f - (float)progress / max * (height / scaleplateHeight)));
			if(top < 0) {
				top = 0;
			}
			progressDrawable.setBounds(0, top, width / 2, height);
			progressDrawable.draw(canvas);
		}
		canvas.restoreToCount(saveCount);
	}
}
