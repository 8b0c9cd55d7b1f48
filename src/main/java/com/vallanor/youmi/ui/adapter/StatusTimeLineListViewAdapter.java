/*
 * Shows an order's status history as rows of status name and time, rebuilt from the held list on
 * notifyDataSetChanged. Rows follow the list's order with null entries skipped, and a null list
 * keeps the current rows.
 */
package com.vallanor.youmi.ui.adapter;

import android.content.Context;

import com.vallanor.youmi.models.OrderStatus;
import com.p2p.jingdai.youmi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatusTimeLineListViewAdapter extends ListViewAdapter {

	private List<OrderStatus> _progress;

	public StatusTimeLineListViewAdapter(Context context,
			List<OrderStatus> progress) {
		super(context, new ArrayList<>(), R.layout.ym_layout_listitem_statustimeline,
				new String[] { "status", "time" },
				new int[] { R.id.id_tv_status, R.id.id_tv_time });
		
		_progress = progress;
	}

	public void notifyDataSetChanged() {
		this.updataListData();
		super.notifyDataSetChanged();
	}
	
	private void updataListData() {
		if (this._progress != null) {
			mData.clear();
			int size = this._progress.size();
			for (int i = 0; i < size; i++) {
				OrderStatus progress = this._progress.get(i);
				if (progress != null) {
					Map<String, BindData> data = new HashMap<String, BindData>();
					data.put("status", new BindData(progress.name));
					// The time is passed on as stored, with no formatting here.
					data.put("time", new BindData(progress.time));
					mData.add(data);
				}
			}
		}
	}
}
