/*
 * Shows a list of strings with one text view per row, rebuilding the rows from the held list each
 * time notifyDataSetChanged is called.
 */
package com.vallanor.youmi.ui.adapter;

import android.content.Context;

import com.p2p.jingdai.youmi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SingleLineListViewAdapter extends ListViewAdapter {

	private List<String> _datas;
	
	public SingleLineListViewAdapter(Context context, List<String> datas) {
		super(context, new ArrayList<>(), R.layout.ym_layout_listitem_singleline,
				new String[] { "text"},
				new int[] {R.id.id_tv_text});
		_datas = datas;
	}
	
	public void notifyDataSetChanged() {
		this.updataListData();
		super.notifyDataSetChanged();
	}
	
	private void updataListData() {
		if (this._datas != null) {
			mData.clear();
			int size = this._datas.size();
			for (int i = 0; i < size; i++) {
				String item = this._datas.get(i);
				// Null strings are skipped and take no row; a null list keeps the current rows.
				if (item != null) {
					Map<String, BindData> data = new HashMap<String, BindData>();
					data.put("text", new BindData(item));
					mData.add(data);
				}
			}
		}
	}
}
