/*
 * Builds a title bar from the ym_layout_title layout. The title area shows at once while both side
 * buttons start hidden. setTitle, setLeftImg and setRightImg each fill in one part and make it and
 * the bar visible. The getters return the side containers rather than their images.
 */
package com.vallanor.youmi.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.p2p.jingdai.youmi.R;

public class TitleView extends LinearLayout {

	private RelativeLayout titleLay, leftBtn, rightBtn;
	private TextView titleTv;
	private ImageView leftImg, rightImg;

	private Context context;

	public TitleView(Context context) {
		super(context);
		createView(context);
	}

	public TitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		createView(context);
	}

	public TitleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createView(context);
	}

	/**
	 * All three constructors route here, so the same inflation happens however the view is
	 * created.
	 */
	private void createView(Context context) {
		this.context = context;

		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null root the layout's own layout_ attributes are dropped, which is why explicit
		// full-width, wrap-height params are supplied when it is added below.
		View view = mInflater.inflate(R.layout.ym_layout_title, null);

		findView(view);

		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		addView(view, params);
	}

	private void findView(View view) {
		titleLay = (RelativeLayout) view.findViewById(R.id.title_lay);
		titleTv = (TextView) view.findViewById(R.id.title_tv);

		leftBtn = (RelativeLayout) view.findViewById(R.id.title_left_btn);
		leftImg = (ImageView) view.findViewById(R.id.title_left_img);

		rightBtn = (RelativeLayout) view.findViewById(R.id.title_right_btn);
		rightImg = (ImageView) view.findViewById(R.id.title_right_img);
		// Side buttons use INVISIBLE, not GONE, so they keep their space in the layout while
		// hidden.
		titleLay.setVisibility(View.VISIBLE);
		rightBtn.setVisibility(View.INVISIBLE);
		leftBtn.setVisibility(View.INVISIBLE);
	}

	public void setTitle(String title) {
		titleTv.setText(title);
		titleTv.setVisibility(View.VISIBLE);
		titleLay.setVisibility(View.VISIBLE);
	}

	public void setLeftImg(int resid) {
		leftImg.setBackgroundResource(resid);
		leftImg.setVisibility(View.VISIBLE);
		leftBtn.setVisibility(View.VISIBLE);
		titleLay.setVisibility(View.VISIBLE);
	}

	public void setRightImg(int resid) {
		rightImg.setBackgroundResource(resid);
		rightImg.setVisibility(View.VISIBLE);
		rightBtn.setVisibility(View.VISIBLE);
		titleLay.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns the container that setLeftImg reveals; before that call it is still invisible.
	 */
	public RelativeLayout getLeftBtn() {
		return leftBtn;
	}

	public RelativeLayout getRightBtn() {
		return rightBtn;
	}

}
