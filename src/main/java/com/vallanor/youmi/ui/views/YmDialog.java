/*
 * Provides a reusable dialog with an optional title and up to two text buttons, all hidden until
 * set. getDialog builds one that is themed, centered, dimmed and sized to the screen width minus
 * 60dp. setMyTitle, setMyPositiveBtn and setMyNegativeBtn then reveal parts, and clearView resets
 * them for reuse. The cancelable flag is mirrored locally so the back key can honour it.
 */
package com.vallanor.youmi.ui.views;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.p2p.jingdai.youmi.R;

public class YmDialog extends Dialog {

	private TextView custom_dialog_title;
	private TextView custom_dialog_cancel;// 左按钮
	private TextView custom_dialog_sure;// 右按钮
	private View vertical_line;
	/**
	 * Mirror of the last setCancelable value; read by onBackPressed.
	 */
	private boolean _cancelable = true;

	public YmDialog(Context context, int theme) {
		super(context, theme);

		// initDialog must run first: it sets the content view that initView's lookups search, and
		// through the overridden setCancelable it sets _cancelable to true.
		initDialog(context);
		initView(context);
	}

	public YmDialog(Context context) {
		super(context);

		initDialog(context);
		initView(context);
	}

	private void initDialog(Context context) {
		this.setContentView(R.layout.ym_custom_dialog);
		this.getWindow().getAttributes().gravity = Gravity.CENTER;
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(false);
	}

	private void initView(Context context) {
		custom_dialog_title = (TextView) this
				.findViewById(R.id.custom_dialog_title);
		custom_dialog_cancel = (TextView) this
				.findViewById(R.id.custom_dialog_cancel);
		custom_dialog_sure = (TextView) this
				.findViewById(R.id.custom_dialog_sure);
		vertical_line = this.findViewById(R.id.custom_dialog_vertical_line);
		clearView();
	}

	/**
	 * 设置标题、按钮、右边按钮、显示方式、参数均可空
	 * 
	 */
	public void setMyTitle(String str){
		custom_dialog_title.setVisibility(View.VISIBLE);
		custom_dialog_title.setText(str);
	}
	public void setMyTitleGravity(int gravity){
		custom_dialog_title.setGravity(gravity);
	}
	public void setMyPositiveBtn(String str, View.OnClickListener listener){
		setMyPositiveBtn(str, listener, false);
	}
	public void setMyPositiveBtn(String str, View.OnClickListener listener, boolean onlyShowOneBtn){
		// A single button gets the one-button background. Passing false leaves whatever background
		// is already set, so only clearView restores the right-hand style.
		if(onlyShowOneBtn)
			custom_dialog_sure.setBackgroundResource(R.drawable.cus_dialog_single_btn_selector);
		custom_dialog_sure.setVisibility(View.VISIBLE);
		custom_dialog_sure.setText(str);
		custom_dialog_sure.setOnClickListener(listener);
	}
	public void setMyNegativeBtn(String str, View.OnClickListener listener){
		custom_dialog_cancel.setVisibility(View.VISIBLE);
		custom_dialog_cancel.setText(str);
		// The divider between the buttons appears only once a negative button is added.
		vertical_line.setVisibility(View.VISIBLE);
		custom_dialog_cancel.setOnClickListener(listener);
	}
	
	public void clearView() {
		custom_dialog_title.setText("");
		custom_dialog_sure.setText("");
		custom_dialog_cancel.setText("");
		custom_dialog_title.setVisibility(View.GONE);
		custom_dialog_sure.setVisibility(View.GONE);
		custom_dialog_cancel.setVisibility(View.GONE);
		vertical_line.setVisibility(View.GONE);
		// Backgrounds are reset as well as text and visibility, undoing a one-button style left by
		// an earlier setMyPositiveBtn.
		custom_dialog_sure
				.setBackgroundResource(R.drawable.cus_dialog_right_btn_selector);
		custom_dialog_cancel
				.setBackgroundResource(R.drawable.cus_dialog_left_btn_selector);
	}
	

	@Override
	public void setCancelable(boolean flag) {
		super.setCancelable(flag);
		_cancelable = flag;
	}

	/**
	 * 返回键
	 */
	@Override
	public void onBackPressed() {
		if (this.isShowing() && _cancelable) {
			// Back dismisses only a cancelable dialog. super then applies its own cancelable
			// check.
			this.dismiss();
		}
		super.onBackPressed();
	}

	/**
	 * dialog的通用工厂方法
	 * 
	 * @param isCanceable
	 *            是否可以取消
	 */
	public static YmDialog getDialog(Context context, boolean isCanceable) {
		YmDialog mCustomDialog = new YmDialog(context,
				R.style.ym_dialog);
		Window window = mCustomDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		// Width is the screen width minus 60dp, truncated to int: at 1080px and density 2.625,
		// 60dp is 157.5px, giving 922.
		lp.width = (int)(YmDialog.getDisplayMetrics(context).widthPixels - YmDialog.dip2px(context, 60));
		lp.dimAmount = 0.4f;
		window.setAttributes(lp);
		window.setWindowAnimations(android.R.style.Animation_Dialog);
		mCustomDialog.setCancelable(isCanceable);
		// Touch-outside follows the same flag here, unlike the constructor default of false.
		mCustomDialog.setCanceledOnTouchOutside(isCanceable);
		mCustomDialog.clearView();
		return mCustomDialog;
	}

	public static DisplayMetrics getDisplayMetrics(Context context) {
		Resources mResources;
		// Without a context this falls back to system resources, so dip2px still returns a value
		// when passed null.
		if (context == null) {
			mResources = Resources.getSystem();

		} else {
			mResources = context.getResources();
		}
		return mResources.getDisplayMetrics();
	}

	/**
	 * 根据手机的分辨率从 dip 的单位 转成为 px
	 */
	public static float dip2px(Context context, float dipValue) {
		DisplayMetrics mDisplayMetrics = getDisplayMetrics(context);
		return applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue,
				mDisplayMetrics);
	}

	public static float applyDimension(int unit, float value,
			DisplayMetrics metrics) {
		// Same conversions as TypedValue.applyDimension: for example, 12pt at xdpi 320 is
		// 12*320/72 = 53.3px, and 25.4mm equals xdpi pixels (one inch).
		switch (unit) {
		case TypedValue.COMPLEX_UNIT_PX:
			return value;
		case TypedValue.COMPLEX_UNIT_DIP:
			return value * metrics.density;
		case TypedValue.COMPLEX_UNIT_SP:
			return value * metrics.scaledDensity;
		case TypedValue.COMPLEX_UNIT_PT:
			return value * metrics.xdpi * (1.0f / 72);
		case TypedValue.COMPLEX_UNIT_IN:
			return value * metrics.xdpi;
		case TypedValue.COMPLEX_UNIT_MM:
			return value * metrics.xdpi * (1.0f / 25.4f);
		}
		// Any other unit yields 0 rather than an error.
		return 0;
	}

}
