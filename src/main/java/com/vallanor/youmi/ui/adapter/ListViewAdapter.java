/*
 * Binds rows made of key-to-BindData maps onto an inflated row layout. getView reuses or inflates
 * the row, and bindView then walks the parallel from and to arrays, applying each value according
 * to its runtime type and the view's type. List values go to the two setListViewData hooks, which
 * are empty here. Row button clicks are wired from the ids given to setOnClickListener.
 * setListViewHeightBasedOnChildren sizes a ListView to the full height of all its rows.
 */
package com.vallanor.youmi.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vallanor.youmi.ui.views.LinearLayoutListView;

import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter式的基类：每行是key到BindData的映射，按from/to把值绑定到行布局中的view上。
 * 文字绑到TextView，图片资源id绑到ImageView，List交给setListViewData填充嵌套列表；
 * 值为null时只设置可见性。
 */
public class ListViewAdapter extends BaseAdapter {

	/**
	 * Pairs a value with a View visibility constant. The one-argument constructor uses VISIBLE, so
	 * hiding a view needs the two-argument form with GONE or INVISIBLE.
	 */
	public static class BindData {
		public Object value;
		public int visibility;

		public BindData(Object value) {
			this(value, View.VISIBLE);
		}

		public BindData(Object value, int visibility) {
			this.value = value;
			this.visibility = visibility;
		}
	}

	/**
	 * 行内按钮的点击，position是所在行
	 */
	public interface OnClickListener {
		public void onClick(View v, int position);
	}

	protected Context mContext;
	protected List<Map<String, BindData>> mData;
	protected int mResource;
	/**
	 * mFrom and mTo are parallel arrays: the value under key mFrom[i] goes to the view with id
	 * mTo[i]. mTo must be at least as long as mFrom, or bindView throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String[] mFrom;
	private int[] mTo;
	private LayoutInflater mInflater;
	private OnClickListener mClickListener;
	private int[] mClickIds;
	private LinearLayoutListView mLinearLayoutListView;

	public ListViewAdapter(Context context, List<Map<String, BindData>> data, int resource, String[] from, int[] to) {
		mContext = context;
		mData = data;
		mResource = resource;
		mFrom = from;
		mTo = to;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent, mResource);
	}

	protected View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
		// A recycled convertView is bound again as it stands. A key missing from this row's map
		// leaves that view in the state the previous row set.
		View view = convertView != null ? convertView : mInflater.inflate(resource, parent, false);
		bindView(position, view);
		return view;
	}

	private void bindView(final int position, View view) {
		Map<String, BindData> data = mData.get(position);
		for (int i = 0; i < mFrom.length; i++) {
			BindData bindData = data.get(mFrom[i]);
			View v = view.findViewById(mTo[i]);
			// A key absent from the row map, or an id absent from the layout, skips that pair
			// silently instead of failing.
			if (bindData == null || v == null) {
				continue;
			}
			// Visibility is set before the value and even when the value is null. This lets a row
			// show or hide a view without changing its content.
			v.setVisibility(bindData.visibility);
			Object value = bindData.value;
			// The branch order decides each case. A List goes to a nested list view, and an
			// Integer bound to an ImageView is a drawable resource id. Anything else non-null is
			// shown in a TextView through toString, so Integer 5 on a TextView shows "5". A value
			// that fits no branch only gets its visibility.
			if (value instanceof List && v instanceof LinearLayoutListView) {
				setListViewData((LinearLayoutListView) v, (List<?>) value, position);
			} else if (value instanceof List && v instanceof ListView) {
				setListViewData((ListView) v, (List<?>) value, position);
			} else if (value instanceof Integer && v instanceof ImageView) {
				((ImageView) v).setImageResource((Integer) value);
			} else if (value != null && v instanceof TextView) {
				((TextView) v).setText(value.toString());
			}
		}
		// Listeners are set again on every bind, not once per view. A recycled row now stands for
		// a new position, and each listener must capture that position.
		if (mClickListener != null && mClickIds != null) {
			for (int id : mClickIds) {
				View v = view.findViewById(id);
				if (v != null) {
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mClickListener.onClick(v, position);
						}
					});
				}
			}
		}
	}

	/**
	 * 行内嵌套ListView的数据，由子类填充
	 */
	public void setListViewData(ListView listView, List<?> data, int position) {
	}

	/**
	 * 行内嵌套LinearLayoutListView的数据，由子类填充
	 */
	public void setListViewData(LinearLayoutListView listView, List<?> data, int position) {
	}

	/**
	 * Only rows bound after this call get the listener, so call it before the list is shown or
	 * follow it with notifyDataSetChanged.
	 */
	public void setOnClickListener(OnClickListener listener, int[] ids) {
		mClickListener = listener;
		mClickIds = ids;
	}

	public void setLinearLayoutListView(LinearLayoutListView listView) {
		mLinearLayoutListView = listView;
	}

	public LinearLayoutListView getLinearLayoutListView() {
		return mLinearLayoutListView;
	}

	/**
	 * 按所有行的高度设置ListView的高度，使其在ScrollView中完整显示
	 */
	public static void setListViewHeightBasedOnChildren(Context context, ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int totalHeight = 0;
		// Each row is built fresh with a null convertView. It is measured with spec 0, which is
		// UNSPECIFIED mode with size 0, so its natural height is used.
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(0, 0);
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// One divider goes between each pair of rows. Three rows of 50 px with a 2 px divider give
		// 150 + 2 * 2 = 154.
		params.height = totalHeight + listView.getDividerHeight() * (adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}
}
