/*
 * Lays out an adapter's item views as plain children of this LinearLayout, with optional divider
 * strips, and reports clicks by item index. setAdapter links the adapter back to this view, and
 * bindView must then be called to build or rebuild the children. Clicks on a whole item arrive
 * through onClick and clicks on views inside an item through onClildClick; both reach the one
 * OnItemClickListener.
 */
package com.vallanor.youmi.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import com.vallanor.youmi.ui.adapter.ListViewAdapter;
import com.p2p.jingdai.youmi.R;

@SuppressLint("NewApi")
public class LinearLayoutListView extends LinearLayout implements OnClickListener {
	private Context mContext;
	private ListViewAdapter adapter;
	private int dividerColor;
	private float dividerHight;
	private OnItemClickListener itemClickListener;

	public LinearLayoutListView(Context context) {
		super(context);
		mContext = context;
	}

	public LinearLayoutListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		getAttribute(attrs);
	}

	public LinearLayoutListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		getAttribute(attrs);
	}

	public LinearLayoutListView(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		mContext = context;
		getAttribute(attrs);
	}

	private void getAttribute(AttributeSet attrs) {
		TypedArray ta = mContext.obtainStyledAttributes(attrs, R.styleable.LinearLayoutListView);
		// The divider is opaque white unless set; a height of 0 means no divider.
		dividerColor = ta.getColor(R.styleable.LinearLayoutListView_dividerColor, Color.WHITE);
		dividerHight = ta.getDimension(R.styleable.LinearLayoutListView_dividerHeight, 0);
		ta.recycle();
	}

	public void setAdapter(ListViewAdapter adapter) {
		this.adapter = adapter;
		adapter.setLinearLayoutListView(this);
	}

	public void bindView() {
		// bindView needs setAdapter to have been called first. Each call discards all children and
		// asks the adapter for fresh views, passing no recycled view and no parent.
		int count = adapter.getCount();
		removeAllViews();
		for (int index = 0; index < count; index++) {
			View v = adapter.getView(index, null, null);
			v.setOnClickListener(this);
			// The index goes in the tag because dividers are children too, so a child's position
			// does not equal its item index.
			v.setTag(index);
			addView(v);

			// 0.5 is added before truncating, so 0.6 px gives 1 and 0.4 px gives 0.
			int devideHeight = (int) (dividerHight + 0.5f);
			// A divider is added only when its height, already in pixels and rounded, is at least
			// 1 pixel.
			if (devideHeight > 0) {
				LinearLayout layout = new LinearLayout(mContext);
				layout.setBackgroundColor(dividerColor);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, devideHeight);
				addView(layout, params);
			}
		}
	}
	
	public void setOnItemClickListener(OnItemClickListener listener) {
		itemClickListener = listener;
	}

	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		if(tag != null && tag instanceof Integer && itemClickListener != null) {
			// Whole-item clicks pass -1 as clickViewId to set them apart from child clicks.
			itemClickListener.onItemClick(this, v, (int)tag, -1, v.getId());
		}
	}

	public interface OnItemClickListener {
		public void onItemClick(LinearLayoutListView lv, View itemView, int index, int clickViewId, int viewId);
	}

	/**
	 * v must be the item view itself, since only item views carry the Integer index tag;
	 * clickViewId names the inner view that was clicked.
	 */
	public void onClildClick(View v, int clickViewId) {
		Object tag = v.getTag();
		if(tag != null && tag instanceof Integer && itemClickListener != null) {
			itemClickListener.onItemClick(this, v, (int)tag, clickViewId, v.getId());
		}
	}
}
